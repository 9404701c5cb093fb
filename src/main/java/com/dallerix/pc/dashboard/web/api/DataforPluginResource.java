/*
 * Serves files from the extend_components folder of the Datafor system directory over GET
 * /datafor/api/plugin/content/fetch. Each comma-separated path must exist and resolve inside that
 * folder; depending on type, it is then listed as subfolders with their children, listed as plain
 * files, or read as UTF-8 text. The free edition hides a fixed set of component folders at the top
 * level, and allowBrowserCache adds a Cache-Control header when plugin settings enable it.
 */
package com.dallerix.pc.dashboard.web.api;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.engine.core.system.PentahoSystem;

@Path("/datafor/api/plugin")
public class DataforPluginResource {
  

  /**
   * Top-level component folders left out of the dirs listing when DataforVersionResource.isFree()
   * is true and the requested path is empty.
   */
  private static List<String> freeHiddenNames = Arrays.asList("DateAxisRangeComponent", "DateAxisPickerComponent", "L7PlotMarker", "BaseWaterfallchart", "CustomImageMap", "RatioIndicatorPieChart", "BaseClosureTreeTable", "ParamQueryListTree", "QueriedSearchInput", "ParamQueryListTreeSelector", "BaseURLComponent");

  /**
   * Resolved once, when the class loads, from the solution path of the running platform.
   */
  public static final String EXTEND_COMPONENTS_PATH=PentahoSystem.getApplicationContext().getSolutionPath("system/datafor/ui/extend_components");

  @GET
  @Produces({ "*/*" })
  @Path("/content/fetch")
  public String content(@QueryParam("path") @DefaultValue("") String path, @QueryParam("type") @DefaultValue("file") String type, @Context HttpServletResponse res) throws JSONException{
    JSONObject result = new JSONObject();
		// The default empty path splits into one empty entry, which resolves to the base folder
		// itself.
		String[] paths = path.split(",");
    JSONArray data = new JSONArray();
    result.put("success",true);
    result.put("data",data);
    for(String p:paths){
      File f=new File(EXTEND_COMPONENTS_PATH+ "/"+p);
      // Any missing or outside path sets success false with code 404 for the whole reply, but
      // entries for the other paths are still added to data.
      if(f.exists() && isInsideBase(EXTEND_COMPONENTS_PATH, f)){
        if(type.equals("dirs")){
          for(File dir:Objects.requireNonNullElse(f.listFiles(), new File[0])){
            // The hidden names apply only when p is empty, that is, to the top-level listing.
            if(dir.isDirectory() && !("".equals(p) && DataforVersionResource.isFree() && freeHiddenNames.contains(dir.getName()))){
              JSONObject po=new JSONObject();
              po.put("path",p);
              po.put("name",dir.getName());
              data.put(po);
              JSONArray children=new JSONArray();
              po.put("files",children);
              // Each subfolder entry lists its direct children by name, tagged file or dir,
              // without going deeper.
              for(File child:dir.listFiles()){
                if(child.isFile()){
                  JSONObject co=new JSONObject();
                  co.put("name",child.getName());
                  co.put("type","file");
                  children.put(co) ;
                }else{
                  JSONObject co=new JSONObject();
                  co.put("name",child.getName());
                  co.put("type","dir");
                  children.put(co);
                }
              }
            }
          }
        }else if(type.equals("files")){
          for(File file:Objects.requireNonNullElse(f.listFiles(), new File[0])){
            if(file.isFile()){
              JSONObject po=new JSONObject();
              po.put("path",p);
              po.put("name",file.getName());
              data.put(po);
            }
          }
        }else{
          // Any type other than dirs or files reads f as UTF-8 text. A read failure is reported
          // for that path with success false and does not change the top-level success.
          JSONObject file=new JSONObject();
          file.put("path",p);
          try{
          String content = FileUtils.readFileToString(f,"utf-8");
          file.put("data",content);
          file.put("success",true);
          data.put(file);
          }catch(IOException e){
            file.put("success",false);
            file.put("msg","can not read file："+p);
            data.put(file);
          }
        }
      }else{
        result.put("success", false);
        result.put("code", 404);
        result.put("msg", "not found");
      }
    }
    allowBrowserCache(res);
    return result.toString();
  }

  // keeps requested paths inside the given plugin directory
  static boolean isInsideBase(String baseDir, File f) {
    try {
      // Canonical paths resolve .. and symbolic links, and checking for the trailing separator
      // stops a sibling such as extend_components2 from passing; e.g. p = ../x resolves outside
      // the base and gives false. An IOException also gives false.
      String base = new File(baseDir + "/").getCanonicalPath();
      String target = f.getCanonicalPath();
      return target.equals(base) || target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Sets Cache-Control only when settings/cache is the string true and settings/max-age is present
   * and not 0; e.g. a max-age of 3600 gives max-age=3600. Nothing is set when res is null.
   */
  protected void allowBrowserCache(HttpServletResponse res) {
		IPluginManager pluginManager = PentahoSystem.get(IPluginManager.class);
		boolean cache = "true".equals(pluginManager.getPluginSetting("datafor", "settings/cache", "false"));
		if(cache){
      String maxAge = (String) pluginManager.getPluginSetting("datafor", "settings/max-age", null);
      if(maxAge!=null && !"0".equals(maxAge) && res!=null){
        res.setHeader("Cache-Control", "max-age="+maxAge);
      }
    }
  }
  


}
