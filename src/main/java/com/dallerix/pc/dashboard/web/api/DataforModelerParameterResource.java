/*
 * Exposes the inherited ParameterResource endpoints under /datafor/api/modeler/parameter with no
 * changes.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.ParameterResource;

import javax.ws.rs.Path;

@Path("/datafor/api/modeler/parameter")
public class DataforModelerParameterResource extends ParameterResource {

}
