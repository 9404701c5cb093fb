/*
 * Exposes the inherited Saiku query resource under a per-username path.
 */
package com.dallerix.pc.dashboard.saiku.api;

import javax.ws.rs.Path;

import org.saiku.plugin.resources.PentahoQueryResource;

@Path("/datafor/api/{username}/query")
public class DataforQueryResource extends PentahoQueryResource {

}
