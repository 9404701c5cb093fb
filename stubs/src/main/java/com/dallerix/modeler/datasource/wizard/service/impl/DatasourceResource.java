// Stand-in for the modeler library, written from the plugin's calls; see the README.
package com.dallerix.modeler.datasource.wizard.service.impl;

import java.io.Serializable;

import org.pentaho.platform.api.repository2.unified.IUnifiedRepository;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class DatasourceResource {

	/**
	 * The "datasourceInfo" metadata of the catalog's folder /etc/mondrian/{catalog}, or null.
	 */
	public static String getAnalysisDatasourceInfoStr(String catalog) {
		IUnifiedRepository repository = PentahoSystem.get(IUnifiedRepository.class);
		String folder = "/etc/mondrian/" + catalog;
		Serializable info = repository.getFile(folder) == null ? null : repository.getFileMetadata(folder).get("datasourceInfo");
		return info == null ? null : info.toString();
	}
}
