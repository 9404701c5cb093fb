// Stand-in for the Saiku OLAP library, written from the plugin's calls; see the README.
package org.saiku.web.rest.resources;

import org.saiku.service.olap.OlapDiscoverService;

public class OlapDiscoverResource {

	private OlapDiscoverService olapDiscoverService;

	public void setOlapDiscoverService(OlapDiscoverService olapDiscoverService) {
		this.olapDiscoverService = olapDiscoverService;
	}

	public OlapDiscoverService getOlapDiscoverService() {
		return olapDiscoverService;
	}

	public void refreshConnections() {
		olapDiscoverService.refreshAllConnections();
	}
}
