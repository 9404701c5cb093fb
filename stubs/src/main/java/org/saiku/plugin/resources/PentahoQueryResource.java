// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.plugin.resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.core.Response;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.saiku.olap.dto.SaikuCube;
import org.saiku.olap.dto.SimpleCubeElement;
import org.saiku.olap.query2.ThinQuery;
import org.saiku.service.olap.ThinQueryService;
import org.saiku.web.rest.objects.resultset.QueryResult;

public class PentahoQueryResource {

	private ThinQueryService thinQueryService;

	public void setThinQueryService(ThinQueryService thinQueryService) {
		this.thinQueryService = thinQueryService;
	}

	public ThinQueryService getThinQueryService() {
		return thinQueryService;
	}

	/**
	 * A new query on the cube that datasource names as connection/catalog/schema/cube; queries
	 * written as MDX or read from a file are not served here.
	 */
	public ThinQuery createQuery(String queryName, String datasource, String mdx, String file) throws ServletException {
		String[] parts = datasource == null ? new String[0] : datasource.split("/");
		if (parts.length != 4) {
			throw new ServletException("datasource must be connection/catalog/schema/cube: " + datasource);
		}
		ThinQuery query = new ThinQuery(queryName, new SaikuCube(parts[0], parts[3], parts[3], parts[3], parts[1], parts[2]));
		try {
			thinQueryService.createQuery(query);
		} catch (IllegalArgumentException e) {
			throw new ServletException(e.getMessage(), e);
		}
		return query;
	}

	/**
	 * The level's members; result (members of the last result only) is not served here.
	 */
	public List<SimpleCubeElement> getLevelMembers(String queryName, String hierarchy, String level, Boolean result, String search, int limit) {
		return thinQueryService.getLevelMembers(queryName, hierarchy, level, search, limit);
	}

	public void deleteQuery(String queryName) {
		thinQueryService.deleteQuery(queryName);
	}

	public QueryResult execute(ThinQuery query) {
		return thinQueryService.execute(query);
	}

	/**
	 * The query's last result as an .xlsx attachment; the layout is always flattened.
	 */
	public Response getQueryExcelExport(String queryName, String format, String exportName) {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet();
			List<List<Object>> cellset = result(queryName).getCellset();
			for (int r = 0; r < cellset.size(); r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < cellset.get(r).size(); c++) {
					Object value = cellset.get(r).get(c);
					if (value instanceof Number) {
						row.createCell(c).setCellValue(((Number) value).doubleValue());
					} else if (value != null) {
						row.createCell(c).setCellValue(value.toString());
					}
				}
			}
			workbook.write(out);
			return attachment(out.toByteArray(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", exportName);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The query's last result as a .csv attachment in the charset; the layout is always flattened.
	 */
	public Response getQueryCsvExport(String queryName, String format, String charset, String exportName) throws UnsupportedEncodingException {
		StringBuilder csv = new StringBuilder();
		for (List<Object> row : result(queryName).getCellset()) {
			for (int c = 0; c < row.size(); c++) {
				csv.append(c == 0 ? "" : ",").append(row.get(c) == null ? "" : "\"" + row.get(c).toString().replace("\"", "\"\"") + "\"");
			}
			csv.append("\r\n");
		}
		return attachment(csv.toString().getBytes(charset), "text/csv; charset=" + charset, exportName + ".csv");
	}

	private QueryResult result(String queryName) {
		ThinQueryService.QueryContext context = thinQueryService.getContext(queryName);
		if (context == null || context.getResult() == null) {
			throw new IllegalArgumentException("query " + queryName + " has no result");
		}
		return context.getResult();
	}

	private static Response attachment(byte[] data, String type, String name) {
		return Response.ok(data, type).header("Content-Disposition", "attachment; filename=\"" + name + "\"").build();
	}
}
