/*
 * Reports the local version, the newest remotely published one and a status comparing them, all
 * held in static fields. The local info is read once at class load. A timer checks the remote
 * sources one second later and then daily. The info endpoint returns what the last check left, or
 * checks first when refresh is true.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.pc.a.DataforRuntimeException;
import com.dallerix.pc.dashboard.service.DataforServiceUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import mondrian.util.ParserUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datafor/api/version")
public class DataforVersionResource {
	
	private static final Logger LOG = LoggerFactory.getLogger(DataforVersionResource.class);
	private static List<String> VERSION_URLS = Arrays.asList(
			"https://updates.example/visualizer/version.xml",
			"https://mirror.example/visualizer/version.xml?viasf=1");
	private static JSONObject localInfo = new JSONObject();
	/**
	 * This is replaced whole by each successful remote check and stays empty until one succeeds.
	 */
	private static JSONObject newestInfo = new JSONObject();
	private static int status = 1;// 0: equal -1: newest is older 1: newest is newer
	private static Timer timer = new Timer();
	private static final String versionFilePath = PentahoSystem.getApplicationContext().getSolutionPath("system/datafor/version.xml");
	
	public static String getVER() 
	{
		return "F";
	}
	
	public static boolean isFree()
	{		
		return true;
	}

	static {
		File file = new File(versionFilePath);
		if (file.exists()) {
			try {
				// A missing or unreadable file leaves localInfo empty, so its version later reads
				// as NaN.
				localInfo = parse(FileUtils.readFileToString(file, "utf-8"));
			} catch (Exception ignored) {
			}
		}
		// delay 1000ms, interval one day
		timer.schedule(new VersionCheckTask(), 1000, 24 * 3600 * 1000);
	}

	public DataforVersionResource() {

	}

	@GET
	@Produces({ "application/json" })
	@Path("/info")
	public String fetchVersion(@DefaultValue("false") @QueryParam("refresh") Boolean refresh) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("current", localInfo);
		// A refresh runs the remote check synchronously, so the reply waits on the network
		// fetches.
		if (Boolean.TRUE.equals(refresh)) {
			checkRemote();
		}
		
		try {
			result.put("success", true);
			result.put("newest", newestInfo);
			result.put("status", status);
		} catch (Exception e) {
			result.put("success", false);
			result.put("msg", "cannot fetch version info");
			e.printStackTrace();
			return result.toString();
		}
		return result.toString();
	}

	private static void compareVersions() {
		// optDouble parses the version strings stored by parse, and a missing or non-numeric
		// version gives NaN, which fails both tests and yields -1. For example, 2.1 against 2.0
		// gives 1, while equal versions go on to the build ids.
		Double versionNew = newestInfo.optDouble("version");
		Double versionOld = localInfo.optDouble("version");
		// newer > 0
		Double newer = versionNew - versionOld;
		if (newer > 0) {
			status = 1;
		} else if (versionNew.doubleValue() == versionOld.doubleValue()) {
			String buildIdNew = newestInfo.optString("buildId");
			String buildIdOld = localInfo.optString("buildId");
			// Build ids compare as strings, so "9" counts as newer than "10"; an equal or older
			// remote build gives 0.
			if (buildIdNew.compareTo(buildIdOld) <= 0) {
				status = 0;
			} else {
				status = 1;
			}
		} else {
			status = -1;
		}
	}

	/**
	 * Reads branch, version and buildId from the "version" entry of the ParserUtil.toJson result
	 * and stores all three as strings. Null or empty text gives an empty object.
	 */
	public static JSONObject parse(String str) throws Exception {
		JSONObject info = new JSONObject();
		if (str == null || "".equals(str)) {
			return info;
		}

		JSONObject objects = ParserUtil.toJson(str);
		JSONObject rawinfo = objects.optJSONObject("version");
		try {
			info.put("branch", rawinfo.optString("-branch"));
			info.put("version", rawinfo.optString(ParserUtil.KEY_TEXT));
			info.put("buildId", rawinfo.optString("-buildId"));
		} catch (JSONException ignored) {
		}
		return info;
	}

	public static final class VersionCheckTask extends TimerTask {

		public VersionCheckTask() {

		}

		@Override
		public void run() {
			checkRemote();
		}
	}

	// The first source that answers stops the others by throwing; the comparison runs afterwards.
	private static void checkRemote() {
		try {
		// If every source fails, nothing is thrown, so newestInfo and status keep their previous
		// values. A source whose text fails to parse is logged like an unreachable one.
		VERSION_URLS.parallelStream().forEach(s->{
			try {
				String str = DataforServiceUtils.fetchUrl(s);
				newestInfo = parse(str);
				throw new DataforRuntimeException();
			}catch (DataforRuntimeException e) {
				throw e;
			}
			catch (Exception ignored) {
				LOG.info("cannot attach to " + s);
			}
		});
		}
		catch (DataforRuntimeException ignored) {
			compareVersions();
		}
	}

	public static JSONObject getNewestVersionInfo() {
		return newestInfo;
	}

	public static JSONObject getLocalVersionInfo() {
		return localInfo;
	}

	public static int getStatus() {
		return status;
	}

}
