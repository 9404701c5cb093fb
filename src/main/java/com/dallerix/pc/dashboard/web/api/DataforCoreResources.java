/*
 * Adds to the inherited core resources an endpoint that reports JVM system properties and host
 * details to administrators.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.sanyet.lamb.util.NetworkUtil;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/datafor/api/core")
public class DataforCoreResources extends com.dallerix.modeler.DataforCoreResources {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/server/getSysprops")
	public String getSysprops() throws JSONException {
		JSONObject json = new JSONObject();
		// Non-administrators get an empty object "{}".
		if (SessionUtils.canAdminister()) {
			Properties p = System.getProperties();
			for (String pname : p.stringPropertyNames()) {
				json.put(pname, p.getProperty(pname));
			}
			// These keys are written after the system properties, so they overwrite any property
			// of the same name.
			json.put("dftTimeZone", TimeZone.getDefault().getID());
			json.put("Charset.defaultCharset", Charset.defaultCharset().name());
			json.put("macs", Arrays.asList(NetworkUtil.getMacAddresses()));
			json.put("cpu", NetworkUtil.getCPUModelName());
			// A host lookup failure prints the stack trace and omits hostname and hostaddress;
			// everything else is still returned.
			try {
				InetAddress ip = InetAddress.getLocalHost();
				json.put("hostname", ip.getHostName());
				json.put("hostaddress", ip.getHostAddress());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
}
