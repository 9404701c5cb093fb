/*
 * Turns a request for a repository file into an HTTP redirect to a page URL built from configured
 * settings. createContent picks the target: in mode "new" it is modePath alone, otherwise modePath
 * followed by the URL-safe Base64 of the file's repository path. A leading webapp placeholder is
 * then swapped for the request's context path, and redirect sends the result through the response
 * held by the "path" parameter provider. mode, modePath and the placeholder come from the setters
 * and must be set before createContent runs.
 */
package com.dallerix.pc.dashboard;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.services.solution.BaseContentGenerator;

public class DataforDashboardContentGenerator extends BaseContentGenerator {

	protected Log logger = LogFactory.getLog(this.getClass());

	private String webappVariableName = "$webappName";
	private String modePath = "";
	private String mode = "";

	@Override
	public Log getLogger() {
		return null;
	}

	public void createContent() throws Exception {
		String url = "";
		IParameterProvider pathParams = parameterProviders.get("path");
		// mode defaults to "", so any value other than "new", including unset, takes the file
		// branch.
		if (mode.equals("new")) {
			url = modePath;
		} else {
			RepositoryFile f = (RepositoryFile) pathParams.getParameter("file");
			String token = f.getPath().toString();

			// The padded URL-safe form, so "/a" becomes "L2E=";
			// DataforFileService.getFileJsonObject decodes page ids of this form.
			token = Base64.getUrlEncoder().encodeToString(token.getBytes("utf-8"));
			url = modePath.concat(token);
		}
		// replace swaps every occurrence, not only the leading one: with context path "/app",
		// "$webappName/x" becomes "/app/x".
		if (url.startsWith(webappVariableName)) {
			HttpServletRequest request = (HttpServletRequest) pathParams.getParameter("httprequest");
			url = url.replace(webappVariableName, request.getContextPath());
		}
		redirect(url);
	}

	/**
	 * Redirects response to specified path
	 * 
	 * @param path
	 *            Path to which response are redirect to
	 */
	protected void redirect(String path) {
		HttpServletResponse httpResponse = (HttpServletResponse) parameterProviders.get("path")
				.getParameter("httpresponse");
		// Without a response object nothing is sent; the error is only logged.
		if (httpResponse == null) {
			logger.error("response not found");
			return;
		}
		try {
			httpResponse.sendRedirect(path);
		} catch (IOException e) {
			logger.error("could not redirect", e);
		}
	}

	public String getModePath() {
		return modePath;
	}

	public void setModePath(String modePath) {
		this.modePath = modePath;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getWebappVariableName() {
		return webappVariableName;
	}

	public void setWebappVariableName(String webappVariableName) {
		this.webappVariableName = webappVariableName;
	}
}
