/*
 * REST endpoints for logging in, reporting the current user's state, and logging out. login checks
 * the form fields in order, empty username, then empty password, then the credential check, and
 * every failure returns success=false with a message. fetchUser reads the Spring Security context
 * and builds a JSON status with version, load variable, locale, server URL and context path,
 * adding roles, plugins, license and allowed actions only when an authentication exists. logout
 * ends the session named by the JSESSIONID query parameter or, if none is found, the current
 * Pentaho session.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.pc.dashboard.service.DataforFileService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/datafor/api/extension/auth")
public class DataforAuthLogin {

	/**
	 * static final, so it is computed once at class initialization and the application context
	 * must already be available then.
	 */
	private static final String fullServerUrl = PentahoSystem.getApplicationContext().getFullyQualifiedServerURL();

	private String sysPassword = "";

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/login")
	public String login(@FormParam("username") String username, @FormParam("password") String password)
			throws JSONException {
		JSONObject json = new JSONObject();
		if (username == null || "".equals(username)) {
			json.put("success", false);
			json.put("msg", "username cannot be empty");
		} else {
			if (password == null || "".equals(password)) {
				json.put("success", false);
				json.put("msg", "password cannot be empty");
			} else {
				if (SessionUtils.sysVerify(username, password)) {
					// On success the JSON from loginUser replaces the object built here entirely.
					json = SessionUtils.loginUser(username);
				} else {
					json.put("success", false);
					json.put("msg", "wrong password");
				}
			}
		}
		return json.toString();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/fetchUser")
	public String fetchUser(@QueryParam("includeSysauth") String includeSysauth) throws Exception {
		SecurityContext session = SecurityContextHolder.getContext();
		Authentication auth = session.getAuthentication();
		JSONObject json = new JSONObject();

		json.put("ver", DataforVersionResource.getVER());
		json.put("code", 200);
		// Whatever DataforFileService.setTimeStr last stored, or null if never set.
		json.put("__LOAD_VARIABLE__", DataforFileService.getTimeStr());

		boolean isLogged = SessionUtils.isLogged(auth);
		json.put("islogged", isLogged);
		json.putOpt("locale", SessionUtils.fetchLocale().toLanguageTag());
		json.put("serverNameFull", fullServerUrl);
		json.put("contextPath", PentahoRequestContextHolder.getRequestContext().getContextPath());

		// Without an authentication only an empty username is added; roles, plugins and canEdit
		// are absent.
		if (auth == null) {
			json.put("username", "");
		} else {
			json.put("username", auth.getName());
			JSONArray rolearr = new JSONArray();
			Collection<? extends GrantedAuthority> roles = auth.getAuthorities();
			for (GrantedAuthority role : roles) {
				rolearr.put(role.getAuthority());
			}
			json.put("roles", rolearr);
			json.put("plugins", SessionUtils.fetchPlugins());
			IAuthorizationPolicy policy = PentahoSystem.get(IAuthorizationPolicy.class);
			List<String> sysauth = new ArrayList<>();
			// For a user who is not logged in, sysauth stays empty, so canEdit is false and a
			// requested sysauth list is empty.
			if (isLogged) {
				try {
					// A license lookup failure prints the stack trace and leaves "lic" out.
					json.put("lic", (Object)DataforLicenseResources.getInstance().queryLicenseInfo(false));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					sysauth = policy.getAllowedActions(null);
				} catch (Exception ex2) {
					// Any failure reading allowed actions counts as having none.
					sysauth = new ArrayList<>();
				}
			}
			if (sysauth.contains("org.pentaho.repository.create")) {
				json.put("canEdit", true);
			} else {
				json.put("canEdit", false);
			}
			// Matched case-insensitively; any other value, including null, omits the list.
			if ("true".equalsIgnoreCase(includeSysauth)) {
				json.put("sysauth", sysauth);
			}
		}
		return json.toString();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/logout")
	public String logout(@QueryParam("JSESSIONID") String sessionId) throws Exception {
		JSONObject json = new JSONObject();
		IPentahoSession userSession = org.saiku.plugin.util.SessionUtils.gainSession(sessionId);
		IPentahoSession origSession = PentahoSessionHolder.getSession();
		// A session found by id takes precedence; the caller's own session is ended only when the
		// id resolves to nothing.
		if (userSession != null) {
			PentahoSystem.invokeLogoutListeners(userSession);
			userSession.destroy();
			org.saiku.plugin.util.SessionUtils.clearSession(sessionId);
		} else {
			PentahoSystem.invokeLogoutListeners(origSession);
			origSession.destroy();
			org.saiku.plugin.util.SessionUtils.clearSession(origSession.getId());
		}
		// The body is always an empty JSON object.
		return json.toString();
	}

	public void setSyspwd(String syspwd) {
		this.sysPassword = syspwd;
	}

}
