/*
 * Serves REST endpoints that delegate to the injected query resource, so setQuery must be called
 * before any request. The endpoints list level members, run thin queries singly or in a batch,
 * export a stored query as xlsx or csv, and close audit records. Level listing and export work on
 * query state that the query resource keeps under a name.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.pc.dashboard.saiku.api.DataforDiscoverResource;
import com.dallerix.pc.dashboard.saiku.api.DataforQueryResource;
import com.dallerix.pc.dashboard.service.DataforServiceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.PlatformPluginRegistrationException;
import org.saiku.olap.dto.SimpleCubeElement;
import org.saiku.olap.query2.ThinAxis;
import org.saiku.olap.query2.ThinQuery;
import org.saiku.olap.query2.ThinQueryModel;
import org.saiku.plugin.util.PentahoAuditHelper;
import org.saiku.web.rest.objects.resultset.QueryResult;

@Path("/datafor/api/rest")

public class DataforRestQueryService {
	/**
	 * One audit helper is shared by every request. Export opens and closes its own record, while
	 * the complete endpoint only closes a record built from the fields the client posts.
	 */
	private final PentahoAuditHelper audit = new PentahoAuditHelper();
	private DataforDiscoverResource discover;
	private DataforQueryResource query;
    protected DataforServiceUtils serviceUtils = new DataforServiceUtils();

	 
	public void setDiscover(DataforDiscoverResource _discover) {
		discover = _discover;
	}
	
	public void setQuery(DataforQueryResource _query) {
		query = _query;
	}
	
	public void refreshConnections() {
		discover.refreshConnections();
	}
	

	/**
	 * Creates a temporary query named by the uuid field, then returns one JSON object keyed by
	 * level name, each holding an array of members. For example, level "Year,,Month" yields keys
	 * Year and Month, and the empty piece is skipped. A repeated level name overwrites its earlier
	 * entry. If the query cannot be created, the method returns null.
	 */
	@POST
	@Produces({"application/json"})
	@Path("/list")		
	public String  getLevelValueArray(
			@FormParam("datasource") String datasource,
			@FormParam("uuid") String queryName,
			@FormParam("hierarchy") String hierarchy,
			@FormParam("level") String levels,
			@FormParam("result") Boolean result,
			@FormParam("limit") int limit,
			@FormParam("parameters") String  parameters) throws JSONException {
		try {
			query.createQuery(queryName,datasource, "", null);
		}catch (ServletException e) {
			return  null;
		}
		
		String[] levelArray = levels.split(",");		
		JSONObject json = new JSONObject(); 
		
		for (int i=0;i<levelArray.length;i++) {
			String level = levelArray[i];
			
			if (level != null && level.length()>0) {
				// Result and limit pass through unchanged; limit is 0 when the form omits it.
				List<SimpleCubeElement> list = query.getLevelMembers(queryName,hierarchy,level,result,null,limit);			
								
				JSONArray arr = new JSONArray();

				if (list.size()>0) {
					for (SimpleCubeElement item :list) {
						JSONObject sets = new JSONObject();
						sets.put("uniqueName", item.getUniqueName());
						sets.put("name", item.getName());
						sets.put("caption", item.getCaption());
						sets.put("uniqueCaption", item.getUniqueCaption());
						arr.put(sets);
					}					
				}
				json.put(level, arr);					
			}
		}
		query.deleteQuery(queryName);
		return json.toString();
	}
	

	@POST
	@Consumes({"application/json" })
	@Path("/execute")
	public QueryResult execute(ThinQuery tq) {
		return query.execute(tq);
	}
	
	/**
	 * Each step works on the query stored under queryname. Row and column filters are stripped,
	 * non-empty mode is set, the query is run again, and the export is then requested by the same
	 * name. Any type other than xlsx or csv returns a null response.
	 */
	@GET
	@Produces({"application/vnd.ms-excel" })
	@Path("/export")
	public Response xlsExport(@QueryParam("exportname") String exportName,
									@QueryParam("queryname") String queryName, 
									@QueryParam("type") @DefaultValue("xlsx") String ext, 
									@QueryParam("format") @DefaultValue("flattened") String format, 
									@QueryParam("empty") @DefaultValue("false") String empty, 
									@QueryParam("charset") @DefaultValue("UTF-8") String charset) throws UnsupportedEncodingException, RepositoryException, PlatformPluginRegistrationException {
		ThinQuery tq = query.getThinQueryService().getContext(queryName).getOlapQuery();
		Map<String, Object> auditMsg = audit
				.startAudit(
						"Datafor export",
						"Query data export for Query " + tq.getName());

		ThinQueryModel model = tq.getQueryModel();
		ThinAxis rows = model.getAxis(ThinQueryModel.AxisLocation.ROWS);
		ThinAxis columns = model.getAxis(ThinQueryModel.AxisLocation.COLUMNS);
		rows.clearFilters();
		columns.clearFilters();
		// Only the exact string "true" turns off non-empty; any other value, including "TRUE",
		// keeps empty cells suppressed.
		if (empty.equals("true")) {
			rows.setNonEmpty(false);
			columns.setNonEmpty(false);
		} else {
			rows.setNonEmpty(true);
			columns.setNonEmpty(true);
		}
		
		query.execute(tq);
		Response resp;

		// The name is URL-encoded as UTF-8 whatever charset was requested. The audit record closes
		// before the export is built.
		exportName = URLEncoder.encode(exportName, "UTF-8");
		audit.endAudit(auditMsg);
		if (ext.equals("xlsx")) {
			// Only xlsx gets an extension, added after encoding, so "Q1 sales" becomes
			// "Q1+sales.xlsx".
			exportName = exportName  + "."+ ext;
			resp = query.getQueryExcelExport(queryName, format, exportName);
		} else if (ext.equals("csv")) {
			resp = query.getQueryCsvExport(queryName, format, charset, exportName);
		} else
			resp = null;
		return resp;
	}
	
	@POST
	@Path("/complete")		
	public void loadComplete(
			@FormParam("operate") String operate,
			@FormParam("processId") String processId,
			@FormParam("start") long start,
			@FormParam("id") String id,
			@FormParam("uuid") String uuid,			
			@FormParam("username") String username) {		
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("processId", processId);
		msg.put("operate", operate);
		msg.put("start",start);
		msg.put("id", id);
		// A malformed or null uuid makes UUID.fromString throw, so no audit record is closed.
		msg.put("uuid", UUID.fromString( uuid));
		msg.put("username", username);
		audit.endAudit(msg);
	}
	
	@POST
	@Consumes({"application/json" })
	@Path("/multiple")
	public ArrayList<QueryResult> multExecute(ArrayList<ThinQuery> queries) {
		ArrayList<QueryResult> result = new ArrayList<>();
	    // Queries run one after another, and the results keep the input order.
	    for(int i=0; i<queries.size(); i++)
	    {
			result.add(query.execute(queries.get(i)));
	    }
		return result;
	}
}
