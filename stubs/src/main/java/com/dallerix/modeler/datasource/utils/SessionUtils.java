// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.datasource.utils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.host.PentahoHost;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtils {

	/**
	 * The host setting pentaho.product (a system property), off by default.
	 */
	public static boolean isProduct() {
		return Boolean.getBoolean("pentaho.product");
	}

	public static boolean sysVerify(String name, String password) {
		return PentahoHost.checkPassword(name, password);
	}

	/**
	 * Logs the user in: the request's HTTP session now carries a session of that user.
	 */
	public static JSONObject loginUser(String name) {
		HttpSession http = request().getSession(true);
		IPentahoSession session = new StandaloneSession(name, http.getId(), true);
		PentahoHost.SESSIONS.put(http.getId(), session);
		PentahoSessionHolder.setSession(session);
		SecurityContextHolder.getContext().setAuthentication(PentahoHost.authentication(name));
		return new JSONObject().put("success", true).put("username", name).put("JSESSIONID", http.getId());
	}

	public static boolean isLogged(Authentication auth) {
		return auth != null && auth.isAuthenticated();
	}

	public static boolean isLogged() {
		return isLogged(SecurityContextHolder.getContext().getAuthentication());
	}

	public static Locale fetchLocale() {
		HttpServletRequest request = request();
		return request == null ? Locale.getDefault() : request.getLocale();
	}

	/**
	 * The plugins installed in the solution's system folder.
	 */
	public static JSONArray fetchPlugins() {
		JSONArray plugins = new JSONArray();
		File[] folders = new File(PentahoSystem.getApplicationContext().getSolutionPath("system")).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			if (new File(folders[i], "plugin.xml").exists()) {
				plugins.put(folders[i].getName());
			}
		}
		return plugins;
	}

	public static boolean canAdminister() {
		return PentahoSystem.get(IAuthorizationPolicy.class).getAllowedActions(null).contains("org.pentaho.security.administerSecurity");
	}

	public static List<String> getPlatformRolesListFromSession() {
		return PentahoHost.roles();
	}

	public static <T> T runAsSystem(Callable<T> callable) throws Exception {
		return SecurityHelper.getInstance().runAsSystem(callable);
	}

	private static HttpServletRequest request() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attributes == null ? null : attributes.getRequest();
	}
}
