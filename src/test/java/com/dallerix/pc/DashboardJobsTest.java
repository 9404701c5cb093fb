/*
 * Exercises the dashboard endpoints end to end against the running PluginServer. Each test first
 * saves repository files through save() and then reads them back as admin or as suzy. The checks
 * cover titles, metadata, ACL refusals, rendered pages, menu redirects, map configs and share
 * links. Repository paths travel in URLs as page() tokens, and form values are escaped with enc().
 * Every test uses its own file names.
 */
package com.dallerix.pc;

import static com.dallerix.pc.PluginServer.get;
import static com.dallerix.pc.PluginServer.json;
import static com.dallerix.pc.PluginServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.dallerix.modeler.auth.FileService;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Dashboard pages, saving, menus, maps and shares (DataforServiceResources).
 */
class DashboardJobsTest {

	/**
	 * An ACL owned by admin, with inheritance off and a single entry that gives suzy permission 0.
	 * The tests below depend on suzy being able to read a file under this ACL but not save it or
	 * open its editor.
	 */
	private static final String READ_ONLY_FOR_SUZY = "{\"owner\":\"admin\",\"entriesInheriting\":false,\"aces\":[{\"recipient\":\"suzy\",\"recipientType\":0,\"permissions\":[0]}]}";

	/**
	 * The path goes into the form unescaped and only the content is URL-encoded. The extra form
	 * text in more is appended as given, so callers must start it with & and escape its values
	 * themselves. The result is the raw JSON body, which holds a code field.
	 */
	private static String save(String user, String path, String content, String more) throws Exception {
		return send(user, "POST", "save", "file=" + path + "&content=" + enc(content) + more).body();
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * The URL-safe Base64 alphabet keeps / and + out of the token, because the token is used as a
	 * single path segment by open, edit and getRepositoryDatafor.
	 */
	private static String page(String path) {
		return Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void saveKeepsTitleAndSchemasAndFollowsTheAcl() throws Exception {
		// The title is taken from the file name without its extension, so /public/sales.datafor
		// gets the title "sales". The schemas value is stored as file metadata.
		assertEquals(200, new JSONObject(save("admin", "/public/sales.datafor", "{}", "&schemas=Sales")).getInt("code"));
		assertEquals("sales", PluginServer.asSystem(() -> FileService.instance().getRepositoryFileByPath("/public/sales.datafor").getTitle()));
		assertEquals("Sales", PluginServer.asSystem(() -> FileService.instance().getRepository().getFileMetadata("/public/sales.datafor").get("schemas")));
		// An acl value that is not valid JSON makes the save fail with code 410.
		assertEquals(410, new JSONObject(save("admin", "/public/bad.datafor", "{}", "&acl=nope")).getInt("code"));
		assertEquals(200, new JSONObject(save("admin", "/public/locked.datafor", "{}", "&acl=" + enc(READ_ONLY_FOR_SUZY))).getInt("code"));
		// Suzy may only read the locked file, so her save is refused with 403. The next line
		// confirms the file still holds "{}".
		assertEquals(403, new JSONObject(save("suzy", "/public/locked.datafor", "{\"x\":1}", "")).getInt("code"));
		assertEquals("{}", get("suzy", "getRepositoryDatafor/" + page("/public/locked.datafor")));
	}

	@Test
	void pagesRenderTheFileOrTellWhyNot() throws Exception {
		save("admin", "/public/view.datafor", "{\"v\":1}", "&acl=" + enc(READ_ONLY_FOR_SUZY));
		String open = get("suzy", "open/" + page("/public/view.datafor"));
		assertTrue(open.contains("__WEBAPP_NAME = \"/pentaho\"") && open.contains("<html lang=\"en\">") && open.contains("__DEBUG = false"), open);
		// Captures the text between the quotes after "__ENV = ". The (?s) flag lets the match run
		// across newlines in the page.
		String env = open.replaceAll("(?s).*__ENV = '([^']*)'.*", "$1");
		// Cuts characters 68 to 70 out of the captured value before Base64 decoding. The decoded
		// text must contain the saved file content as an escaped JSON string.
		assertTrue(new String(Base64.getDecoder().decode(env.substring(0, 68) + env.substring(71)), StandardCharsets.UTF_8).contains("\"fileContent\":\"{\\\"v\\\":1}\""));
		// Suzy lacks write permission, so the edit page renders Access denied instead of the
		// editor.
		assertTrue(get("suzy", "edit/" + page("/public/view.datafor")).contains("<h1>Access denied</h1>"));
		assertTrue(get("admin", "edit/" + page("/public/view.datafor") + "?__debug=true").contains("__DEBUG = true"));
		// The md/ prefix switches the editor page into markdown mode.
		assertTrue(get("admin", "md/edit/" + page("/public/view.datafor")).contains("__MARKDOWN = true"));
		assertTrue(get("admin", "integrate/" + page("/public/view.datafor")).contains("\"/pentaho\""));
		// A missing file renders an explanation page rather than an HTTP error.
		assertTrue(get("admin", "open/" + page("/public/none.datafor")).contains("The page does not exist"));
	}

	@Test
	void newPagesAndPluginFiles() throws Exception {
		// createDo opens a new non-markdown page and createMd opens a new markdown one. The
		// __debug flag is honoured on both routes.
		assertTrue(get("admin", "createDo").contains("__MARKDOWN = false; __ENV = '"));
		assertTrue(get("admin", "createMd?__debug=true").contains("__DEBUG = true, __MARKDOWN = true"));
		// A missing file gives an empty body here, not an error message.
		assertEquals("", get("admin", "getRepositoryDatafor/" + page("/public/none.datafor")));
		assertEquals("Datafor", new JSONObject(get("admin", "locale/content?path=ui/i18n/&locale=fr_FR")).getString("title"));
		assertTrue(get("admin", "test").contains("<script>__ENV = '"));
		assertTrue(get("admin", "ui/licenseUI.html").contains("license/query"));
	}

	@Test
	void menusFollowTheFilesAndUserSettings() throws Exception {
		// A menu .url file holds one KEY=value line per field. The URL line is what menu/url
		// redirects to.
		save("admin", "/public/menu.url", "URL=api/repos/x\nTITLE=x", "");
		assertEquals("URL=api/repos/x\nTITLE=x", json("admin", "GET", "menu/content?pathId=/public/menu.url", null).getString("fileContent"));
		// The relative URL from the file is joined onto the server's base URL.
		assertEquals(PluginServer.URL + "api/repos/x", send("admin", "GET", "menu/url?pathId=/public/menu.url", null).headers().firstValue("Location").get());
		// A prefix on another host is ignored, so the redirect stays on the server's base URL.
		assertEquals(PluginServer.URL + "api/repos/x",
				send("admin", "GET", "menu/url?pathId=/public/menu.url&prefix=http://other.test/", null).headers().firstValue("Location").get());
		// A prefix under the server's own URL is used, giving PluginServer.URL + "content/" +
		// "api/repos/x".
		assertEquals(PluginServer.URL + "content/api/repos/x",
				send("admin", "GET", "menu/url?pathId=/public/menu.url&prefix=" + PluginServer.URL + "content/", null).headers().firstValue("Location").get());
		// Menu settings are stored per user, so admin gets "file not exists" for the item suzy
		// just wrote.
		assertTrue(json("suzy", "PUT", "menu/settings", "item=menu.json&content=[1]").getBoolean("success"));
		assertEquals("[1]", json("suzy", "GET", "menu/settings?item=menu.json", null).getString("fileContent"));
		assertEquals("file not exists", json("admin", "GET", "menu/settings?item=menu.json", null).getString("msg"));
		// An item name that contains ../ is refused before anything is read or written.
		assertEquals("Invalid Parameter:item", json("suzy", "PUT", "menu/settings", "item=../../admin/x&content=1").getString("msg"));
	}

	@Test
	void mapsAreSavedViewedAndMatched() throws Exception {
		// A map path with no file gives code 404.
		assertEquals(404, json("admin", "GET", "map/view?path=none.json", null).getInt("code"));
		json("admin", "POST", "map/save?path=geo/a.json", "{\"type\":\"x\"}");
		assertEquals("{\"type\":\"x\"}", json("admin", "GET", "map/view?path=geo/a.json", null).getString("data"));
		// Two match entries share the key world. The country entry's value "earth/globe" must come
		// back split at the slash.
		String matches = "[{\"key\":\"world\",\"type\":\"country\",\"parent\":\"\",\"value\":\"earth/globe\"},{\"key\":\"world\",\"type\":\"city\",\"parent\":\"\",\"value\":\"no\"}]";
		json("admin", "POST", "map/config/set", "matches=" + enc(matches));
		// The data of map.js is a JSON string, so it is parsed again to reach configsArray.
		String map = new JSONObject(json("admin", "GET", "map/view?path=map.js", null).getString("data")).toString();
		assertEquals("[\"earth\",\"globe\"]", new JSONObject(map).getJSONArray("configsArray").getJSONObject(0).getJSONArray("matches").toString());
	}

	@Test
	void sharesAreCheckedThenOpenedAsTheirCreator() throws Exception {
		// Each bad form is refused before a share is created. These cases are an empty pathId, an
		// unknown mode or auth, and an enable value other than y or n.
		assertEquals("Invalid Parameter", json("admin", "PUT", "share/add", "pathId=").getString("msg"));
		assertEquals("Invalid Parameter", json("admin", "PUT", "share/add", "pathId=/p&mode=x").getString("msg"));
		assertEquals("Invalid Parameter", json("admin", "PUT", "share/add", "pathId=/p&auth=x").getString("msg"));
		assertEquals("Invalid Parameter:enable only y or n", json("admin", "PUT", "share/add", "pathId=/p&enable=x").getString("msg"));
		assertEquals("shareid not found", json("admin", "PUT", "share/edit", "shareid=none&enable=n").getString("msg"));
		// The ACL has no entries, so suzy cannot open this file directly.
		save("admin", "/public/private.datafor", "{}", "&acl=" + enc("{\"entriesInheriting\":false,\"aces\":[]}"));
		// A share is enabled by default. The second share points at a file that was never saved
		// and is created disabled.
		String id = json("admin", "PUT", "share/add", "pathId=/public/private.datafor").getString("shareid");
		String other = json("admin", "PUT", "share/add", "pathId=/public/gone.datafor&enable=n").getString("shareid");
		// With enable=n the list returns only the disabled share, and its exist flag reports that
		// the target file is missing.
		JSONObject list = json("admin", "GET", "share/list?enable=n", null);
		assertEquals(1, list.getJSONArray("data").length());
		assertFalse(list.getJSONArray("data").getJSONObject(0).getBoolean("exist"));
		assertEquals("The page does not exist", get("suzy", "open/" + page("/public/private.datafor")).replaceAll("(?s).*<h1>(.*)</h1>.*", "$1"));
		// Through the share link suzy gets the rendered page, even though the direct open above
		// said the page does not exist.
		assertTrue(get("suzy", "share/open?shareid=" + id).contains("__ENV = '"));
		assertTrue(get("suzy", "share/open?shareid=" + other).contains("<p>shareid is not effective</p>"));
		// A start time one minute in the future makes the share not yet effective.
		json("admin", "PUT", "share/edit", "shareid=" + id + "&startTime=" + (System.currentTimeMillis() + 60000));
		assertTrue(get("suzy", "share/open?shareid=" + id).contains("<p>shareid is not yet effective</p>"));
		// Start 1 and end 2 are milliseconds just after the epoch, so the share has already
		// expired.
		json("admin", "PUT", "share/edit", "shareid=" + id + "&startTime=1&endTime=2");
		assertTrue(get("suzy", "share/open?shareid=" + id).contains("<p>shareid is overtime</p>"));
		// An id in page() form that names no stored share gives "shareid not found". A bare "!"
		// instead gives Access denied.
		assertTrue(get("suzy", "share/open?shareid=" + page("admin/unknown")).contains("<p>shareid not found</p>"));
		assertTrue(get("suzy", "share/open?shareid=!").contains("<h1>Access denied</h1>"));
		// Several share ids can be deleted at once as a comma-separated list. Afterwards the list
		// is empty.
		json("admin", "PUT", "share/delete", "shareid=" + id + "," + other);
		assertTrue(json("admin", "GET", "share/list", null).getJSONArray("data").isEmpty());
	}
}
