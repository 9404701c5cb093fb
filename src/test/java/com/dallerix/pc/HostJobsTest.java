/*
 * Checks the host-facing side of the plugin. This covers startup properties and the initial
 * repository import, the content generator's redirects, login and logout sessions, and the
 * fetchUser permission flags. It also covers serving extend components and styles from the plugin
 * folder. Some tests write files into PluginServer.PLUGIN_DIR. The cache test edits settings.xml
 * and restores its original text in a finally block, so later tests see the cache setting
 * unchanged.
 */
package com.dallerix.pc;

import static com.dallerix.pc.PluginServer.get;
import static com.dallerix.pc.PluginServer.json;
import static com.dallerix.pc.PluginServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.dallerix.modeler.auth.FileService;
import mondrian.olap.MondrianProperties;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The host's part: lifecycle, content generator, login, and the plugin folder's components.
 */
class HostJobsTest {

	@Test
	void lifecycleLoadsPropertiesAndImportsTheInitialRepository() throws Exception {
		// Even an anonymous fetchUser must carry __LOAD_VARIABLE__, and its value must be all
		// digits.
		assertTrue(json(null, "GET", "extension/auth/fetchUser", null).getString("__LOAD_VARIABLE__").matches("\\d+"));
		// These two values must already be in MondrianProperties once startup has finished.
		assertEquals("5000000", MondrianProperties.instance().getProperty("mondrian.result.limit"));
		assertEquals("yes", MondrianProperties.instance().getProperty("datafor.from.repository"));
		FileService files = FileService.instance();
		// After the initial import, map.js and the sample dashboard exist, but
		// /public/kept/b.datafor must not.
		assertTrue(PluginServer.asSystem(() -> files.fileExists("/etc/DATAFOR_MAP/map.js")));
		assertTrue(PluginServer.asSystem(() -> files.fileExists("/public/samples/a.datafor")));
		assertFalse(PluginServer.asSystem(() -> files.fileExists("/public/kept/b.datafor")));
		assertEquals("Sales", json("admin", "GET", "cube/discover/Sales/Sales/Sales/Sales/metadata", null).getString("name"));
	}

	@Test
	void contentGeneratorRedirectsToThePages() throws Exception {
		// An empty file is enough to give the viewer and editor redirects a target that exists.
		PluginServer.asSystem(() -> FileService.instance().saveFile("/public/a.datafor", null, null, true, new ByteArrayInputStream(new byte[0])));
		String token = "L3B1YmxpYy9hLmRhdGFmb3I=";
		// A repository path uses colons in place of slashes. The viewer and editor actions answer
		// with a 302 to the plugin's open and edit pages, ending in the token above.
		HttpResponse<String> open = send("admin", "GET", "api/repos/:public:a.datafor/viewer", null);
		assertEquals(302, open.statusCode());
		assertTrue(open.headers().firstValue("Location").get().endsWith("/pentaho/plugin/datafor/api/open/" + token));
		assertTrue(send("admin", "GET", "api/repos/:public:a.datafor/editor", null).headers().firstValue("Location").get()
				.endsWith("/pentaho/plugin/datafor/api/edit/" + token));
		// The new action redirects to createDo. A file that does not exist gets 404 instead of a
		// redirect.
		assertTrue(send("admin", "GET", "api/repos/datafor/new", null).headers().firstValue("Location").get().endsWith("/pentaho/plugin/datafor/api/createDo"));
		assertEquals(404, send("admin", "GET", "api/repos/:public:missing.datafor/viewer", null).statusCode());
	}

	@Test
	void loginRefusesEmptyOrWrongCredentials() throws Exception {
		// The checks run in order: an empty username first, then an empty password, then a wrong
		// password.
		assertEquals("username cannot be empty", json(null, "POST", "extension/auth/login", "username=&password=x").getString("msg"));
		assertEquals("password cannot be empty", json(null, "POST", "extension/auth/login", "username=suzy&password=").getString("msg"));
		assertEquals("wrong password", json(null, "POST", "extension/auth/login", "username=suzy&password=nope").getString("msg"));
	}

	@Test
	void loginMakesASessionThatLogoutEnds() throws Exception {
		// The test depends on the login session staying with this client for the following calls,
		// so later requests on it act as suzy.
		HttpClient browser = PluginServer.client();
		JSONObject login = new JSONObject(send(browser, null, "POST", "extension/auth/login", "username=suzy&password=password").body());
		assertTrue(login.getBoolean("success"));
		JSONObject user = new JSONObject(send(browser, null, "GET", "extension/auth/fetchUser?includeSysauth=true", null).body());
		assertEquals("suzy", user.getString("username"));
		assertTrue(user.getBoolean("islogged"));
		assertFalse(user.getBoolean("canEdit"));
		assertTrue(user.getJSONObject("lic").getBoolean("valid"));
		// Suzy cannot edit, and her sysauth list lacks the repository create permission.
		assertFalse(user.getJSONArray("sysauth").toList().contains("org.pentaho.repository.create"));
		send(browser, null, "GET", "extension/auth/logout", null);
		// After logout the same client is anonymous again.
		assertEquals("", new JSONObject(send(browser, null, "GET", "extension/auth/fetchUser", null).body()).getString("username"));

		HttpClient other = PluginServer.client();
		// The login body hands back the session id. A separate anonymous call that passes
		// JSESSIONID to logout ends that session, and the next fetchUser on the other client
		// reports it logged out.
		String session = new JSONObject(send(other, null, "POST", "extension/auth/login", "username=admin&password=password").body()).getString("JSESSIONID");
		assertTrue(json(null, "GET", "extension/auth/logout?JSESSIONID=" + session, null).isEmpty());
		assertFalse(new JSONObject(send(other, null, "GET", "extension/auth/fetchUser", null).body()).getBoolean("islogged"));
	}

