// Stand-in for the Pentaho server API (the host), written from the plugin's calls; see the README.
package org.pentaho.platform.engine.core.system;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.IPentahoSession;

public class PentahoSystem {

	private static IApplicationContext applicationContext;
	private static final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();
	private static final List<Consumer<IPentahoSession>> logoutListeners = new CopyOnWriteArrayList<>();

	public static void init(IApplicationContext context) {
		applicationContext = context;
	}

	public static IApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static <T> void registerObject(Class<T> type, T object) {
		objects.put(type, object);
	}

	public static void addLogoutListener(Consumer<IPentahoSession> listener) {
		logoutListeners.add(listener);
	}

	public static <T> T get(Class<T> type) {
		return type.cast(objects.get(type));
	}

	/**
	 * The session is ignored in this stub, unlike Pentaho's PentahoSystem, whose object factory
	 * can use it to look up session-scoped objects.
	 */
	public static <T> T get(Class<T> type, IPentahoSession session) {
		return get(type);
	}

	public static void invokeLogoutListeners(IPentahoSession session) {
		for (Consumer<IPentahoSession> listener : logoutListeners) {
			listener.accept(session);
		}
	}
}
