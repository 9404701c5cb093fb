// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.plugin.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Audit records, one JSON line each, in system/logs/audit.log of the solution.
 */
public class PentahoAuditHelper {

	public Map<String, Object> startAudit(String action, String path) {
		IPentahoSession session = PentahoSessionHolder.getSession();
		Map<String, Object> record = new HashMap<>();
		record.put("processId", action);
		record.put("operate", path);
		record.put("start", System.currentTimeMillis());
		record.put("id", session == null ? null : session.getId());
		record.put("uuid", UUID.randomUUID());
		record.put("username", session == null ? null : session.getName());
		return record;
	}

	public void endAudit(Map<String, Object> record) {
		JSONObject line = new JSONObject(record).put("end", System.currentTimeMillis());
		File log = new File(PentahoSystem.getApplicationContext().getSolutionPath("system/logs/audit.log"));
		synchronized (PentahoAuditHelper.class) {
			try {
				FileUtils.writeStringToFile(log, line + "\n", StandardCharsets.UTF_8, true);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
