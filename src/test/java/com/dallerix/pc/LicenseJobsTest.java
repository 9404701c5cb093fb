/*
 * Covers the licence endpoints, the system information counts and the trial window. It also covers
 * the version check and the system properties endpoint. Licence queries, seed and system info are
 * refused with 401 for suzy. The trial-window test clears the licence singleton through reflection
 * so the next request rebuilds it. The version test points the static VERSION_URLS list at a local
 * HttpServer whose body changes on each loop.
 */
package com.dallerix.pc;

import static com.dallerix.pc.PluginServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.pc.dashboard.web.api.DataforLicenseResources;
import com.dallerix.pc.dashboard.web.api.DataforVersionResource;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Licence, version, system information and core resources.
 */
class LicenseJobsTest {

	@Test
	void licenseQueryAndSeedAreForAdministrators() throws Exception {
		JSONObject query = json("admin", "GET", "license/query", null);
		assertTrue(query.getBoolean("valid") && query.getBoolean("success"));
		// For a valid licence the render field must be "F".
		assertEquals("F", query.getString("render"));
		// The seed is a Base64-encoded JSON object, and it must have exactly these six keys.
		JSONObject seed = new JSONObject(new String(Base64.getDecoder().decode(json("admin", "POST", "license/seed", null).getString("data")), StandardCharsets.UTF_8));
		assertEquals(List.of("cpu", "cts", "fts", "h", "ms", "os"), seed.keySet().stream().sorted().toList());
		for (String path : new String[] { "license/query", "license/seed", "license/querySysInfo" }) {
			// The seed endpoint takes POST, while query and querySysInfo take GET.
			assertEquals(401, json("suzy", path.endsWith("seed") ? "POST" : "GET", path, null).getInt("code"));
		}
	}

	@Test
	void licenseUpdateStoresTheBodyForAdministrators() throws Exception {
		// An empty body is rejected before the caller's role is checked. A non-empty body from
		// suzy is then refused for not being an administrator.
		assertEquals("req cannot be empty", json("suzy", "POST", "license/update", "").getString("msg"));
		assertEquals("only administrator can do this", json("suzy", "POST", "license/update", "key").getString("msg"));
		assertTrue(json("admin", "POST", "license/update", "key").getBoolean("success"));
		// fetchContent must return the stored body exactly as it was posted.
		assertEquals("key", PluginServer.asSystem(() -> new DataforLicenseResources().fetchContent()));
	}

	@Test
	void systemInfoCountsUsersAndDashboards() throws Exception {
		PluginServer.asSystem(() -> FileService.instance().saveFile("/home/suzy/deep/x.datafor", null, null, true, new ByteArrayInputStream(new byte[0])));
		JSONObject info = json("admin", "GET", "license/querySysInfo", null);
		assertEquals(2, info.getInt("userSize"));
		// The expected count is taken from the .datafor files on disk under RUN/repository. It
		// therefore also counts files that other tests saved.
		int files = PluginServer.asSystem(() -> (int) Files.walk(new File(PluginServer.RUN, "repository").toPath())
				.filter(p -> p.toString().endsWith(".datafor")).count());
		assertEquals(files, info.getInt("fileSize"));
		// With pentaho.product set, the counts are split by role: 1 Administrator plus 2 others
		// gives userSize 3. The property is cleared in finally so other tests see the default
		// counts.
		System.setProperty("pentaho.product", "true");
		try {
			JSONObject product = json("admin", "GET", "license/querySysInfo", null);
			assertEquals(1, product.getInt("Administrator"));
			assertEquals(2, product.getInt("userOther"));
			assertEquals(3, product.getInt("userSize"));
		} finally {
			System.clearProperty("pentaho.product");
		}
	}

	@Test
	void trialWindowStartsWhenTheLicenseFolderWasCreated() throws Exception {
		// Calling fetchUser first means the licence folder exists before its creation date is
		// read.
		json("suzy", "GET", "extension/auth/fetchUser", null);
		long created = PluginServer.asSystem(() -> FileService.instance().getRepositoryFileByPath("/etc/DATAFOR_LICENSE").getCreatedDate().getTime());
		json("admin", "POST", "license/update", "later");
		// Setting the static instance to null makes the next getInstance build a new object from
		// the repository.
		Field instance = DataforLicenseResources.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		json("suzy", "GET", "extension/auth/fetchUser", null);
		DataforLicenseResources window = DataforLicenseResources.getInstance();
		assertEquals(created, window.getStartTime());
		// Ninety days is 90 × 24 × 3600 × 1000 = 7,776,000,000 ms. That exceeds the int range, so
		// the 90L makes the product long.
		assertEquals(created + 90L * 24 * 3600 * 1000, window.getEndTime());
		assertEquals(0, window.checkValidStatus());
	}

	@Test
	void versionInfoComparesTheServedVersion() throws Exception {
		assertEquals("1.0", json(null, "GET", "version/info", null).getJSONObject("current").getString("version"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A one-slot array lets the handler read a body that the loop replaces for each case.
		String[] served = new String[1];
		server.createContext("/version.xml", exchange -> {
			byte[] body = served[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Field urls = DataforVersionResource.class.getDeclaredField("VERSION_URLS");
		urls.setAccessible(true);
		urls.set(null, List.of("http://localhost:" + server.getAddress().getPort() + "/version.xml"));
		try {
			// Each case lists the newest version, its buildId and the expected status. 2.0 gives
			// 1. 1.0 with build 1 gives 0. 1.0 with build 2 gives 1, so the build breaks the tie.
			// 0.9 gives -1.
			String[][] cases = { { "2.0", "1", "1" }, { "1.0", "1", "0" }, { "1.0", "2", "1" }, { "0.9", "9", "-1" } };
			for (String[] c : cases) {
				served[0] = "<version branch=\"main\" buildId=\"" + c[1] + "\">" + c[0] + "</version>";
				// refresh=true makes each call fetch version.xml again instead of reusing the
				// previous answer.
				JSONObject info = json(null, "GET", "version/info?refresh=true", null);
				assertEquals(c[0], info.getJSONObject("newest").getString("version"));
				assertEquals(Integer.parseInt(c[2]), info.getInt("status"));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void systemPropertiesAreForAdministrators() throws Exception {
		JSONObject props = json("admin", "GET", "core/server/getSysprops", null);
		assertEquals(System.getProperty("java.version"), props.getString("java.version"));
		assertTrue(props.has("dftTimeZone") && props.has("Charset.defaultCharset") && props.has("macs") && props.has("cpu") && props.has("hostname"));
		// Suzy's response omits the properties instead of failing with an error code.
		assertFalse(json("suzy", "GET", "core/server/getSysprops", null).has("java.version"));
	}
}
