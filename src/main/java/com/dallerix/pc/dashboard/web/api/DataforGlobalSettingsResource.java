/*
 * Exposes the inherited global settings resource under this API's global-settings path.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.GlobalSettingsResource;

import javax.ws.rs.Path;

@Path("/datafor/api/global-settings")
public class DataforGlobalSettingsResource extends GlobalSettingsResource {

}
