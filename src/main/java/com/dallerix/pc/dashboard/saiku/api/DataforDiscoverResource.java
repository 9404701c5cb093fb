/*
 * Serves cube metadata as JSON for the connection, catalog, schema and cube named in the URL,
 * adding the parameters declared in the schema's repository file. The cube is resolved through the
 * inherited OLAP discover service and converted together with the datasource info for the schema.
 * The schema file is then read from the repository, its unique parameters are extracted and
 * resolved through a ParameterResource query, and the results are appended to the metadata's
 * parameter list. A failure while adding parameters is only logged and the metadata is still
 * returned; any other failure yields a CubeMetadata carrying just the error message.
 */
package com.dallerix.pc.dashboard.saiku.api;

import com.dallerix.modeler.ParameterResource;
import com.dallerix.modeler.datasource.wizard.service.impl.DatasourceResource;
import com.dallerix.pc.dashboard.service.DataforFileService;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import mondrian.util.ParserUtil;
import mondrian.web.DtoUtil;
import mondrian.web.dto.CubeMetadata;
import mondrian.web.dto.Parameter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.olap4j.metadata.Cube;
import org.pentaho.platform.api.repository2.unified.data.simple.SimpleRepositoryFileData;
import org.pentaho.platform.web.http.api.resources.utils.FileUtils;
import org.saiku.olap.dto.SaikuCube;
import org.saiku.web.rest.resources.OlapDiscoverResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/datafor/api/cube/discover")
public class DataforDiscoverResource extends OlapDiscoverResource {

	protected ParameterResource parameterResource = new ParameterResource();

	private static final Logger logger = LoggerFactory.getLogger(DataforDiscoverResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{connection}/{catalog}/{schema}/{cube}/metadata")
	public CubeMetadata getMetadata(@PathParam("connection") String connectionName,
			@PathParam("catalog") String catalogName, 
			@PathParam("schema") String schemaName,
			@PathParam("cube") String cubeName) {
		// The literal segment "null" stands for no schema, so it is treated as an empty name.
		if ("null".equals(schemaName)) {
			schemaName = "";
		}
		try {
			// The cube name fills all three name fields of the SaikuCube.
			SaikuCube cube = new SaikuCube(connectionName, cubeName, cubeName, cubeName, catalogName, schemaName);
			Cube nativeCube = getOlapDiscoverService().getNativeCube(cube);
			String info = DatasourceResource.getAnalysisDatasourceInfoStr(schemaName);
			CubeMetadata metadata = DtoUtil.toMetadata(nativeCube, info);
			// add the parameters declared in the schema file
			try {
				String schemaPath = FileUtils.idToPath("/etc/mondrian/" + schemaName + "/schema.xml");
				// Rejects any path that normalization would change: schema "../x" gives
				// "/etc/mondrian/../x/schema.xml", which normalizes to "/etc/x/schema.xml", so it
				// throws; the inner catch logs it and the metadata goes out without parameters.
				if (!schemaPath.equals(FilenameUtils.normalize(schemaPath, true))) {
					throw new IllegalArgumentException("invalid schema name: " + schemaName);
				}
				DataforFileService fileService = new DataforFileService();
				String text;
				// try-with-resources closes the repository stream even when reading fails.
				try (InputStream in = ((SimpleRepositoryFileData) fileService.getRepository().getDataForRead(fileService.getRepository()
					.getFile(schemaPath).getId(), SimpleRepositoryFileData.class)).getInputStream()) {
					text = IOUtils.toString(in);
				}
				Set<String> parameters = ParserUtil.getUniqueParametersNormalAndPrepare(text);
				// A null or empty parameter set skips the query, leaving the parameter list as
				// DtoUtil built it.
				if(parameters!=null && parameters.size()>0) {
					JSONArray arr = parameterResource.innerQuery(parameters, null).optJSONArray("data");
					List<Parameter> params = Parameter.transList(arr);
					metadata.getParameters().addAll(params);
				}
			}catch (Exception ep) {
				logger.error("get parameters failed", ep);
			}
			return metadata;

		} catch (Exception e) {
			logger.error(this.getClass().getName(), e);
			// Errors return a normal response body, with the message in the last field, rather
			// than an HTTP error.
			return new CubeMetadata(null, null, null, null, null, e.getMessage());
		}
	}

}
