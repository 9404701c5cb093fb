/*
 * REST resource under /datafor/api that renders the plugin's HTML pages (new, edit, open,
 * integrate and shared views) and serves JSON endpoints for map configs, share links, saving
 * repository files, extension components and per-user settings. A page request goes from an
 * endpoint into getResponse or createPage. getInitMessages builds a session, license and i18n
 * environment, the target file is loaded through DataforFileService, and getHomePage
 * Base64-encodes the environment into an HTML template taken from the plugin directory. Share
 * links live as one JSON object keyed by shareid in the "share" user setting; loadShareList,
 * saveShare and deleteShares each read, change and rewrite that whole object. Page opens start
 * audit entries through PentahoAuditHelper.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.GlobalSettingsResource;
import com.dallerix.modeler.auth.FileExceedException;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.metadata.service.DelegatingUserSettingsService;
import com.dallerix.pc.dashboard.saiku.api.DataforDiscoverResource;
import com.dallerix.pc.dashboard.service.DataforFileService;
import com.dallerix.pc.dashboard.service.DataforServiceUtils;
import com.sanyet.lamb.LicenseVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import mondrian.util.JacksonUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.PlatformPluginRegistrationException;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.api.repository2.unified.RepositoryFileAcl;
import org.pentaho.platform.api.repository2.unified.UnifiedRepositoryException;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.web.http.api.resources.utils.EscapeUtils;
import org.saiku.plugin.util.EncodeUtil;
import org.saiku.plugin.util.PentahoAuditHelper;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Each instance reads metadata.json once in its constructor and creates its own audit helper,
 * settings resource and service utilities.
 */
@Path("/datafor/api")
public class DataforServiceResources{

	/**
	 * 默认支持的语言包
	 */
	public static Locale DFT_LANGUAGE=Locale.ENGLISH;
	private static final Log LOG = LogFactory.getLog(DataforServiceResources.class);
	/**
	 * Resolved once at class initialization; template and i18n paths are built by plain string
	 * concatenation onto this value, e.g. PLUGIN_DIR + "ui/index.html", so no separator is added
	 * between them.
	 */
	public static final String PLUGIN_DIR=PentahoSystem.getApplicationContext().getSolutionPath("system/datafor/");
	public static final String MAP_REPOPATH = "/etc/DATAFOR_MAP";
	/**
	 * Single repository file holding the map configuration JSON; getMapResource reads it and
	 * /map/config/set rewrites it whole.
	 */
	public static final String MAPJSON_REPOPATH = DataforServiceResources.MAP_REPOPATH + "/map.js";
	public static final String INITREPO_FILEPATH=PentahoSystem.getApplicationContext().getSolutionPath("system/datafor/initrepo");
	/**
	 * Page renders start an audit here; a successful render passes the started audit map to the
	 * page under "audit" instead of ending it, and endAudit is called in this class only on the
	 * early-return paths.
	 */
	private final PentahoAuditHelper auditHelper = new PentahoAuditHelper();
	
	/**
	 * Read in getResponse for the "appKey" setting that supplies dftAppKey.
	 */
	private GlobalSettingsResource globalSettings=new GlobalSettingsResource();
	protected DataforServiceUtils serviceUtils = new DataforServiceUtils();
	
