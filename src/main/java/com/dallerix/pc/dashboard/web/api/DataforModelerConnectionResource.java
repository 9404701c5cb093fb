/*
 * Exposes the inherited ConnectionService endpoints under /datafor/api/modeler/connection without
 * changing them.
 */
package com.dallerix.pc.dashboard.web.api;

import com.dallerix.modeler.datasource.wizard.service.impl.ConnectionService;

import javax.ws.rs.Path;

@Path("/datafor/api/modeler/connection")
public class DataforModelerConnectionResource  extends ConnectionService{
}
