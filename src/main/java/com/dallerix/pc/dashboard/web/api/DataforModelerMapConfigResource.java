/*
 * Exposes the inherited MapConfigResource endpoints under /datafor/api/modeler/map unchanged.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.MapConfigResource;

import javax.ws.rs.Path;

@Path("/datafor/api/modeler/map")
public class DataforModelerMapConfigResource extends MapConfigResource{

}
