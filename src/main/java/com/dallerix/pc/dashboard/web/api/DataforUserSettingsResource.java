/*
 * Exposes the inherited user-settings endpoints under this plugin's path.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.UserSettingsResource;

import javax.ws.rs.Path;

@Path("/datafor/api/user-settings")
public class DataforUserSettingsResource extends UserSettingsResource {

    
}
