/*
 * Runs metadata discovery, member lists, queries and exports against the Sales cube. query()
 * builds a JSON query with Region and Product on rows and Amount as the measure. post() sends it
 * as a JSON body with suzy's Basic credentials. The export test first executes a query named
 * export, because the export endpoint looks the result up by that name. The audit test reads the
 * audit log file directly.
 */
package com.dallerix.pc;

import static com.dallerix.pc.PluginServer.json;
import static com.dallerix.pc.PluginServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.dallerix.modeler.auth.FileService;
import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Cube metadata, members, queries and exports on the Sales schema of the repository.
 */
class OlapJobsTest {

	/**
	 * Connection, catalog, schema and cube all use the name Sales.
	 */
	private static final String CUBE = "\"cube\":{\"connection\":\"Sales\",\"catalog\":\"Sales\",\"schema\":\"Sales\",\"name\":\"Sales\"}";

	/**
	 * nonEmpty controls whether row combinations without data are dropped from the result.
	 */
	private static String query(String name, boolean nonEmpty) {
		return "{\"name\":\"" + name + "\"," + CUBE + ",\"queryModel\":{\"axes\":{\"ROWS\":{\"nonEmpty\":" + nonEmpty
				+ ",\"hierarchies\":[{\"name\":\"Region\",\"levels\":{\"Region\":{}}},{\"name\":\"Product\",\"levels\":{\"Product\":{}}}]}},"
				+ "\"details\":{\"measures\":[{\"name\":\"Amount\"}]}}}";
	}

