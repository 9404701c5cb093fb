// Stand-in for the Pentaho server itself: the host's part of loading and serving the plugin; see the README.
package org.pentaho.platform.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPlatformReadyListener;
import org.pentaho.platform.api.engine.IPluginLifecycleListener;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.engine.core.system.PentahoRequestContextHolder;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.engine.services.solution.BaseContentGenerator;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.Element;

/**
 * Sets up the solution folder (the plugin folder becomes system/datafor/) and the repository,
 * loads plugin.spring.xml, calls the lifecycle listener named in plugin.xml and serves on
 * localhost, context /pentaho: /plugin/* by Jersey with every @Path bean, /api/repos/{pathId}/{perspective}
 * by the content generator bean "{type}.{perspective}". Each request is bound to the user of its
 * HTTP Basic header, or of the session that the login made, or else to an anonymous session.
 */
public final class PentahoHost {

	public static final String SYSTEM_USER = "system";
	public static final String ADMIN_ROLE = "Administrator";
	public static final Map<String, UserDetails> USERS = new LinkedHashMap<>();
	public static final Map<String, IPentahoSession> SESSIONS = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> ROLE_ACTIONS = new HashMap<>();
	/**
	 * Jersey warns that each resource bean is no provider; that is expected.
	 */
	private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

	static {
		// Users and their roles are fixed here; the Pentaho server reads them from its security
		// store.
		USERS.put("admin", new User("admin", "password", AuthorityUtils.createAuthorityList(ADMIN_ROLE, "Authenticated")));
		USERS.put("suzy", new User("suzy", "password", AuthorityUtils.createAuthorityList("Authenticated")));
		// Each role's actions are fixed here; in Pentaho an administrator can assign actions to
		// roles.
		ROLE_ACTIONS.put(ADMIN_ROLE, List.of("org.pentaho.repository.read", "org.pentaho.repository.create",
				"org.pentaho.repository.execute", "org.pentaho.security.administerSecurity"));
		ROLE_ACTIONS.put("Authenticated", List.of("org.pentaho.repository.read", "org.pentaho.repository.execute"));
	}

	private PentahoHost() {
	}