	/**
	 * Produces a JSON object with render, expireDate, valid and msg. The free edition is valid
	 * with render "F" and no expiry. Otherwise any exception from verifyLicense marks it invalid
	 * and keeps that exception's message.
	 */
	private static JSONObject buildLicenseInfo() {
		
		boolean lisenceValid;
		String render = null;
		Date expireDate = null;
		String errMsg = null;
		if (DataforVersionResource.isFree()) {
			//free version
			lisenceValid = true;
			render = "F";
		} else {
			LicenseVerifier lv;
			// License type and expiry are read before verification, so they are reported even when
			// verification fails.
			render = (lv = new LicenseVerifier()).getLicenseType();
			expireDate = lv.getExpireDate();
			try {
				lv.verifyLicense();
				lisenceValid = true;
			} catch (Exception e) {
				errMsg = e.getMessage();
				lisenceValid = false;
			}
		}
		
		JSONObject result = new JSONObject();
		try {
			// putOpt skips null values, so keys such as msg are absent when valid; getInitMessages
			// reads them back with optString and optBoolean defaults ("" and false).
			result.putOpt("render", render);
			result.putOpt("expireDate", expireDate);
			result.putOpt("valid", lisenceValid);
			result.putOpt("msg", errMsg);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 系统级的文件
	 */
	private JSONObject systemMetadata;
	
	/**
	 * A missing file, unreadable file or invalid JSON leaves systemMetadata as an empty object, so
	 * later "timeUpdated" lookups throw JSONException, which those callers catch.
	 */
	public DataforServiceResources(){

		String path=PLUGIN_DIR+"ui/data/metadata.json";
		File file=null;
		// Assigned before the read so that a failed read still leaves a non-null object.
		systemMetadata=new JSONObject();
		if((file=new File(path)).exists()){
			try {
				String content=FileUtils.readFileToString(file, "utf-8");
				systemMetadata=new JSONObject(content);
			} catch (Exception e) {
			}
		}
	}
	
	public void setDiscover(DataforDiscoverResource discover){
	}
	
	/**
	 * Picks the template from the two flags, e.g. debug=true and isMarkdown=false gives PLUGIN_DIR
	 * + "ui/debug.html", and returns null when that file does not exist. The request comes from
	 * Spring's RequestContextHolder, so this must run on a servlet request thread.
	 */
	protected String getHomePage(Boolean debug,JSONObject env,Boolean isMarkdown) throws IOException{
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		String webName=request.getContextPath();
		// CSS from the extension directory is inlined at the <!--__LINKSTYLE__--> marker.
		String linkStyles = getExtendStyle();
		String ENV = env.toString();
		String file=null;
		if(isMarkdown){
			file="md/";

		}else{
			file="ui/";
		}
		if(debug){
			file=PLUGIN_DIR+file+"debug.html";
		}else{			
			file=PLUGIN_DIR+file+"index.html";		
		}
		File f=null;
		if((f=new File(file)).exists()){
			String page=FileUtils.readFileToString(f,"utf-8");
			// The environment JSON is encoded from its UTF-8 bytes and embedded as a JavaScript
			// string assignment in place of __SCRIPT__.
			ENV = Base64.getEncoder().encodeToString(ENV.getBytes("utf-8"));
			StringBuffer sb = new StringBuffer(ENV);
			// Inserts the fixed three-character text at offset 68 of the Base64 string;
			// StringBuffer.insert requires the encoded text to be at least 68 characters long,
			// otherwise it throws StringIndexOutOfBoundsException.
			sb.insert(68,"abc");
			page=page.replace("__SCRIPT__","__ENV = '"+sb.toString()+"'");
			page=page.replace("<!--__LINKSTYLE__-->",linkStyles);
			page=page.replace("__WEBAPP_NAME__",webName);			

			// String.replace substitutes every occurrence. __LOCALE__ gets the session locale as a
			// BCP 47 tag, e.g. "zh-CN".
			page=page.replace("__LOAD_VARIABLE__",DataforFileService.getTimeStr());
			page=page.replace("__LOCALE__",SessionUtils.fetchLocale().toLanguageTag());
			return page;
		}else{
			return null;
		}
	}
	
	/**
	 * 输出可用的page+lang
	 * @param pageName
	 * @return
	 */
	protected String getPage(String pageName){
		// Reads PLUGIN_DIR/ui/<pageName> and fills the webapp, load-variable, locale and user
		// placeholders; returns null when the file does not exist.
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		String webName=request.getContextPath();

		String file=PLUGIN_DIR+"ui/"+pageName;
		File f=null;
		if((f=new File(file)).exists()){
			String page=null;
			// Exceptions are swallowed and page keeps whatever was done so far: null if the read
			// failed, partly substituted text if a later step (e.g. the session lookup) failed.
			try {
				page=FileUtils.readFileToString(f,"utf-8");
				page=page.replace("__WEBAPP_NAME__",webName);
				page=page.replace("__LOAD_VARIABLE__",DataforFileService.getTimeStr());
				page=page.replace("__LOCALE__",SessionUtils.fetchLocale().toLanguageTag());
				IPentahoSession session = PentahoSessionHolder.getSession();
				page=page.replace("__USER__",session.getName());
			} catch (Exception e) {
			}

			return page;
		}else{
			return null;
		}
	}
	
	/**
	 * Variant for info and error pages: it fills only __WEBAPP_NAME__ and ${msg}, with "not found"
	 * when info is null and "" when info has no msg.
	 */
	protected String getPage(String pageName,JSONObject info){
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		String webName=request.getContextPath();

		String file=PLUGIN_DIR+"ui/"+pageName;
		File f=null;
		String page=null;
		if((f=new File(file)).exists()){
			try {
				page=FileUtils.readFileToString(f,"utf-8");
				page=page.replace("__WEBAPP_NAME__",webName);							

				page=page.replace("${msg}",info==null?"not found":info.optString("msg"));
			} catch (Exception e) {
			}
			return page;
		}else{
			return null;
		}
	}
	
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/map/view")
	public String viewMapDatas(@QueryParam("path")String path){
		JSONObject result=new JSONObject();
		DataforFileService fileService=new DataforFileService();
		InputStream is=null;
		if((is=fileService.fetchInputStream(MAP_REPOPATH+"/"+path))==null){
			try {
				result.put("success",false);
				result.put("code",404);
			} catch (Exception e) {
			}
		}else{
			try {
				result.put("success",true);
				result.put("data",IOUtils.toString(is));
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}
	
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/map/save")
	public String setMapConfigs(@QueryParam("path")String path,String data){
		JSONObject result=new JSONObject();
		DataforFileService fileService=new DataforFileService();
		
		if(data==null) data="";
		try {
			fileService.saveFile(MAP_REPOPATH+"/"+path, null, null, true, IOUtils.toInputStream(data,"UTF-8"));
			result.put("success",true);
		} catch (Exception e) {
			try {
				result.put("success",false);
				// Appending "" turns a null exception message into the text "null".
				result.put("msg",e.getMessage()+"");
			} catch (Exception e2) {
			}
		}
		return result.toString();
	}
	
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/map/config/set")
	public String setMapConfigs(@FormParam("matches")String newMatchesStr) throws JSONException, IOException{

		JSONObject oldMatches=new JSONObject(this.getMapResource());
		JSONArray oldMatchesArray=null;

		// getJSONArray throws when configsArray is absent, so the length is known before the empty
		// check below.
		int oldMatchesLength=(oldMatchesArray=oldMatches.getJSONArray("configsArray")).length();

		JSONArray matchesArray=new JSONArray(newMatchesStr);
		JSONObject newMatch=null;
		JSONArray splits=null;
		// An empty configsArray returns "" without saving anything.
		if(oldMatchesArray==null || oldMatchesArray.length()==0) return "";
		for(int i=0;i<matchesArray.length();i++){
			newMatch=matchesArray.getJSONObject(i);
			// Each incoming entry needs string key, type, value and parent; getString throws on
			// any missing field, and the request fails before the save.
			String key=newMatch.getString("key");
			String type=newMatch.getString("type");
			String value=newMatch.getString("value");
			String parent=newMatch.getString("parent");
			// Splits the value on "/": "a/b/c" gives ["a","b","c"] and "a//b" gives ["a","","b"],
			// with trailing empty parts dropped by String.split.
			splits=new JSONArray(value.split("/"));
			// Only the first stored entry whose key, type and parent all match gets the new list;
			// incoming entries with no match are dropped.
			for(int ii=0;ii<oldMatchesLength;ii++){
				JSONObject oldMatch=oldMatchesArray.getJSONObject(ii);
				if(
						!oldMatch.getString("key").equals(key) || 
						!oldMatch.getString("type").equals(type) || 
						!oldMatch.getString("parent").equals(parent)
					)continue;
				
				// The stored entry is changed in place, so the later toString of oldMatches
				// carries the update.
				oldMatch.put("matches",splits);
				break;
			}
		}

		String str=oldMatches.toString();
		DataforFileService fileService=new DataforFileService();
		fileService.saveFile(MAPJSON_REPOPATH, null, null, true, IOUtils.toInputStream(str,"UTF-8"));
		return str;
	}
	
	/**
	 * Returns "" when the file is missing; the stream is closed in finally even if reading fails.
	 */
	protected String getMapResource() throws IOException{
		DataforFileService fileService=new DataforFileService();
		InputStream is=null;
		String result="";
		if((is=fileService.fetchInputStream(MAPJSON_REPOPATH))==null) return result;
		try { return IOUtils.toString(is); } finally { is.close(); }
	}
	
	/**
	 * Returns the instance's shared object itself, so callers only read from it.
	 */
	protected JSONObject getSystemMetadata() throws IOException{
		return systemMetadata;
	}
	
	/**
	 * 读取public repo下的场
	 * @param pageId
	 * @return
	 * @throws IOException 
	 * @throws JSONException 
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/getRepositoryDatafor/{pageId}")
	public String getDataforFile(@PathParam("pageId") String pageId) throws IOException, JSONException{
		// Returns the fileContent field of the file looked up by pageId, or "" when the service
		// returns null; getString throws if that field is absent.
		DataforFileService fileService = new DataforFileService();
		JSONObject resultObject = fileService.getFileJsonObject(pageId);
		if (resultObject == null) {
			return "";
		}
		return resultObject.getString("fileContent");
	}
	
	/**
	 * Returns a one-entry map whose key is the locale actually loaded. For target zh_CN and
	 * "ui/i18n/" it tries zh_CN.json, then zh.json (key Locale("zh")), then the DFT_LANGUAGE file
	 * (key Locale.ENGLISH). If even that file is missing, readFileToString throws IOException.
	 */
	protected Map<Locale,String> getLocaleResources(Locale target,String relativePath) throws IOException{
		Map<Locale,String> m=new HashMap<Locale,String>();
		Locale lang=target;
		File f=null;

		String path=PLUGIN_DIR+relativePath;

		// Locale.toString uses an underscore, so the first candidate for
		// Locale.forLanguageTag("zh-CN") is "zh_CN.json".
		if(!(f=new File(path+lang.toString()+".json")).exists()){
			if(!(f=new File(path+lang.getLanguage()+".json")).exists()){
				lang=DFT_LANGUAGE;
				f=new File(path+lang.toString()+".json");
			}else{
				lang=new Locale(lang.getLanguage());
			}
		}
		String str=FileUtils.readFileToString(f,"utf-8");
		// The key is the resolved locale, so callers read it back to learn which fallback was
		// used.
		m.put(lang,str);
		return m;
	}

	/**
	 * Renders "Lisence invalid.html" with the verification message from env, which is "" when no
	 * message was recorded.
	 */
	private String licenseErrorPage(Map<String, Object> env) {
		String message = (String) env.get("msg");
		JSONObject info = new JSONObject();
		try {
			info.put("msg", message);
		} catch (Exception e) {
		}
		return getPage("Lisence invalid.html", info);
	}

	/**
	 * Only a Boolean TRUE counts; a missing or non-Boolean value is treated as invalid.
	 */
	private static boolean isLicenseValid(Map<String, Object> env) {

		if (Boolean.TRUE.equals(env.get("valid")))
			return true;
		return false;
	}
	
	/**
	 * Shared renderer for edit, integrate, read and share views. state becomes the page mode, and
	 * oRolesStr is "write" from the editors, "edit" from open and integrate, and the share's auth
	 * value for shared links. An invalid license returns the error page before any audit starts.
	 */
	protected String getResponse(Boolean debug,String repositoryPath,String state,String langct,Boolean isMarkdown,String oRolesStr) throws RepositoryException, PlatformPluginRegistrationException{
		String responsePage=null;
		Map<String, Object> env=this.getInitMessages(langct);
		
		if (!isLicenseValid(env)) {
			return licenseErrorPage(env);
		}
		Date expireDateInfo = (Date) env.get("expireDate");
		JSONObject envJson=new JSONObject(env);
		JSONObject rest=null;
		
		String path="";
		
		JSONObject metaData=null;
		try {
			metaData = this.getSystemMetadata();
		} catch (IOException e) {
		}
		
		Map<String, Object> startAudit = new HashMap<>();
		try{
			// Expiry goes to the page in whole seconds, e.g. getTime() 86400000 becomes 86400;
			// with no expiry it is "".
			if (expireDateInfo != null) {
				envJson.put("expire", expireDateInfo.getTime()/1000);
			} else {
				envJson.put("expire", "");
			}
		}catch(JSONException ex){}
		
		JSONObject auditJson = null;
		try{
			DataforFileService fileService = new DataforFileService();
			rest = fileService.getFileJsonObject(repositoryPath);
			// If the lookup returns null, this line throws NullPointerException, which the
			// Throwable catch absorbs, so rest stays null and path stays "". If startAudit throws
			// instead, rest is set but the page renders without audit data.
			path += rest.get("path");
			startAudit = this.auditHelper.startAudit("Datafor " +state, path);
			auditJson = new JSONObject(startAudit);
		}catch(Throwable t){
			//文件不存在或读取失败时，audit信息不写入页面
		}
		
		// A missing file is still audited, with a fixed message as its path, and the audit is
		// closed at once before returning the invalid-page template.
		if(rest == null){
			path += "Current page not exsited!";
			startAudit = this.auditHelper.startAudit("Datafor " +state, path);
			this.auditHelper.endAudit(startAudit);
			
			return this.getPage("InvalidPage.html");
		}
		
		try{
			envJson.put("mode", state);
			envJson.put("fileContent", rest.get("fileContent"));
			envJson.put("path", rest.get("path"));
			envJson.put("title", rest.get("title"));
			envJson.put("acl", rest.get("acl"));
			envJson.put("pageId", rest.get("pageId"));
			try {
				// The appKey setting is parsed as a JSON array and its first element becomes
				// dftAppKey ("" when empty); a missing setting or non-array text just leaves
				// dftAppKey out.
				String appKey = globalSettings.getUserSetting("appKey");
				JSONArray appList = new JSONArray(appKey);
				if(appList != null) {
					appKey = appList.optString(0);
					envJson.put("dftAppKey", appKey);
				}
			} catch (Exception e) {
			}
			
			if(auditJson != null)envJson.put("audit", auditJson.toString());
			
			if(metaData != null)envJson.put("version", metaData.get("timeUpdated"));
		}catch(JSONException ex){}
		
		
		//检查文件acl中的编辑权限
		String hasRole = "";
		try{
			JSONObject aclObj = null;
			// The acl value under "1" is compared as the text "true"; a missing acl makes get
			// throw, and the catch treats that as no edit right.
			if((aclObj = (JSONObject)rest.get("acl")) != null){
				hasRole = (String)aclObj.get("1");
				//只读访问时去掉编辑权限
				if("true".equals(hasRole) && "read".equals(oRolesStr)) {
					// Read-only downgrade: with "1" = "true" and oRolesStr "read", the page
					// receives "1" = "false". hasRole keeps "true", so the edit-state check below
					// does not reject the request.
					aclObj.put("1", "false");
					envJson.put("acl", aclObj);
					
				}
			}else{
				hasRole = "false";
			}
		}catch(JSONException ex){
			hasRole = "false";
		}
		
		// Denial applies only to the "edit" state; read and integrate states render even when
		// hasRole is "false".
		if("edit".equals(state) && "false".equals(hasRole)){
								
			this.auditHelper.endAudit(startAudit);
			return this.getPage("Access denied.html");
		}
		
		try{
			// null results both from a template read error here and from a missing template inside
			// getHomePage.
			responsePage=this.getHomePage(debug,envJson,isMarkdown);
		}catch(IOException e){
			responsePage=null;
		}
		return responsePage;
	}

	/**
	 * Builds the page environment from the current Pentaho session and servlet request: user,
	 * roles, context path, session id, version data, plugins, license fields, locale tags and the
	 * i18n dictionary.
	 */
	public Map<String, Object> getInitMessages(String queryLocale) throws RepositoryException, PlatformPluginRegistrationException {
		Map<String, Object> env = new HashMap<String, Object>();
		IPentahoSession session = PentahoSessionHolder.getSession();
		String name = session.getName();
		String id = session.getId();
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		String webName=request.getContextPath();

		env.put("username",name);
		env.put("roles", SessionUtils.getPlatformRolesListFromSession());
		env.put("appname", webName);
		env.put("id", id);
		env.put("ver", DataforVersionResource.getVER());
		env.put("versionCheck", DataforVersionResource.getStatus());
		env.put("plugins", SessionUtils.fetchPlugins());

		JSONObject licenseInfo = buildLicenseInfo();
		env.put("render", licenseInfo.optString("render"));
		env.put("valid", licenseInfo.optBoolean("valid"));
		env.put("msg", licenseInfo.optString("msg"));
		try {
			env.put("expireDate", licenseInfo.get("expireDate"));
		} catch (Exception e) {
		}
		
		Locale headerLocale = SessionUtils.fetchLocale();
		
		Locale locale_want;
		// "zh_CN" is parsed by LocaleUtils.toLocale, while "zh-CN" or "en" go through
		// Locale.forLanguageTag; an empty value uses the locale from SessionUtils.
		if(StringUtils.isEmpty(queryLocale)){
			locale_want = headerLocale;
		}else{
			if(queryLocale.contains("_")){
				locale_want = LocaleUtils.toLocale(queryLocale);
			}else{
				locale_want = Locale.forLanguageTag(queryLocale);
			}
		}
		// locale_want is what was asked for, locale is the session locale and locale_i18n is what
		// was loaded, e.g. asking for fr-FR with no French files gives locale_i18n "en".
		env.put("locale_want",locale_want.toLanguageTag());
		
		env.put("locale", headerLocale.toLanguageTag());
		
		try{
			Locale locale_i18n=locale_want;
			Map<Locale,String> m=getLocaleResources(locale_want,"ui/i18n/");
			Iterator<Locale> i = m.keySet().iterator();
			if(i.hasNext())locale_i18n = i.next();
			env.put("locale_i18n", locale_i18n.toLanguageTag());
			
			JSONObject i18n = new JSONObject(m.get(locale_i18n));
			env.put("i18n", i18n);
		}catch(IOException ex){
			// Any failure while loading or parsing the dictionary stores a null i18n value instead
			// of failing the page.
			env.put("i18n", null);
		}catch(Exception ex){
			env.put("i18n", null);
		}
		

		return env;

	}
	/**
	 * 新建页
	 * @return
	 * @throws PlatformPluginRegistrationException 
	 * @throws RepositoryException 
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/createDo")
	public String createNewFile(@Context HttpServletRequest _request ,@Context HttpServletResponse _response) throws RepositoryException, PlatformPluginRegistrationException{
		// Both create endpoints go through createPage; only the template folder differs (ui or
		// md).
		return createPage(_request,false);
	}
	
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/createMd")
	public String createNewMd(@Context HttpServletRequest _request ,@Context HttpServletResponse _response) throws RepositoryException, PlatformPluginRegistrationException{
		return createPage(_request,true);
	}
	
	/**
	 * Renders an empty editor page. Unlike getResponse, the audit starts before the license check
	 * and no file or acl check is made. __debug turns on only for exactly "true".
	 */
	private String createPage(@Context HttpServletRequest _request ,boolean isMarkdown) throws RepositoryException, PlatformPluginRegistrationException{
		Boolean debug=false;
		String _debug=_request.getParameter("__debug");
		String locale = _request.getParameter("locale");
		Map<String, Object> env=this.getInitMessages(locale);
		
		Map<String, Object> startAudit = this.auditHelper.startAudit("Datafor new", "Create file");
		JSONObject auditJson = new JSONObject(startAudit);
		
		if (!isLicenseValid(env)) {
			this.auditHelper.endAudit(startAudit);
			return licenseErrorPage(env);
		}
		if(_debug!=null && _debug.equals("true")){
			debug=true;
		}
		String result=null;
		
		JSONObject envJson=new JSONObject(env);
		
		JSONObject metaData=null;
		try {
			metaData = this.getSystemMetadata();
		} catch (IOException e) {
		}
		
		try {
			envJson.put("mode","edit");
			// These are the four-letter text "null", not JSON null, which the page receives as
			// strings.
			envJson.put("fileContent","null");
			envJson.put("path", "null");
			envJson.put("acl", "null");
			envJson.put("pageId", "null");
			
			Date expireDateInfo = (Date) env.get("expireDate");
			if (expireDateInfo != null) {
				envJson.put("expire", expireDateInfo.getTime()/1000);
			} else {
				envJson.put("expire", "");
			}
			envJson.put("audit", auditJson.toString());
			
			if(metaData != null)envJson.put("version", metaData.get("timeUpdated"));
			
			// An IOException or JSONException leaves result null, so the endpoint returns no page.
			result=this.getHomePage(debug,envJson,isMarkdown);
		} catch (IOException | JSONException e) {	
		}
		return result;
	}
	
	/**
	 * 编辑页
	 * @param repositoryPath
	 * @param locale
	 * @param debug
	 * @return
	 * @throws PlatformPluginRegistrationException 
	 * @throws RepositoryException 
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/edit/{pageId}")
	public String editFile(@PathParam("pageId") String repositoryPath,@QueryParam("locale") String locale,@QueryParam("__debug") @DefaultValue("false") Boolean debug) throws RepositoryException, PlatformPluginRegistrationException{
		// The editors pass "write" as the role text, so the read-only downgrade in getResponse
		// does not apply, but the acl edit check still does.
		return renderEditor(debug,locale,repositoryPath,false);
	}
	
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/md/edit/{pageId}")
	public String editMd(@PathParam("pageId") String repositoryPath,@QueryParam("locale") String locale,@QueryParam("__debug") @DefaultValue("false") Boolean debug) throws RepositoryException, PlatformPluginRegistrationException{
		return renderEditor(debug,locale,repositoryPath,true);
	}
	
	private String renderEditor(Boolean debug,String locale,String repositoryPath,Boolean isMarkdown) throws RepositoryException, PlatformPluginRegistrationException{
		return getResponse(debug,repositoryPath,"edit",locale,isMarkdown,"write");
	}
	
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/integrate/{pageId}")
	public String openExternalFile(@PathParam("pageId") String repositoryPath,@QueryParam("locale") String locale,@QueryParam("__debug") @DefaultValue("false") Boolean debug) throws RepositoryException, PlatformPluginRegistrationException{
		return renderIntegrate(debug,repositoryPath,locale);
	}

	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/md/integrate/{pageId}")
	public String openExternalMd(@PathParam("pageId") String repositoryPath,@QueryParam("locale") String locale,@QueryParam("__debug") @DefaultValue("false") Boolean debug) throws RepositoryException, PlatformPluginRegistrationException{
		// Both integrate endpoints pass isMarkdown false to getResponse, so /md/integrate renders
		// the ui template.
		return renderIntegrate(debug,repositoryPath,locale);
	}
	
	private String renderIntegrate(Boolean debug,String repositoryPath,String locale) throws RepositoryException, PlatformPluginRegistrationException{
		return getResponse(debug,repositoryPath,"integrate",locale,false,"edit");
	}
	/**
	 * 读取页
	 * @param repositoryPath
	 * @param locale
	 * @return
	 * @throws PlatformPluginRegistrationException 
	 * @throws RepositoryException 
	 */
	
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/open/{pageId}")
	public String openFile(@PathParam("pageId") String repositoryPath,@QueryParam("locale") String locale,@QueryParam("__debug") @DefaultValue("false") Boolean debug) throws RepositoryException, PlatformPluginRegistrationException{
		// "edit" as the role text means no acl downgrade, and the "read" state skips the
		// edit-permission denial.
		return this.getResponse(debug,repositoryPath,"read",locale,false,"edit");
	}

	/**
	 * 按语言读取插件目录下的资源内容
	 * @param repositoryPath
	 * @param locale
	 * @return
	 */
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/locale/content")
	public String fetchLocaleContent(
			@QueryParam("path")String repositoryPath,
			@QueryParam("locale") String locale
			){

		// Resolves the path under system/datafor/, requires it to exist and to pass
		// DataforPluginResource.isInsideBase against PLUGIN_DIR, then applies the same locale
		// fallback with the path as file prefix, e.g. "ui/i18n/" loads ui/i18n/zh_CN.json. Returns
		// "" on any failure.
		String i18n = "";
		String path = PentahoSystem.getApplicationContext().getSolutionPath("system/datafor/"+repositoryPath);
		File f=null;
		if((f=new File(path)).exists() && DataforPluginResource.isInsideBase(PLUGIN_DIR, f)){
			
			Locale locale_want;
			if(StringUtils.isEmpty(locale)){
				locale_want = SessionUtils.fetchLocale();
			}else{
				if(locale.contains("_")){
					locale_want = LocaleUtils.toLocale(locale);
				}else{
					locale_want = Locale.forLanguageTag(locale);
				}
			}
			
			try{
				Locale locale_i18n=locale_want;
				Map<Locale,String> m=getLocaleResources(locale_want,repositoryPath);
				Iterator<Locale> i = m.keySet().iterator();
				if(i.hasNext())locale_i18n = i.next();
				
				i18n = m.get(locale_i18n);
			}catch(Exception ex){				
			}
		}
		
		return i18n;
	}
	
	/**
	 * Returns the stored share record for the id, or null when no such key exists.
	 */
	public JSONObject analysisShareid(String shareid){
		return this.loadShareList().optJSONObject(shareid);
	}
	
	
	/**
	 * Rejects an empty pathId, a mode other than read, edit or integrate, an auth other than read
	 * or edit, and an enable other than y or n (all case-insensitive) with code "401". An empty
	 * startTime defaults to the creation time in epoch milliseconds.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/share/add")
	public String doAddSharePath(
			@FormParam("pathId")String pathId,
			@FormParam("auth") @DefaultValue("read") String auth,
			@FormParam("mode") @DefaultValue("read")String mode,
			@FormParam("startTime") String startTime,
			@FormParam("endTime") String endTime,
			@FormParam("enable") @DefaultValue("y") String enable
			) throws JSONException{
		JSONObject result=new JSONObject();

		if(StringUtils.isEmpty(pathId)){
			result.put("success", false);
			result.put("code", "401");
			result.put("msg", "Invalid Parameter");
			return result.toString();
		}

		if(!"read".equalsIgnoreCase(mode) && !"edit".equalsIgnoreCase(mode) && !"integrate".equalsIgnoreCase(mode)){
			result.put("success", false);
			result.put("code", "401");
			result.put("msg", "Invalid Parameter");
			return result.toString();
		}
		if(!"read".equalsIgnoreCase(auth) && !"edit".equalsIgnoreCase(auth)){
			result.put("success", false);
			result.put("code", "401");
			result.put("msg", "Invalid Parameter");
			return result.toString();
		}
		
		if(!"y".equalsIgnoreCase(enable) && !"n".equalsIgnoreCase(enable)){
			result.put("success",false);
			result.put("code","401");
			result.put("msg","Invalid Parameter:enable only y or n");
			return result.toString();
		}
		
		Date d = new Date();
		String createTime =  d.getTime()+"";
		if(StringUtils.isEmpty(startTime)){
			startTime = createTime;
		}
		
		String session_name = PentahoSessionHolder.getSession().getName();
		result.put("creator_name",session_name);
		result.put("auth", auth);
		result.put("mode", mode);
		result.put("startTime", startTime);
		result.put("createTime", createTime);
		result.put("pathId", pathId);

		if(StringUtils.isNotEmpty(endTime)){
			result.put("endTime", endTime);
		}
		
		result.put("enable", enable);
		
		// The id is generated from the record as built so far, before the shareid and success keys
		// are added.
		String shareid = EncodeUtil.generateShareid(result);
		result.put("shareid", shareid);
		
		try {
			// saveShare serializes the record during the call, so the success key added next is
			// not stored. Its returned object is not used, and with an existing id the stored
			// fields not present here are merged in.
			this.saveShare(result,false);
			result.put("success", true);
		} catch (Exception e) {
			result.put("success", false);
			result.put("code", "500");
			result.put("msg", e.getMessage());
		}
		
		return result.toString();
	}
	
	/**
	 * shareid may be a comma-separated list; ids not present are ignored, and success is reported
	 * even when nothing was removed.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/share/delete")
	public String deleteSharePath(@FormParam("shareid")String shareid) throws Exception{
		JSONObject result=new JSONObject();

		if(shareid==null || "".equals(shareid)){
			result.put("success",false);
			result.put("code","401");
			result.put("msg","Invalid Parameter:shareid cannot be null");
			return result.toString();
		}
		
		try {
			this.deleteShares(shareid);
			result.put("success", true);
		} catch (Exception e) {
			result.put("success", false);
			result.put("code", "500");
			result.put("msg", e.getMessage());
		}
		return result.toString();
	}
	
	
	
	/**
	 * Only non-null parameters are put, so omitted fields keep their stored values through the
	 * merge in saveShare. An unknown shareid returns {success:false, msg:"shareid not found"}
	 * without writing.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/share/edit")
	public String editSharePath(@FormParam("shareid")String shareid,
			@FormParam("auth") String auth,
			@FormParam("mode") String mode,
			@FormParam("startTime") String startTime,
			@FormParam("endTime") String endTime,
			@FormParam("enable") String enable
			) throws Exception{
		JSONObject result=new JSONObject();

		if(shareid==null || "".equals(shareid)){
			result.put("success",false);
			result.put("code","401");
			result.put("msg","Invalid Parameter:shareid cannot be null");
			return result.toString();
		}
		
		JSONObject shareInfo = new JSONObject();

		if(auth != null)shareInfo.put("auth", auth);
		if(mode != null)shareInfo.put("mode", mode);
		if(startTime!=null)shareInfo.put("startTime", startTime);
		if(endTime != null)shareInfo.put("endTime", endTime);

		if(enable != null)shareInfo.put("enable", enable);
		shareInfo.put("shareid", shareid);
	
		
		try {
			result= this.saveShare(shareInfo,true);
		} catch (Exception e) {
			result.put("success", false);
			result.put("msg", e.getMessage());
			result.put("code", "500");
			return result.toString();
		}
		return result.toString();
	}
	
	
	/**
	 * Filters by exact, case-sensitive match on pathId and enable when given. The "exist" flag is
	 * computed fresh for each share and only returned, not saved.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/share/list")
	public String viewShareList(@QueryParam("pathId")String pathId,
			@QueryParam("enable")String enable
			) throws Exception{
		JSONObject result=new JSONObject();
		JSONArray list=new JSONArray();

		JSONObject data = null;
		try{			
			data = this.loadShareList();
		}catch(Exception ex){
			result.put("success", false);
			result.put("code", "500");
			result.put("msg", ex.getMessage());
			return result.toString();
		}
		Iterator<String> key = data.keys();
		String shareKey = null;
		boolean filterByPath = !StringUtils.isEmpty(pathId); 
		boolean filterByEnable = !StringUtils.isEmpty(enable); 
		while(key.hasNext()){
			shareKey = key.next();
			JSONObject share = data.optJSONObject(shareKey);
			
			String sharePathId = share.optString("pathId");
			if(filterByPath && !pathId.equals(sharePathId))continue;
			
			String shareEnable = share.optString("enable");
			// Stored enable values keep the case they were added with, so a share saved with "Y"
			// does not match the filter "y".
			if(filterByEnable && !shareEnable.equals(enable))continue;
			DataforFileService fileService=new DataforFileService();
			//检查pathId
			if(!fileService.fileExists(sharePathId)){
				share.put("exist",false);
			}else{
				share.put("exist", true);
			}
			

			list.put(share);
		}
		result.put("success", true);
		result.put("code", "200");
		
		result.put("msg", "success");
		result.put("data", list);
		
		return result.toString();
	}
	
	/**
	 * 共享文件，此步检查shareid的有效性
	 * @param shareid
	 * @param locale
	 * @param debug
	 * @return
	 * @throws Exception
	 */


	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/share/open")
	public String openShareFile(@QueryParam("shareid")final String shareid,@QueryParam("locale") final String locale,@QueryParam("__debug") @DefaultValue("false") final Boolean debug) throws Exception{
		// The creator name is decoded from the shareid and kept in the session under
		// "EXCUTOR_NAME_" + shareid. Any exception in this method yields the access-denied page.
		try{
			String creator_name = EncodeUtil.analysisUserFormShareid(shareid);
			IPentahoSession session = PentahoSessionHolder.getSession();
			session.setAttribute("EXCUTOR_NAME_"+shareid, creator_name);
			String currentUsername = PentahoSessionHolder.getSession().getName();
			LOG.info("creator_name:"+creator_name+",currentUser:"+currentUsername);

			Callable<String> call=new Callable<String>(){
				private String renderShare() throws Exception{
					// Checks run in order: unknown id, disabled, before startTime, after endTime;
					// each returns infoPage.html with its message. Otherwise the stored mode and
					// auth are passed to getResponse.
					JSONObject piece = analysisShareid(shareid);
					if(piece == null){		
						JSONObject result = new JSONObject();
						result.put("msg", "shareid not found");
						return getPage("infoPage.html",result);
					}else{
						//标记该shareid正在被访问
						System.setProperty("SHAREID_"+shareid, "1");

						String pathId = piece.optString("pathId");
						String auth = piece.optString("auth");
						String mode = piece.optString("mode");
						
						String startTime = piece.optString("startTime");
						String endTime = piece.optString("endTime");
						String enable = piece.optString("enable");
						if("n".equalsIgnoreCase(enable)){
							JSONObject result = new JSONObject();
							result.put("msg", "shareid is not effective");
							return getPage("infoPage.html",result);
						}
						
						
						Long now = new Date().getTime();
						if(StringUtils.isNotEmpty(startTime)){
							try{
								// Times are epoch milliseconds; e.g. start "1000", end "2000" and
								// now 1500 passes both checks. A value that fails to parse skips
								// its check instead of rejecting the share.
								if(now.compareTo(Long.parseLong(startTime))<0){
									JSONObject result = new JSONObject();
									result.put("msg", "shareid is not yet effective");
									return getPage("infoPage.html",result);
								}
							}catch(Exception ex){
								//do nothing
							}
						}
						
						if(StringUtils.isNotEmpty(endTime)){
							try{
								if(now.compareTo(Long.parseLong(endTime))>0){
									JSONObject result = new JSONObject();
									result.put("msg", "shareid is overtime");
									return getPage("infoPage.html",result);
								}
							}catch(Exception ex){
								//do nothing
							}
						}
						
						
						return getResponse(debug,pathId,mode,locale,false,auth);
					}
				}

				public String call() throws Exception {
					return renderShare();
				}
			};
			
			String page=null;
			// When the viewer is the creator, rendering runs directly; otherwise
			// SecurityHelper.runAsUser runs the lookup and rendering as the creator.
			if(currentUsername.equals(creator_name)){
				page=call.call();
			}else{
				page=SecurityHelper.getInstance().runAsUser(creator_name, call);
			}
			return page;
		}catch(Exception ex){
			return this.getPage("Access denied.html");
		}
	}
	
	/**
	 * Reads the "share" setting (default null) as one JSON object keyed by shareid. A null value
	 * gives an empty object, and malformed JSON is logged and also gives an empty object.
	 */
	private JSONObject loadShareList(){
		IUserSettingService settingService=DelegatingUserSettingsService.getInstance();
		JSONObject shareall = new JSONObject();
		try {
			IUserSetting shareSetting = settingService.getUserSetting("share", null);
			String v = shareSetting.getSettingValue();

			LOG.info("shareAll["+PentahoSessionHolder.getSession().getName()+"]:"+v);
			if(v != null)shareall = new JSONObject(v);
		} catch (JSONException e) {
			e.printStackTrace();
			LOG.warn(e.getMessage());
		}
		return shareall;
	}
	
	/**
	 * Read, change and rewrite of the whole share list. For an existing id, each stored key
	 * missing from targetShare is copied in, so the new values win: stored {auth:read, enable:y}
	 * plus {enable:n} is saved as {enable:n, auth:read}. An update for an unknown id returns
	 * success false and writes nothing.
	 */
	private JSONObject saveShare(JSONObject targetShare,boolean isUpdate){
		IUserSettingService settingService=DelegatingUserSettingsService.getInstance();
		

		JSONObject oldShareList = this.loadShareList();
		JSONObject result=new JSONObject();
		try {
			LOG.info("before save:"+oldShareList);
			JSONObject oldShare;
			String shareId = targetShare.optString("shareid");
			
			if((oldShare=oldShareList.optJSONObject(shareId)) != null){
				Iterator<String> keys = oldShare.keys();
				while(keys.hasNext()){
					String key = keys.next();
					if(targetShare.has(key))continue;
					targetShare.put(key,oldShare.get(key));
				}
			}else{
				if(isUpdate){
					result.put("success", false);
					result.put("msg", "shareid not found");
					return result;
				}
			}
			
			// targetShare itself is stored, so the merged keys added above also appear in the
			// caller's object.
			oldShareList.put(shareId, targetShare);
			
			
			String v=EscapeUtils.escapeJsonOrRaw(oldShareList.toString());
			
			LOG.info("after save:"+v);
			settingService.setUserSetting("share", v);
			
			result.put("success", true);
			
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Splits on commas without trimming: "a, b" removes "a" and " b". Removing an absent key has
	 * no effect, and the list is rewritten either way.
	 */
	private void deleteShares(String shareids) {
		IUserSettingService settingService = DelegatingUserSettingsService.getInstance();
		
		JSONObject oldShareList = this.loadShareList();

		LOG.info("before delete:" + oldShareList);
		for (String shareid : shareids.split(",")) {
			oldShareList.remove(shareid);
		}

		String v = EscapeUtils.escapeJsonOrRaw(oldShareList.toString());

		LOG.info("after delete:" + v);
		settingService.setUserSetting("share", v);
	}
	/**
	 * 保存文档
	 * @param pathId
	 * @param content
	 * @param title
	 * @param description
	 * @param aclStr
	 * @param schemas
	 * @return
	 * @throws JSONException
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/save")
	public String saveFile(@FormParam("file") String pathId,
			@FormParam("content") String content,
			@FormParam("title") String title,
			@FormParam("description") String description,
			@FormParam("acl") String aclStr,
			@FormParam("schemas") String schemas
			) throws JSONException{
		// Title and description default to the base name of the path, e.g.
		// "/public/x/report.datafor" gives "report". An acl that fails to parse or convert returns
		// code 410 and nothing is saved.
		JSONObject result=new JSONObject();
		try {
			DataforFileService fileService=new DataforFileService();
			if (title == null) {
				title = FilenameUtils.getBaseName(pathId);
			}
			if (description == null) {
				description = FilenameUtils.getBaseName(pathId);
			}
			
			//解析传入的acl
			RepositoryFileAcl acl = null;
			if (StringUtils.isNotEmpty(aclStr)) {
				try {
					RepositoryFileAclDto aclDto = (RepositoryFileAclDto) JacksonUtil.readValue(aclStr, RepositoryFileAclDto.class);
					fileService.prepareAcl(aclDto);
					acl = fileService.unmarshal(aclDto);
				} catch (Exception e) {
					try {
						result.put("success",false);
						result.put("code",410);
						result.put("msg","invalid acl");
					} catch (JSONException e1) {
					}
					return result.toString();
				}
			}
			
			// A null content makes the stream creation throw, which is reported as code 500.
			RepositoryFile rf = fileService.saveFile(pathId,title,description,false,IOUtils.toInputStream(content,"UTF-8"), acl);
			
			// schemas are written as file metadata after the save, replacing any earlier "schemas"
			// value. If this step fails, the file stays saved while the response reports an error.
			if (schemas != null) {
				Map<String,Serializable> metadata = fileService.getRepository().getFileMetadata(rf.getId());
				metadata.put("schemas", schemas);
				fileService.getRepository().setFileMetadata(rf.getId(), metadata);
			}
			
			result.put("success",true);
			result.put("code",200);
			result.put("id", rf.getId().toString());
			
			return result.toString();
		} catch (UnifiedRepositoryException e) {
			// A repository exception caused by AccessDeniedException reports 403 with no message;
			// other repository errors report 500 with the message, and FileExceedException reports
			// 402.
			if (e.getCause() instanceof AccessDeniedException) {
				result.put("success",false);
				result.put("code",Response.Status.FORBIDDEN.getStatusCode());
			} else {
				result.put("success",false);
				result.put("code",Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
				result.put("msg", e.getMessage());
			}
		} catch(FileExceedException e) {
			result.put("success",false);
			result.put("code",Response.Status.PAYMENT_REQUIRED.getStatusCode());
			result.put("msg", e.getMessage());
		} catch (Exception e) {
			result.put("success",false);
			result.put("code",Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());

			result.put("msg", e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * Renders dataio.html in mode "test_data_io", with the environment encoded the same way as
	 * getHomePage. The IOException catch covers the UTF-8 byte conversion, since getPage handles
	 * its own read errors.
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/test")
	public String openExample(@Context HttpServletRequest _request ,@Context HttpServletResponse _response) throws RepositoryException, PlatformPluginRegistrationException{
		String locale = _request.getParameter("locale");
		Map<String, Object> env=this.getInitMessages(locale);
		JSONObject envJson=new JSONObject(env);
		if (!isLicenseValid(env)) {
			return licenseErrorPage(env);
		}
		try {
			envJson.put("mode","test_data_io");
		} catch (JSONException e1) {
		}
		String result=null;
		try {
			result = this.getPage("dataio.html");
			
			String ENV = envJson.toString();
			ENV = Base64.getEncoder().encodeToString(ENV.getBytes("utf-8"));
			StringBuffer sb = new StringBuffer(ENV);
			sb.insert(68,"abc");
			result=result.replace("__SCRIPT__","__ENV = '"+sb.toString()+"'");
			
		} catch (IOException e) {
			result=null;
		}
		
		return result;
	}

	/**
	 * Concatenates every .css file directly inside the extension css folder, in File.listFiles
	 * order, which is unspecified. An unreadable file adds nothing, and a name with no dot is
	 * compared whole, so a file named exactly "css" is included.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	@Path("/getExtendStyles")
	public String getExtendStyle(){
		StringBuilder styles = new StringBuilder();
		String path = DataforPluginResource.EXTEND_COMPONENTS_PATH+"/css";
		File f=null;
		if((f=new File(path)).exists() && f.isDirectory()){
			for(File fNode:f.listFiles()){
				String name = fNode.getName();
				if(fNode.isDirectory())continue;
				
				String ext = name.substring(name.lastIndexOf(".")+1);
				if(!ext.equals("css"))continue;
				
				String content = "";
				try {
					content = FileUtils.readFileToString(fNode, "utf-8");
				} catch (IOException e) {
				}
				styles.append(content);
			}
		}
		return styles.toString();
	}
	
	/**
	 * Maps each .js file directly inside the extension folder to its source, keyed by the name
	 * without the last extension, e.g. "chart.min.js" gives "chart.min". Names without a dot and
	 * unreadable files are skipped.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/getExtendComponents")
	public String getExtendJS(@QueryParam("mode")@DefaultValue("read") String mode) throws RepositoryException{
		
		String path = DataforPluginResource.EXTEND_COMPONENTS_PATH;
		
		JSONObject result = new JSONObject();
		
		File f=null;
		if((f=new File(path)).exists() && f.isDirectory()){
			for(File fNode:f.listFiles()){
				String name = fNode.getName();
				if(fNode.isDirectory())continue;
				//没有扩展名的文件不是组件
				if(name.lastIndexOf(".")<0)continue;
				
				String ext = name.substring(name.lastIndexOf(".")+1);
				String _name = name.substring(0,name.lastIndexOf("."));
				if(!ext.equals("js"))continue;
				
				String content = null;
				try {
					content = FileUtils.readFileToString(fNode, "utf-8");
				} catch (IOException e) {
				}
				if(content == null)continue;
				try {
					result.put(_name, content);
				} catch (JSONException e) {
				}
			}
		}
		
		return result.toString();
	}
	
	/**
	 * 读取文件内容
	 * @param pathId
	 * @return
	 * @throws JSONException
	 */
	@GET
	@Path("/menu/content")
	@Produces({ MediaType.APPLICATION_JSON })
	public String doGetFileAsInline(@QueryParam("pathId") String pathId) throws JSONException{
		// On success the service's object is returned as is, without a success key added here.
		JSONObject object=new JSONObject();
		try {
			DataforFileService fileService=new DataforFileService();
			object = fileService.getFileByPath(pathId);
		}catch(Exception e){
			object.put("success", false);
			object.put("msg", e.getMessage());
		}
		return object.toString();
	}
	
	/**
	 * 跳转到文件内容中配置的URL
	 * @param pathId
	 * @param prefix
	 * @return
	 * @throws JSONException
	 * @throws URISyntaxException 
	 * @throws MalformedURLException 
	 */
	@GET
	@Path("/menu/url")
	@Produces(MediaType.WILDCARD)
	public Response doGetFileUrl(@QueryParam("pathId") String pathId,@QueryParam("prefix") String prefix) throws JSONException, MalformedURLException, URISyntaxException{
		// Reads the file's URL property and redirects with 303 See Other. A URL not starting with
		// "http" is prefixed with prefix when prefix itself starts with the server's full URL,
		// otherwise with the server URL, e.g. "/x" with a blank prefix becomes serverURL + "/x".
		JSONObject object=new JSONObject();
		
		DataforFileService fileService=new DataforFileService();
		try {
			object = fileService.getFileByPath(pathId);
			object.put("success", true);
		}catch(Exception e){
			object.put("success", false);
			object.put("msg", e.getMessage());
		}
		String fileContent=object.optString("fileContent");
		// On a failed read, fileContent is "", so unless parsing it yields a URL entry the
		// redirect goes to the server URL itself.
		object=DataforFileService.parseProps(fileContent);
		String url=object.optString("URL");
		if(!url.trim().startsWith("http")){
			if(StringUtils.isBlank(prefix) || !prefix.startsWith(PentahoSystem.getApplicationContext().getFullyQualifiedServerURL())){
				url=PentahoSystem.getApplicationContext().getFullyQualifiedServerURL()+url; 					
			}else{
				url=prefix+url;
			}
		}
		return Response.seeOther(new URL(url).toURI()).build();
	}
	/**
	 * /home/userName/.settings/item 读取用户的本库设置
	 * @param item
	 * @return
	 * @throws JSONException
	 */

	@GET
	@Path("/menu/settings")
	@Produces({ MediaType.APPLICATION_JSON })
	public String doGetSettings(@QueryParam("item")String item) throws JSONException{
		// Runs as the current user; every failure, not only a missing file, is reported as "file
		// not exists".
		IPentahoSession session = PentahoSessionHolder.getSession();
		String userName =session.getName();
		JSONObject object=new JSONObject();
		try {
			DataforFileService fileService=new DataforFileService();
			object = fileService.getFileByPath("/home/"+userName+"/.settings/"+item);
		}catch(Exception e){
			object.put("success", false);
			object.put("msg", "file not exists");
		}
		return object.toString();
	}
	/**
	 * /home/userName/.settings/item 保存用户级的本库设置
	 * @param item
	 * @param content
	 * @return
	 * @throws JSONException
	 */

	@PUT
	@Path("/menu/settings")
	@Produces({ MediaType.APPLICATION_JSON })
	public String doSaveSettings(@FormParam("item")String item,@FormParam("content")String content) throws JSONException{
		// Validates item, creates the settings folder and saves the file as the system user, so
		// the write does not depend on the caller's repository rights. The captured JSONObject is
		// filled inside the callable. An invalid item reaches the catch with message "Invalid
		// Parameter:item".
		IPentahoSession session = PentahoSessionHolder.getSession();
		String userName =session.getName();
		JSONObject object=new JSONObject();
		try {
			SecurityHelper.getInstance().runAsSystem(new Callable() {
				public Object call() throws Exception {
					String dir = "/home/"+userName+"/.settings";
					String target = resolveSettingsPath(dir, item);
					DataforFileService fileService=new DataforFileService();
					fileService.createDir(dir, true);
					RepositoryFile rf = fileService.saveFile(target, item, item, true, IOUtils.toInputStream(content,"UTF-8"));
					object.put("fileId", rf.getId());
					object.put("success", true);
					return null;
				}
			});
		}catch(Exception e){
			object.put("success", false);
			object.put("msg", e.getMessage());
		}
		return object.toString();
	}
	
	/**
	 * Normalizes with forward slashes and requires the result to stay under dir. "a.json" gives
	 * dir + "/a.json"; "../x" resolves outside dir and is rejected; too many ".." segments make
	 * normalize return null, which is rejected too.
	 */
	private static String resolveSettingsPath(String dir, String item) {
		String target = FilenameUtils.normalize(dir + "/" + item, true);
		if (target == null || !target.startsWith(dir + "/")) {
			throw new IllegalArgumentException("Invalid Parameter:item");
		}
		return target;
	}
	
	/**
	 * getPage already absorbs read errors and returns null for a missing file; the catch here
	 * turns other failures, such as having no request context, into "".
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	@Path("/ui/licenseUI.html")
	public String licensePage(){
		try{
			return getPage("licenseUI.html");
		}catch(Exception ex){
			return "";
		}
	}
	
}