	/**
	 * Sent by hand so the body can be JSON with matching Content-Type and Accept headers.
	 */
	private static String post(String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(PluginServer.URL + "plugin/datafor/api/" + path)).header("Content-Type", "application/json")
				.header("Accept", "application/json").header("Authorization", "Basic " + Base64.getEncoder().encodeToString("suzy:password".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return PluginServer.client().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void metadataListsTheCubeAndItsParameters() throws Exception {
		// The file name year becomes the parameter's name, and its type and value come from the
		// file body.
		PluginServer.asSystem(() -> FileService.instance().saveFile("/etc/DATAFOR_PARAMETER/year.json", null, null, true,
				new ByteArrayInputStream("{\"type\":\"number\",\"value\":\"2026\"}".getBytes())));
		JSONObject cube = json("suzy", "GET", "cube/discover/Sales/Sales/Sales/Sales/metadata", null);
		assertEquals("[Region].[Region]", cube.getJSONArray("dimensions").getJSONObject(0).getJSONArray("hierarchies").getJSONObject(0)
				.getJSONArray("levels").getJSONObject(0).getString("uniqueName"));
		assertEquals("SUM", cube.getJSONArray("measures").getJSONObject(0).getString("aggregator"));
		assertTrue(new JSONObject("{\"name\":\"year\",\"type\":\"number\",\"value\":\"2026\"}").similar(cube.getJSONArray("parameters").getJSONObject(0)));
		assertEquals(1, cube.getJSONArray("parameters").length());
		// An unknown cube comes back as an error field in the JSON.
		assertEquals("Cannot find cube None in catalog Sales", json("suzy", "GET", "cube/discover/Sales/Sales/Sales/None/metadata", null).getString("error"));
		// With "null" in the schema segment the cube still resolves with its 2 dimensions, but it
		// has no parameters.
		JSONObject noSchema = json("suzy", "GET", "cube/discover/Sales/Sales/null/Sales/metadata", null);
		assertEquals(2, noSchema.getJSONArray("dimensions").length());
		assertTrue(noSchema.getJSONArray("parameters").isEmpty());
	}

	@Test
	void listGivesTheMembersOfEachLevel() throws Exception {
		// The empty entry between the commas produces no key, so only Region and Product appear.
		JSONObject members = json("suzy", "POST", "rest/list", "datasource=Sales/Sales/Sales/Sales&uuid=members&level=Region,,Product&limit=0");
		assertEquals("[\"Product\",\"Region\"]", new JSONArray(members.keySet().stream().sorted().toList()).toString());
		assertTrue(new JSONObject("{\"uniqueCaption\":\"[Region].[West]\",\"uniqueName\":\"[Region].[West]\",\"name\":\"West\",\"caption\":\"West\"}")
				.similar(members.getJSONArray("Region").getJSONObject(1)));
		// limit=1 cuts the Product list down to one member.
		assertEquals(1, json("suzy", "POST", "rest/list", "datasource=Sales/Sales/Sales/Sales&uuid=members&level=Product&limit=1").getJSONArray("Product").length());
		// A datasource with fewer than four parts answers 204 with no body.
		assertEquals(204, send("suzy", "POST", "rest/list", "datasource=Sales&uuid=members&level=Product").statusCode());
	}

	@Test
	void executeAggregatesTheRowsOfEachCombination() throws Exception {
		// The cellset starts with a header row. With nonEmpty on, West/Milk has no amount and is
		// dropped, which leaves three data rows.
		assertEquals("[[\"Region\",\"Product\",\"Amount\"],[\"East\",\"Tea\",15],[\"East\",\"Milk\",7],[\"West\",\"Tea\",2]]",
				new JSONObject(post("rest/execute", query("sales", true))).getJSONArray("cellset").toString());
		// Results come back in request order. Height 4 counts the header plus three rows. For
		// query b, nonEmpty is off, so West/Milk appears at index 4 with a null amount.
		JSONArray results = new JSONArray(post("rest/multiple", "[" + query("a", true) + "," + query("b", false) + "]"));
		assertEquals(4, results.getJSONObject(0).getInt("height"));
		assertEquals("[\"West\",\"Milk\",null]", results.getJSONObject(1).getJSONArray("cellset").get(4).toString());
	}

	@Test
	void exportWritesTheLastResult() throws Exception {
		post("rest/execute", query("export", true));
		HttpResponse<String> csv = send("suzy", "GET", "rest/export?queryname=export&exportname=sales&type=csv&empty=true", null);
		assertEquals("attachment; filename=\"sales.csv\"", csv.headers().firstValue("Content-Disposition").get());
		// empty=true keeps the empty West/Milk row, whose amount field is blank. Without it the
		// last row is West/Tea with "2.0".
		assertTrue(csv.body().endsWith("\"West\",\"Milk\",\r\n"), csv.body());
		assertTrue(send("suzy", "GET", "rest/export?queryname=export&exportname=sales&type=csv", null).body().endsWith("\"West\",\"Tea\",\"2.0\"\r\n"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(PluginServer.URL + "plugin/datafor/api/rest/export?queryname=export&exportname=sales&type=xlsx"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("suzy:password".getBytes())).build();
		try (XSSFWorkbook workbook = new XSSFWorkbook(PluginServer.client().send(request, HttpResponse.BodyHandlers.ofInputStream()).body())) {
			// Row 1 of the sheet is East/Tea, and its Amount cell holds 15.
			assertEquals(15.0, workbook.getSheetAt(0).getRow(1).getCell(2).getNumericCellValue());
		}
		// Types other than csv and xlsx, such as pdf, answer 204.
		assertEquals(204, send("suzy", "GET", "rest/export?queryname=export&exportname=sales&type=pdf", null).statusCode());
	}

	@Test
	void completeWritesTheAuditRecord() throws Exception {
		send("suzy", "POST", "rest/complete", "operate=opened&processId=p-77&start=5&id=i&uuid=3f2504e0-4f89-11d3-9a0c-0305e82c3301&username=suzy");
		String log = FileUtils.readFileToString(new File(PluginServer.RUN, "solution/system/logs/audit.log"), StandardCharsets.UTF_8);
		// The audit log holds one JSON record per line, and the record is found by its processId.
		// start must come back as the number 5.
		JSONObject record = new JSONObject(log.lines().filter(l -> l.contains("p-77")).findFirst().get());
		assertEquals("opened", record.getString("operate"));
		assertEquals(5, record.getLong("start"));
	}
}