	/**
	 * Arguments: the plugin folder (default src/main/plugin), the run folder holding the solution
	 * and the repository (default run), the port (default 8080).
	 */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "src/main/plugin"), new File(args.length > 1 ? args[1] : "run"),
				args.length > 2 ? Integer.parseInt(args[2]) : 8080).join();
	}

	public static Server start(File pluginFolder, File runFolder, int port) throws Exception {
		File solution = new File(runFolder, "solution").getAbsoluteFile();
		File pluginDir = new File(solution, "system/datafor");
		FileUtils.copyDirectory(pluginFolder, pluginDir);
		File connections = new File(solution, "system/connections.properties");
		if (!connections.exists()) {
			FileUtils.copyURLToFile(PentahoHost.class.getResource("/connections.properties"), connections);
		}
		PentahoSystem.init(new IApplicationContext() {
			public String getSolutionPath(String path) {
				return solution.getPath() + "/" + path;
			}

			public String getFullyQualifiedServerURL() {
				return "http://localhost:" + port + "/pentaho/";
			}
		});
		FolderRepository repository = new FolderRepository(new File(runFolder, "repository"));
		PentahoSystem.registerObject(IUnifiedRepository.class, repository);
		PentahoSystem.registerObject(IUserSettingService.class, new RepositoryUserSettingService(repository));
		// This stub ignores the namespace and returns every action the current roles allow,
		// whatever namespace is asked for.
		PentahoSystem.registerObject(IAuthorizationPolicy.class, namespace -> {
			Set<String> actions = new LinkedHashSet<>();
			for (String role : roles()) {
				actions.addAll(ROLE_ACTIONS.getOrDefault(role, List.of()));
			}
			return new ArrayList<>(actions);
		});
		PentahoSystem.addLogoutListener(session -> SESSIONS.values().remove(session));
		createAuthDatabase();

		FileSystemXmlApplicationContext beans = new FileSystemXmlApplicationContext("file:" + new File(pluginDir, "plugin.spring.xml"));
		PentahoSystem.registerObject(IPluginManager.class, new IPluginManager() {
			public BeanFactory getBeanFactory(String pluginId) {
				return "datafor".equals(pluginId) ? beans : null;
			}

			public Object getPluginSetting(String pluginId, String key, String defaultValue) {
				File settings = new File(solution, "system/" + pluginId + "/settings.xml");
				try (InputStream in = new FileInputStream(settings)) {
					String value = XPathFactory.newInstance().newXPath().evaluate(key, new org.xml.sax.InputSource(in));
					return value.isEmpty() ? defaultValue : value;
				} catch (Exception e) {
					return defaultValue;
				}
			}
		});
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pluginDir, "plugin.xml")).getDocumentElement();
		// Only init(), loaded() and ready() are ever called here; unLoaded() is never called,
		// while Pentaho calls it when the plugin is unloaded.
		Object listener = Class.forName(((Element) plugin.getElementsByTagName("lifecycle-listener").item(0)).getAttribute("class"))
				.getDeclaredConstructor().newInstance();
		((IPluginLifecycleListener) listener).init();
		((IPluginLifecycleListener) listener).loaded();

		JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
		ResourceConfig resources = new ResourceConfig();
		for (String name : beans.getBeanDefinitionNames()) {
			if (beans.isSingleton(name) && beans.getType(name).isAnnotationPresent(Path.class)) {
				resources.register(beans.getBean(name));
			}
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/pentaho");
		context.addFilter(new FilterHolder(new SessionFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new ServletContainer(resources)), "/plugin/*");
		context.addServlet(new ServletHolder(new RepositoryServlet(beans, repository)), "/api/repos/*");
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		if (listener instanceof IPlatformReadyListener) {
			((IPlatformReadyListener) listener).ready();
		}
		return server;
	}

	public static boolean checkPassword(String name, String password) {
		UserDetails user = USERS.get(name);
		return user != null && user.getPassword().equals(password);
	}

	public static Authentication authentication(String name) {
		UserDetails user = USERS.get(name);
		if (user == null && !SYSTEM_USER.equals(name)) {
			throw new UsernameNotFoundException(name);
		}
		Collection<? extends GrantedAuthority> roles = user == null ? AuthorityUtils.createAuthorityList(ADMIN_ROLE) : user.getAuthorities();
		return new UsernamePasswordAuthenticationToken(name, null, roles);
	}

	public static List<String> roles() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		return auth == null ? new ArrayList<>() : new ArrayList<>(AuthorityUtils.authorityListToSet(auth.getAuthorities()));
	}

	/**
	 * The product mode's user count reads granted_authorities on the connection datafor_modeler_auth.
	 */
	private static void createAuthDatabase() throws Exception {
		IDatabaseConnection auth = new ConnectionServiceImpl().getConnectionByName("datafor_modeler_auth");
		try (Connection c = DriverManager.getConnection(auth.getUrl(), auth.getUsername(), auth.getPassword())) {
			c.createStatement().execute("create table if not exists granted_authorities (username varchar(50), authority varchar(50))");
			c.createStatement().execute("delete from granted_authorities");
			PreparedStatement insert = c.prepareStatement("insert into granted_authorities values (?, ?)");
			for (UserDetails user : USERS.values()) {
				for (GrantedAuthority role : user.getAuthorities()) {
					insert.setString(1, user.getUsername());
					insert.setString(2, role.getAuthority());
					insert.executeUpdate();
				}
			}
		}
	}

	/**
	 * Binds the request's session and user to the thread for the request.
	 */
	private static final class SessionFilter implements Filter {

		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest rq, ServletResponse rs, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) rq;
			String header = request.getHeader("Authorization");
			IPentahoSession session;
			if (header != null && header.startsWith("Basic ")) {
				String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				if (credentials.length < 2 || !checkPassword(credentials[0], credentials[1])) {
					((HttpServletResponse) rs).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				session = new StandaloneSession(credentials[0], UUID.randomUUID().toString(), true);
			} else {
				HttpSession http = request.getSession(false);
				session = http == null ? null : SESSIONS.get(http.getId());
				if (session == null || !session.isAuthenticated()) {
					session = new StandaloneSession("anonymousUser", http == null ? UUID.randomUUID().toString() : http.getId(), false);
				}
			}
			PentahoSessionHolder.setSession(session);
			SecurityContextHolder.getContext().setAuthentication(session.isAuthenticated() ? authentication(session.getName()) : null);
			PentahoRequestContextHolder.setRequestContext(() -> request.getContextPath() + "/");
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, (HttpServletResponse) rs));
			try {
				chain.doFilter(rq, rs);
			} finally {
				PentahoSessionHolder.removeSession();
				SecurityContextHolder.clearContext();
				PentahoRequestContextHolder.removeRequestContext();
				RequestContextHolder.resetRequestAttributes();
			}
		}
	}

	/**
	 * /api/repos/{pathId}/{perspective}: the pathId is a file (":public:a.datafor", its extension
	 * naming the content type) or a content type itself, for perspectives that need no file.
	 */
	private static final class RepositoryServlet extends HttpServlet {

		private final BeanFactory beans;
		private final FolderRepository repository;

		RepositoryServlet(BeanFactory beans, FolderRepository repository) {
			this.beans = beans;
			this.repository = repository;
		}

		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String info = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
			int slash = info.lastIndexOf('/');
			String pathId = slash < 0 ? info : info.substring(0, slash);
			String path = org.pentaho.platform.web.http.api.resources.utils.FileUtils.idToPath(pathId);
			String type = FilenameUtils.getExtension(path).isEmpty() ? pathId : FilenameUtils.getExtension(path);
			String bean = type + "." + info.substring(slash + 1);
			RepositoryFile file = type.equals(pathId) ? null : repository.getFile(path);
			if (slash < 0 || !beans.containsBean(bean) || (file == null && !type.equals(pathId))) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("file", file);
			parameters.put("httprequest", request);
			parameters.put("httpresponse", response);
			BaseContentGenerator generator = (BaseContentGenerator) beans.getBean(bean);
			// Only the "path" provider is given here; Pentaho also passes a "request" provider
			// that holds the query parameters.
			generator.setParameterProviders(Map.of("path", (IParameterProvider) parameters::get));
			try {
				generator.createContent();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}
