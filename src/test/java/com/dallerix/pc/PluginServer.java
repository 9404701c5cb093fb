package com.dallerix.pc;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.host.PentahoHost;

/**
 * The plugin started once in the host stand-in, on a free port, with a fresh run folder. Before
 * the start, the repository holds /etc/mondrian.properties, the Sales schema and the folder
 * /public/kept, and the plugin folder's initrepo holds public/samples.zip and public/kept.zip.
 */
public final class PluginServer {

	public static final File RUN;
	public static final File PLUGIN_DIR;
	public static final String URL;

	static {
		try {
			RUN = Files.createTempDirectory("datafor").toFile();
			File plugin = new File(RUN, "plugin");
			FileUtils.copyDirectory(new File("src/main/plugin"), plugin);
			zip(new File(plugin, "initrepo/public/samples.zip"), "samples/a.datafor");
			zip(new File(plugin, "initrepo/public/kept.zip"), "kept/b.datafor");
			File repository = new File(RUN, "repository");
			FileUtils.forceMkdir(new File(repository, "public/kept"));
			FileUtils.writeStringToFile(new File(repository, "etc/mondrian.properties"), "datafor.from.repository=yes", StandardCharsets.UTF_8);
			FileUtils.copyFile(new File("src/test/resources/schema.xml"), new File(repository, "etc/mondrian/Sales/schema.xml"));
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			PentahoHost.start(plugin, RUN, port);
			PLUGIN_DIR = new File(RUN, "solution/system/datafor");
			URL = "http://localhost:" + port + "/pentaho/";
			for (int i = 0; i < 100 && !new File(repository, "public/samples").exists(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private PluginServer() {
	}

	private static void zip(File file, String entry) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("{}".getBytes(StandardCharsets.UTF_8));
		}
	}

	public static HttpClient client() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/**
	 * A request to the server (path below /pentaho/, or below the plugin's api/ when it does not
	 * start with "api/repos"), as user (password "password"; null for anonymous), with a form body
	 * when form is not null.
	 */
	public static HttpResponse<String> send(HttpClient client, String user, String method, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL + (path.startsWith("api/repos") ? "" : "plugin/datafor/api/") + path));
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":password").getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> send(String user, String method, String path, String form) throws Exception {
		return send(CLIENT, user, method, path, form);
	}

	public static String get(String user, String path) throws Exception {
		return send(user, "GET", path, null).body();
	}

	public static JSONObject json(String user, String method, String path, String form) throws Exception {
		return new JSONObject(send(user, method, path, form).body());
	}

	public static <T> T asSystem(Callable<T> call) throws Exception {
		return SecurityHelper.getInstance().runAsSystem(call);
	}
}
