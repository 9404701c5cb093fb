/*
 * Exercises three modeler endpoints. These are SQL preview against the SampleData connection,
 * repository file content with its extra fields and audit record, and the reset of the OLAP
 * configuration. The preview test builds its table directly over JDBC, so the expected rows are
 * known exactly. The reset test clones MondrianProperties first and puts the clone back in
 * finally, so the shared properties are restored for other tests.
 */
package com.dallerix.pc;

import static com.dallerix.pc.PluginServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import mondrian.olap.MondrianProperties;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Preview, file content and the OLAP configuration reset of the modeler resources.
 */
class ModelerJobsTest {

	/**
	 * Every preview runs as suzy on the SampleData connection. Only the form fields after it vary.
	 */
	private static JSONObject preview(String form) throws Exception {
		return json("suzy", "POST", "modeler/metadata/preview", "connection=SampleData&" + form);
	}

	@Test
	void previewRunsTheSqlWithItsParameters() throws Exception {
		// The connection details come from the same service the endpoint uses, so the table lands
		// in the database being previewed.
		IDatabaseConnection sampleData = new ConnectionServiceImpl().getConnectionByName("SampleData");
		try (Connection c = DriverManager.getConnection(sampleData.getUrl(), sampleData.getUsername(), sampleData.getPassword())) {
			c.createStatement().execute("create table if not exists city (name varchar(20), people int)");
			// Clearing the table first keeps exactly three rows however many times the test has
			// run.
			c.createStatement().execute("delete from city");
			c.createStatement().execute("insert into city values ('Oslo', 700), ('Rome', 2800), ('Lima', 9700)");
		}
		// start=1 skips Oslo and limit=1 keeps a single row, so only Rome is returned in insertion
		// order.
		assertEquals("[[\"Rome\",2800]]", preview("table=CITY&start=1&limit=1").getJSONArray("data").toString());
		// With least set to " 2000 ", people > 2000 matches Rome (2800) and Lima (9700). name =
		// "null" matches no row. Ordering by name gives Lima before Rome.
		String sql = URLEncoder.encode("select name from city where people > ${least} or name = #{name} order by name", StandardCharsets.UTF_8);
		String params = URLEncoder.encode("[{\"name\":\"least\",\"value\":\" 2000 \"},{\"name\":\"name\",\"value\":\"null\"}]", StandardCharsets.UTF_8);
		assertEquals("[[\"Lima\"],[\"Rome\"]]", preview("sql=" + sql + "&params=" + params).getJSONArray("data").toString());
		// params must be a JSON array, so the object {} is rejected.
		assertEquals("parameter params not json", preview("sql=select%201&params=%7B%7D").getString("msg"));
	}

	@Test
	void fileContentIsEnrichedOrFailsWithItsAudit() throws Exception {
		PluginServer.asSystem(() -> {
			// The first entry of the global appKey list, k1, is returned as dftAppKey.
			PentahoSystem.get(IUserSettingService.class).setGlobalUserSetting("appKey", "[\"k1\",\"k2\"]");
			return FileService.instance().saveFile("/public/m.txt", null, null, true, new ByteArrayInputStream("hi".getBytes()));
		});
		JSONObject file = json("suzy", "GET", "modeler/repo/files/content?pathId=:public:m.txt", null);
		assertEquals("hi", file.getString("fileContent"));
		assertEquals("k1", file.getString("dftAppKey"));
		assertEquals("Datafor read", file.getJSONObject("audit").getString("processId"));
		assertTrue(file.has("versionCheck") && file.has("roles") && file.has("ver") && file.has("plugins"));
		// A missing file gives nothing but success false. The audit log still records the
		// requested pathId together with the path it resolved to.
		assertEquals("{\"success\":false}", json("suzy", "GET", "modeler/repo/files/content?pathId=:public:none.txt", null).toString());
		assertTrue(IOUtils.toString(new FileInputStream(new File(PluginServer.RUN, "solution/system/logs/audit.log")), StandardCharsets.UTF_8)
				.contains("\"operate\":\":public:none.txt:/public/none.txt\""));
	}

	@Test
	void olapConfigResetReloadsThePluginProperties() throws Exception {
		Properties before = (Properties) MondrianProperties.instance().clone();
		// A key the reset must remove, which shows the properties are replaced rather than merged.
		MondrianProperties.instance().setProperty("datafor.stale", "1");
		try {
			JSONObject data = json("admin", "POST", "modeler/olap/config/reset", "").getJSONObject("data");
			// After the reset the data holds exactly these two properties, and
			// /etc/mondrian.properties in the repository is empty.
			assertEquals("{\"mondrian.rolap.ignoreInvalidMembers\":\"true\",\"mondrian.result.limit\":\"5000000\"}", data.toString());
			assertEquals("", PluginServer.asSystem(() -> IOUtils.toString(FileService.instance().fetchInputStream("/etc/mondrian.properties"), StandardCharsets.UTF_8)));
			assertFalse(MondrianProperties.instance().containsKey("datafor.stale"));
		} finally {
			MondrianProperties.instance().clear();
			MondrianProperties.instance().putAll(before);
		}
	}
}
