/*
 * Wraps the inherited file content endpoint under /datafor/api/modeler/repo/files. It adds audit
 * data, version status, session roles, version, plugins and a default app key to the JSON that
 * FileResource returns.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.FileResource;
import com.dallerix.modeler.GlobalSettingsResource;
import com.dallerix.modeler.datasource.utils.SessionUtils;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.saiku.plugin.util.PentahoAuditHelper;

@Path("/datafor/api/modeler/repo/files")
public class DataforModelerFileResource extends FileResource {
  private final PentahoAuditHelper auditor = new PentahoAuditHelper();
  private GlobalSettingsResource globalSettings = new GlobalSettingsResource();

  @Override
  @GET
  @Path("/content")
  @Produces("*/*")
  public String doGetFileOrDir(@QueryParam("mode") @DefaultValue("read") String mode,
                               @QueryParam("pathId") String pathId) {

    JSONObject result = new JSONObject();

    String msg="Datafor " + mode;
    // The audit starts before the read, so its map can be returned with the content or closed with
    // the error on failure.
    Map<String, Object> auditMsg = this.auditor.startAudit(msg, pathId);
    try {
      // The parent's reply must be a JSON object; otherwise parsing throws and the failure branch
      // runs.
      result = new JSONObject(super.doGetFileOrDir(mode, pathId));
      result.put("audit", auditMsg);      
      result.put("versionCheck",DataforVersionResource.getStatus());
      result.put("roles", SessionUtils.getPlatformRolesListFromSession());
      result.put("ver",DataforVersionResource.getVER());
      result.put("plugins",SessionUtils.fetchPlugins());
      try{
      // appKey is stored as a JSON array string, and only its first entry is sent as dftAppKey;
      // any error here just leaves dftAppKey out.
      String appKey=globalSettings.getUserSetting("appKey");
      appKey= new JSONArray(appKey).optString(0);
      result.put("dftAppKey",appKey);
      }catch(Exception e){}
    } catch (Exception e) {
      try {
        // On failure the reply holds success false plus any keys already added, and the audit gets
        // operate set to pathId:message before endAudit.
        result.put("success", false);
        auditMsg.put("operate", pathId + ":" + e.getMessage());
        this.auditor.endAudit(auditMsg);
      } catch (Exception e1) {
      }
    }
    return result.toString();
  }

}
