/*
 * Adds a reset endpoint to the inherited OLAP config resource, plus a loader that pushes a
 * mondrian.properties file into the Mondrian properties singleton. Reset empties the repository
 * copy, calls the inherited reset, reloads the file, and answers with the inherited meta output.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.OlapConfigResource;
import com.dallerix.pc.dashboard.service.DataforFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datafor/api/modeler/olap/config")
public class DataforModelerOlapConfigResource extends OlapConfigResource{
  private static final Logger log = LoggerFactory.getLogger(DataforModelerOlapConfigResource.class);

    @POST
    @Produces({"application/json"})
    @Path("/reset")
    public String reset() throws JSONException{

      JSONObject json = new JSONObject();

      try {
        DataforFileService fileService = new DataforFileService();
        String path="/etc/mondrian.properties";
        // Overwrites /etc/mondrian.properties in the repository with an empty UTF-8 body before
        // the defaults are reset.
        fileService.saveFile(path, "mondrian.properties", "mondrian.properties", true, IOUtils.toInputStream("", "UTF-8"));
        innerResetdefault();
        // Runs after innerResetdefault, so values from the plugin directory file are loaded last.
        loadConfig();
        return meta(null);
      } catch (Exception e) {
        json.put("success", false);
        json.put("msg", e.getMessage());
        return json.toString();
      }
    }

    /**
     * Reads PLUGIN_DIR/mondrian.properties as UTF-8 into MondrianProperties. A missing file is
     * only logged and read errors are logged rather than thrown, so callers such as reset continue
     * either way.
     */
    public static void loadConfig() {
      try {
        File mondrianConfigFile = new File(DataforServiceResources.PLUGIN_DIR + "/mondrian.properties");
        if (mondrianConfigFile.exists()) {
          try (InputStreamReader reader = new InputStreamReader(new FileInputStream(mondrianConfigFile), "UTF-8")) {
            MondrianProperties.instance().load(reader);
          }
          log.info("Datafor Loaded mondrian properties file: mondrian.properties");
        } else {
          log.info("Datafor Cannot find mondrian properties file: mondrian.properties");
        }
      } catch (Exception ioe) {
        log.error("Datafor Loading mondrian properties file failed: mondrian.properties", ioe);
      }
     }

}
