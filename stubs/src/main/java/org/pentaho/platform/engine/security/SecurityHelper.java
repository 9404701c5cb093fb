// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.security;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.host.PentahoHost;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Runs a call as another user: the session and the Spring security context are switched for the
 * call and restored afterwards.
 */
public class SecurityHelper {

	private static final SecurityHelper instance = new SecurityHelper();

	public static SecurityHelper getInstance() {
		return instance;
	}

	public <T> T runAsSystem(Callable<T> callable) throws Exception {
		return runAsUser(PentahoHost.SYSTEM_USER, callable);
	}

	public <T> T runAsUser(String user, Callable<T> callable) throws Exception {
		SecurityContext context = new SecurityContextImpl(PentahoHost.authentication(user));
		IPentahoSession origSession = PentahoSessionHolder.getSession();
		SecurityContext origContext = SecurityContextHolder.getContext();
		try {
			PentahoSessionHolder.setSession(new StandaloneSession(user, UUID.randomUUID().toString(), true));
			SecurityContextHolder.setContext(context);
			return callable.call();
		} finally {
			PentahoSessionHolder.setSession(origSession);
			SecurityContextHolder.setContext(origContext);
		}
	}
}
