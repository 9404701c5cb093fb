/*
 * Overrides the metadata preview endpoint to rewrite parameter values before handing the request
 * to ModelerResource.preview. Each parameter named in the SQL has its value passed through the
 * injected ThinQueryService, and the rewritten list replaces params.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.ModelerResource;

import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import mondrian.util.ParserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.saiku.service.olap.ThinQueryService;

@Path("/datafor/api/modeler")
public class DataforModelerResource extends ModelerResource {


  /**
   * Set through setThinQueryService; preview uses it to transform parameter values.
   */
  private ThinQueryService thinQueryService;

  public void setThinQueryService(ThinQueryService thinQueryService) {
    this.thinQueryService = thinQueryService;
  }

  public ThinQueryService getThinQueryService() {
    return this.thinQueryService;
  }

  @Override
  @POST
  @Produces({ "application/json" })
  @Path("/metadata/preview")
  public String preview(@FormParam("connection") String connection, @FormParam("schema") String schema, @FormParam("table") String table, @FormParam("sql") String sql, @FormParam("columns") String columns, @FormParam("params") String params, @FormParam("paramDefs") @DefaultValue("{}") String paramDefs, @FormParam("start") @DefaultValue("0") Integer start, @FormParam("limit") @DefaultValue("50") Integer limit, @FormParam("withParams") @DefaultValue("0") String withParams,@FormParam("testMode") @DefaultValue("0") Integer testMode){
    JSONObject result = new JSONObject();

    JSONArray ja=null;
    // An absent or empty params is passed on untouched. Anything present must parse as a JSON
    // array, or the request ends with success false.
    if(!StringUtils.isEmpty(params)){
      try {
        ja = new JSONArray(params);
      }catch(Exception e){
        try{
        result.put("success",false);
        result.put("msg","parameter params not json");
        }catch(Exception ie){}
        return result.toString();
      }
    }
    int length=ja==null? 0:ja.length();
    JSONObject jo;
    String name;
    String value;
  if(length>0){  
    // Only entries whose name is among the parameters ParserUtil finds in sql are changed; e.g.
    // with params [{name:year},{name:x}] and sql that refers only to year, x is left as it is.
    Set<String> sqlParameters = ParserUtil.getUniqueParametersNormalAndPrepare(sql);
    for(int i=0;i<length;i++){
      jo=ja.optJSONObject(i);
      if(jo==null) continue;
      name=jo.optString("name");
      if(sqlParameters.contains(name)){
        try{
        value=thinQueryService.transParameters(jo.optString("value"));
        // A null transform result drops the value key, while an exception leaves the entry
        // unchanged.
        if(value==null){
          jo.remove("value");
        }else{
          jo.put("value",value);
        }
        }catch(Exception e){}
      }
    }
    // Re-serialized so the parent receives the rewritten values.
    params=ja.toString();
  }

    return super.preview(connection,schema,table,sql,columns,params,paramDefs,start,limit,withParams,testMode);
  }

}