	@Test
	void fetchUserTellsWhoMayEdit() throws Exception {
		JSONObject admin = json("admin", "GET", "extension/auth/fetchUser?includeSysauth=true", null);
		assertTrue(admin.getBoolean("canEdit"));
		assertTrue(admin.getJSONArray("roles").toList().contains("Administrator"));
		// sysauth is only included when includeSysauth is requested.
		assertFalse(json("admin", "GET", "extension/auth/fetchUser", null).has("sysauth"));
		JSONObject anonymous = json(null, "GET", "extension/auth/fetchUser", null);
		assertEquals("", anonymous.getString("username"));
		assertFalse(anonymous.getBoolean("islogged"));
	}

	@Test
	void contentFetchServesTheExtendComponents() throws Exception {
		// Gauge sits in a subfolder and Map.js at the top level. The dirs listing includes Gauge
		// with its file and leaves Map.js out.
		File components = new File(PluginServer.PLUGIN_DIR, "ui/extend_components");
		FileUtils.writeStringToFile(new File(components, "Gauge/Gauge.js"), "gauge()", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(components, "Map.js"), "map()", StandardCharsets.UTF_8);
		String dirs = get("admin", "plugin/content/fetch?type=dirs");
		assertTrue(new JSONObject(dirs).getJSONArray("data").toList().contains(
				new JSONObject("{\"path\":\"\",\"name\":\"Gauge\",\"files\":[{\"name\":\"Gauge.js\",\"type\":\"file\"}]}").toMap()), dirs);
		assertFalse(dirs.contains("Map.js"));
		assertEquals("[{\"path\":\"Gauge\",\"name\":\"Gauge.js\"}]", json("admin", "GET", "plugin/content/fetch?type=files&path=Gauge", null).getJSONArray("data").toString());
		// One missing name in the comma-separated list makes the code 404. The file that was found
		// is still returned in data.
		JSONObject files = json("admin", "GET", "plugin/content/fetch?path=Map.js,Missing.js", null);
		assertEquals(404, files.getInt("code"));
		assertEquals("map()", files.getJSONArray("data").getJSONObject(0).getString("data"));
		// A path leaving the components folder fails and returns no data.
		JSONObject outside = json("admin", "GET", "plugin/content/fetch?path=../../settings.xml", null);
		assertFalse(outside.getBoolean("success"));
		assertTrue(outside.getJSONArray("data").isEmpty());
	}

	@Test
	void contentFetchIsCachedOnlyWhenTheSettingsSaySo() throws Exception {
		File settings = new File(PluginServer.PLUGIN_DIR, "settings.xml");
		String original = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
		try {
			// With <cache>true</cache> in settings.xml the response carries max-age=3600. After
			// the file is rewritten to false, the header disappears on the next call.
			assertEquals("max-age=3600", send("admin", "GET", "plugin/content/fetch?type=dirs", null).headers().firstValue("Cache-Control").get());
			FileUtils.writeStringToFile(settings, original.replace("<cache>true</cache>", "<cache>false</cache>"), StandardCharsets.UTF_8);
			assertFalse(send("admin", "GET", "plugin/content/fetch?type=dirs", null).headers().firstValue("Cache-Control").isPresent());
		} finally {
			FileUtils.writeStringToFile(settings, original, StandardCharsets.UTF_8);
		}
	}

	@Test
	void extendStylesAndComponentsAreJoined() throws Exception {
		File components = new File(PluginServer.PLUGIN_DIR, "ui/extend_components");
		FileUtils.writeStringToFile(new File(components, "css/a.css"), ".a{}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(components, "css/b.css"), ".b{}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(components, "css/notes.txt"), "no", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(components, "Chart.js"), "chart()", StandardCharsets.UTF_8);
		String styles = get("admin", "getExtendStyles");
		// Length 8 is ".a{}" plus ".b{}" exactly. This shows notes.txt is skipped and nothing is
		// placed between the two styles.
		assertEquals(8, styles.length());
		assertTrue(styles.contains(".a{}") && styles.contains(".b{}"));
		JSONObject scripts = json("admin", "GET", "getExtendComponents", null);
		// Each top-level script is keyed by its file name without .js. The css folder gets no
		// entry.
		assertEquals("chart()", scripts.getString("Chart"));
		assertNull(scripts.optString("css", null));
	}
}
