/*
 * Serves license REST endpoints under /datafor/api/license and keeps a lazily built singleton
 * holding a trial window. getInstance takes the window start from the repository creation time of
 * the license directory, and creates that directory when the lookup fails; checkValidStatus
 * compares the current time with the window. The admin-only endpoints report verifier results,
 * store an uploaded body as the license file, return an encoded server fingerprint, and report
 * user and file counts that fetchSystemInfo gathers under system rights. Callers who are not
 * administrators get success false with a message.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionServiceImpl;
import com.dallerix.modeler.datasource.wizard.service.impl.MultitableDatasourceService;
import com.sanyet.lamb.LicenseVerifier;
import com.sanyet.lamb.util.NetworkUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.database.model.IDatabaseConnection;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileTreeDto;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.saiku.plugin.util.EncodeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datafor/api/license")
public class DataforLicenseResources {
  private static Logger logger = LoggerFactory.getLogger(DataforLicenseResources.class);
  private static String licenseDir = "/etc/DATAFOR_LICENSE";
  /**
   * Repository path of the stored license; update writes it and fetchContent reads it, both
   * through FileService.
   */
  private static String licenseFile=licenseDir + "/datafor.lic";
  /**
   * Epoch milliseconds bounding the trial window. With the no-argument constructor both stay 0 and
   * expireDate stays null, so checkValidStatus returns 1 for any current time.
   */
  private long startTime, endTime;
  private Date expireDate;

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public Date getExpireDate() {
    return expireDate;
  }

  /**
   * Shared window built by getInstance; it stays null until a call made in a logged-in session
   * creates it.
   */
  private static DataforLicenseResources instance;

  public DataforLicenseResources() {
  }

  /**
   * expireDate mirrors endTime as a Date, so callers get the same instant in either form.
   */
  public DataforLicenseResources(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.expireDate = new Date(endTime);
  }

  /**
   * Returns startTime plus 7776000000 ms in either mode, so the window length is fixed; e.g. a
   * start of 1000 gives an end of 7776001000.
   */
  private static long calcEndTime(long startTime) {
    if (SessionUtils.isProduct()) {
      return startTime + 7776000000L;
    } else {
      return startTime + 7776000000L;
    }
  }

  /**
   * Builds the instance once, and only for a logged-in session; until then it returns null. When
   * reading the license directory's creation date throws, for example because the directory is
   * absent, the window starts now and the directory is created as the system user so that later
   * lookups can read its creation date. Errors from that creation are ignored.
   */
  public static DataforLicenseResources getInstance() {
    if (instance == null && SessionUtils.isLogged()) {
      FileService fileService = FileService.instance();
      long startTime=-1L,endTime=-1L;
      try {
        startTime = fileService.getRepositoryFileByPath(licenseDir).getCreatedDate().getTime();
        endTime = calcEndTime(startTime);
        instance = new DataforLicenseResources(startTime, endTime);
      } catch (Exception e) {
        startTime= new Date().getTime();
        endTime = calcEndTime(startTime);
        instance = new DataforLicenseResources(startTime, endTime);
        try {
          SecurityHelper.getInstance().runAsSystem(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
              FileService fileService = FileService.instance();
              initLisence(fileService);
              return null;
            }
          });
        } catch (Exception e2) {
        }
      }
    }
    return instance;
  }
  public static void initLisence(FileService fileService) {
    fileService.createDir(licenseDir, true);
  }

  /**
   * With a window from 1000 to 2000, a current time of 1500 gives 0 and 2500 gives 1; the bounds
   * themselves count as inside.
   */
  public int checkValidStatus(){
    //早于startTime => -1，晚于endTime => 1，其它 => 0
    long now=new Date().getTime();
    if(now<getStartTime()){
      return -1;
    }else if(now>getEndTime()){
      return 1;
    }
    return 0;
  }

  @GET
  @Produces({ "application/json" })
  @Path("/query")
  public String query() throws JSONException{
    JSONObject result = new JSONObject();

    // The whole reply comes from queryLicenseInfo with MAC addresses included, and success is
    // added on top of it.
    if (SessionUtils.canAdminister()) {
        result = queryLicenseInfo(true);
      result.put("success", true);
    }else{
      result.put("success", false);
      result.put("code", 401);
      result.put("msg", "only administrator can do this");
    }

    return result.toString();
  }

  public JSONObject queryLicenseInfo(boolean needMacs) throws JSONException{
    JSONObject result = new JSONObject();

    // The free edition skips verification and reports valid with render F; none of the verifier
    // fields are added.
    if(DataforVersionResource.isFree()){
      result.put("valid", true);
      result.putOpt("render", "F");
    }else{
    LicenseVerifier licenseVerifier = new LicenseVerifier();
    try {
      // verifyLicense throws when the license is not accepted. The exception message becomes msg
      // and valid becomes false, yet the fields below are still read from the same verifier.
      licenseVerifier.verifyLicense();
      if(needMacs && licenseVerifier.getMacArr()!=null){
        result.put("macs", Arrays.asList(licenseVerifier.getMacArr()));
      }
      result.put("valid", true);
      }catch (Exception e) {
        result.put("valid", false);
        result.put("msg", e.getMessage());
      }
    //getHasLicense
    result.put("hasLicense", licenseVerifier.getHasLicense());
    //getExpireDate
    Date expire = licenseVerifier.getExpireDate();
    // expire is left out when the verifier has no date, and putOpt below likewise skips any count
    // that is null.
    if (expire != null) {
      result.put("expire", expire.getTime());
    }
    //getLicenseType
    result.put("licenseType", licenseVerifier.getLicenseType());
    //getFileLeft
    result.putOpt("fileLeft", licenseVerifier.getFileLeft());
    //getUserLeft
    result.putOpt("userLeft", licenseVerifier.getUserLeft());
    //getReaderLeft
    result.putOpt("readerLeft", licenseVerifier.getReaderLeft());
    //getAdminLeft
    result.putOpt("adminLeft", licenseVerifier.getAdminLeft());
    //getCreatorLeft
    result.putOpt("creatorLeft", licenseVerifier.getCreatorLeft());
    }

    return result;
  }

  /**
   * Returns the license file text from the repository, or null when the file is missing or cannot
   * be read; IOUtils.toString(InputStream) decodes with the platform default charset.
   */
  public String fetchContent() {
    FileService fileService = FileService.instance();
    InputStream file = fileService.fetchInputStream(licenseFile);

    if(file == null){
        return null;
    }
    try{ 
      String licenseContent = IOUtils.toString(file);
      return licenseContent;
    }catch(Exception e){
     return null;
    }
  }

  @POST
  @Produces({ "application/json" })
  @Path("/update")
  public String update(String req) throws JSONException{
    JSONObject result = new JSONObject();
    // A missing or empty body is rejected before the admin check, so any caller gets this message.
    if(req == null || req.isEmpty()){
      result.put("success", false);
      result.put("msg", "req cannot be empty");
    } else if (SessionUtils.canAdminister()) {
      try{
        FileService fileService = FileService.instance();
      // Writes the raw request body as the license file. Success only means the save did not
      // throw, because the content is not verified here.
      fileService.saveFile(licenseFile,null,null,true,IOUtils.toInputStream(req));
      result.put("success", true);
      }catch(Exception e){
      result.put("success", false);
      result.put("msg", e.getMessage());
      }
    } else {
      result.put("success", false);
      result.put("msg", "only administrator can do this");
    }
    return result.toString();
  }


  /**
   * Builds a server fingerprint for an administrator from the current time (cts), CPU model,
   * license directory creation time (fts), host name (h), comma-joined MAC addresses (ms) and OS
   * version, and returns it base64-encoded by EncodeUtil under data. fts and h are skipped with a
   * printed stack trace when they fail, while having no MAC addresses stops the request with code
   * 400. A successful reply carries only data, with no success key.
   */
  @POST
  @Produces({ "application/json" })
  @Path("/seed")
  public String seed() throws JSONException{
    JSONObject result = new JSONObject();

    if (SessionUtils.canAdminister()) {
      JSONObject data = new JSONObject();
      data.put("cts", new Date().getTime());
      data.put("cpu", NetworkUtil.getCPUModelName());
      try {
        FileService fileService = FileService.instance();
        long ts=fileService.getRepositoryFileByPath(licenseDir).getCreatedDate().getTime();
        data.put("fts",ts);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        InetAddress ia=InetAddress.getLocalHost();    
        String name=ia.getHostName();
        data.put("h", name);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
      String[] macs = NetworkUtil.getMacAddresses();
      if(macs==null || macs.length==0){
        throw new RuntimeException("cannot get server info");
      }
      data.put("ms", join(macs,","));
      data.put("os", System.getProperty("os.version"));
      result.put("data",EncodeUtil.encryptBase64(data.toString()));
      }catch(Exception e){
        result.put("success", false);
        result.put("code", 400);
        result.put("msg", e.getMessage());
        return result.toString();
      }
    } else {
      result.put("success", false);
      result.put("code", 401);
      result.put("msg", "only administrator can do this");

    }

    return result.toString();
  }


  @GET
  @Produces({ "application/json" })
  @Path("/querySysInfo")
  public String querySystemInfo() throws JSONException{
    JSONObject result = new JSONObject();

    if (SessionUtils.canAdminister()) {
      try{
      result = fetchSystemInfo(true,true);
      result.put("success", true);
      }catch(Exception e){
        // On failure the result is still the empty object created above, because it is only
        // replaced when fetchSystemInfo returns; code 5000 and the message are added to it.
        result.put("success", false);
        result.put("code", 5000);
        result.put("msg", e.getMessage());
      }
    } else {
      result.put("success", false);
      result.put("code", 401);
      result.put("msg", "only administrator can do this");
    }

    return result.toString();
  }
  /**
   * Puts the separator between items only; e.g. {"a","b","c"} with "," gives "a,b,c", a single
   * item gives that item alone, and an empty array gives an empty string.
   */
  public static String join(String [] arr, String split){
  StringBuilder result=new StringBuilder();
  int index=0;
  for(String item:arr){
    if(index++!=0){
      result.append(split);
    }
    result.append(item);
  }
  return result.toString();
  }

  /**
   * Fills info inside a callable that SessionUtils.runAsSystem runs, so the lookups use system
   * rights rather than the caller's. The user flag adds user counts and the file flag adds the
   * count of matched files.
   */
  public JSONObject fetchSystemInfo(boolean user,boolean file) throws Exception{
    final JSONObject info=new JSONObject();
    Callable callable=new Callable(){
      @Override
      public Object call() throws Exception {
        if(user){
          if(SessionUtils.isProduct()){
            // Puts each granted_authorities row into SYS_Reader, SYS_Creator, Administrator or
            // userOther and counts the rows in each group, so userSize counts authority grants
            // rather than distinct users; e.g. groups of 3, 2, 1 and 4 give a userSize of 10.
            String sql="select case when (authority = 'SYS_Reader' or authority = 'SYS_Creator' or authority = 'Administrator')then authority else 'userOther' end as authority,count(1) as sl from granted_authorities GROUP BY case when (authority ='SYS_Reader' or authority = 'SYS_Creator' or authority = 'Administrator') then authority else 'userOther' end";
            ConnectionServiceImpl connectionService=new ConnectionServiceImpl();
            IDatabaseConnection connection = connectionService.getConnectionByName("datafor_modeler_auth");
            MultitableDatasourceService multitableDatasourceService=new MultitableDatasourceService();
            List<Object[]> sqlRows = multitableDatasourceService.getSqlRows(sql,connection, -1);
            int all=0;
            for(Object[] row: sqlRows){
              String key=row[0].toString();
              Integer size=Integer.parseInt(row[1].toString());
              all+=size;
              info.put(key,size);
            }
            info.put("userSize",all);
          }else{
            // Outside product mode, userSize is the number of users the user role service returns,
            // and no per-role counts are added.
            UserRoleDaoService service=new UserRoleDaoService();
            int all=service.getUsers().getUsers().size();
            info.put("userSize",all);
          }
        }
        if(file){
          FileService service=new FileService();
          // Breadth-first walk of the repository tree from the root, filtered by *.datafor|FILES;
          // each folder queues its children and each non-folder node adds one to fileSize.
          RepositoryFileTreeDto tree = service.doGetTree("/",null,"*.datafor|FILES",true,false,false);
          List<RepositoryFileTreeDto> handle=new ArrayList<>();
          int size=0;
          handle.add(tree);
          while(handle.size()>0){
            RepositoryFileTreeDto nowH = handle.remove(0);
            if(nowH.getFile().isFolder()){
              List<RepositoryFileTreeDto> children = nowH.getChildren();
              handle.addAll(children);
            }else{
              size++;
            }
          }
          info.put("fileSize",size);
        }
        return null;
      }
    };
    SessionUtils.runAsSystem(callable);
    return info;
  }

}
