/*
 * Handles the plugin's lifecycle callbacks: init and unLoaded only log, and loaded records the
 * load time. ready loads the Mondrian configuration and then schedules a one-time task three
 * seconds later, run as the system user. That task reloads mondrian.properties from the
 * repository. Outside product mode it also initializes the connection manager and imports the
 * local initial-repository files through loadRepositoryFiles.
 */
package com.dallerix.pc.plugin;

import com.dallerix.modeler.auth.FileService;
import com.dallerix.modeler.datasource.utils.SessionUtils;
import com.dallerix.pc.dashboard.service.DataforFileService;
import com.dallerix.pc.dashboard.web.api.DataforModelerOlapConfigResource;
import com.dallerix.pc.dashboard.web.api.DataforServiceResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import mondrian.olap.MondrianProperties;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.pentaho.platform.api.engine.IPlatformReadyListener;
import org.pentaho.platform.api.engine.IPluginLifecycleListener;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.engine.PluginLifecycleException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.saiku.datasources.connection.IConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle listener for the plugin.
 */
public class DataforLifeCycleListener implements IPlatformReadyListener, IPluginLifecycleListener {

	static final Logger LOG = LoggerFactory.getLogger( DataforLifeCycleListener.class );
	public static final String PLUGIN_NAME = "datafor";

	public void init() throws PluginLifecycleException {
		LOG.info( "DATAFOR Plugin init" );
	}

	public void loadMondrianFile()
	{
		DataforModelerOlapConfigResource.loadConfig();
	}

	public void loaded() throws PluginLifecycleException {
		Date cur = new Date();
		LOG.info( "DATAFOR Plugin load start" );
		// Stores the load time as a decimal string of epoch milliseconds.
		DataforFileService.setTimeStr(cur.getTime()+"");
		LOG.info( "DATAFOR Plugin loaded" );
		
	}
	/**
	 * Walks a local tree and imports each file into the repository folder that mirrors its
	 * relative path, skipping any whose extension-free path already exists. From the root call
	 * with parent "", a top-level "a.json" is checked as "/a" and imported into "".
	 * "public/b.json" is checked as "/public/b" and imported into "/public". Files with an empty
	 * base name are skipped.
	 */
	final void loadRepositoryFiles(File inFile,FileService fileService,String parent) 
	{ 
		if (inFile.exists()) { 
			if (inFile.isDirectory()) { 
				File[] files = inFile.listFiles(); 
				for (final File file : files) { 
					if(file.isDirectory())
					{
						loadRepositoryFiles(file,fileService,parent+"/"+file.getName());
					}
					else
						loadRepositoryFiles(file,fileService,parent);
				}
			} else 
			{ 
				String filename =FilenameUtils.getBaseName(inFile.getName());  
				String checkfile = parent+"/"+filename;
				if (!"".equals(filename)) { 
					try { 
						if(!fileService.fileExists(checkfile))
						{
							InputStream inputStream = new FileInputStream(inFile);
							JSONObject pieceResult = fileService.importFile(parent, inFile.getName(), inputStream, false, false, false, false, null, "UTF-8"); // import initialize data file
							// A failed import is logged, whatever sits at the checked path is
							// deleted, and the same file is tried again after 15 seconds. Retries
							// continue until one succeeds or an exception ends them in the catch
							// below.
							if(!pieceResult.optBoolean("success"))
							{
								LOG
								.error( pieceResult.toString() );
								try {
									fileService.doDeleteFileByPath(checkfile);
									LOG.info( "datafor init repo delete "+checkfile );
								}catch (Exception e) {
									LOG.warn( e.getMessage() );
								}
								// wait and retry the import
								Thread.sleep(15000);
								loadRepositoryFiles(inFile,fileService,parent);
								return;
							}
							LOG.info( "datafor init repo loaded "+checkfile );
						}
						else
							LOG.info( "datafor init repo already exist "+checkfile );
					} catch (Exception e) { 
						LOG.error( "datafor init repo load error "+checkfile, e );
					} 
				} 
			} 
		} 
	}
	public void ready() throws PluginLifecycleException {
		LOG.info( "DATAFOR Plugin ready" );
		
		loadMondrianFile(); 
		// In product mode the deferred task only reloads mondrian.properties; otherwise it also
		// sets up datasources and imports the initial files.
		if(SessionUtils.isProduct() ) {
			Timer timer = new Timer();  
			final TimerTask task = new TimerTask() {  
				@Override  
				public void run() {  
					try 
				 	{
						SecurityHelper.getInstance().runAsSystem(new Callable() {  
							private Void loadConfigFromRepo() {
								try
								{
									final FileService fileService = FileService.instance();
									// try-with-resources closes the stream. A null stream only
									// logs a warning and leaves the current Mondrian properties as
									// they are.
									try ( InputStream fileInfo = fileService.fetchInputStream( "/etc/mondrian.properties" ) )
									{
										if ( fileInfo == null ) {
											LOG.warn( "DATAFOR mondrian.properties not in repository" );
										} else {
											MondrianProperties.instance().load( fileInfo );
											LOG.info( "DATAFOR loaded mondrian.properties from repository" );
										}
									}catch (Exception e) {
										LOG.error( "DATAFOR Plugin mondrian.properties in repository loaded error" );
									}	
								}catch (Exception e) {
									LOG.error( e.getMessage() );
									return null;
								}
								return null;
							}
							@Override  
							public Object call() throws Exception {  
								return loadConfigFromRepo();  
							}
						});
					}catch (Exception e) {
						LOG.error( e.getMessage() );
					}
					// Cancelling after the single run ends this timer's thread, and it runs even
					// when the system call fails.
					timer.cancel();
				}    
			};    
			timer.schedule(task, 3000);
		}
		else
		{
			Timer timer = new Timer();  
			final TimerTask task = new TimerTask() {  
				@Override  
				public void run() {  
					try 
					{
						SecurityHelper.getInstance().runAsSystem(new Callable() {  
							private Void initRepository() {
								try
								{
									final FileService fileService = FileService.instance();
									try ( InputStream fileInfo = fileService.fetchInputStream( "/etc/mondrian.properties" ) )
									{
										if ( fileInfo == null ) {
											LOG.warn( "DATAFOR mondrian.properties not in repository" );
										} else {
											MondrianProperties.instance().load( fileInfo );
											LOG.info( "DATAFOR loaded mondrian.properties from repository" );
										}
									}catch (Exception e) {
										LOG.error( "DATAFOR Plugin mondrian.properties in repository loaded error" );
									}	
									LOG.info( "DATAFOR Datasource Loading" );
									// Each step logs its own failure and the next one still runs.
									// So datasources are initialized and files imported even if
									// mondrian.properties could not be read.
									IPluginManager pluginManager = PentahoSystem.get(IPluginManager.class, PentahoSessionHolder.getSession());
									try
									{
										// The connection manager is looked up by bean name in this
										// plugin's bean factory, after the repository's Mondrian
										// properties are loaded.
										IConnectionManager bean = (IConnectionManager)pluginManager.getBeanFactory(PLUGIN_NAME).getBean("connectionManager");
										bean.init();
										LOG.info( "DATAFOR Datasource loaded Complete" );
									}catch (Exception e) {
										LOG.error( "DATAFOR Datasource loaded error" );
									}
									File inFile = new File(DataforServiceResources.INITREPO_FILEPATH);
									// The import starts at the initial-repository folder with an
									// empty parent, so its top-level files land at the repository
									// root.
									loadRepositoryFiles(inFile,fileService,"");
								}catch (Exception e) {
									LOG.error( e.getMessage() );
									return null;
								}
								return null;
							}
							@Override  
							public Object call() throws Exception {  
								return initRepository();  
							}
						});
					}catch (Exception e) {
						LOG.error( e.getMessage() );
					}
					timer.cancel();
				}    
			};    
			timer.schedule(task, 3000);
		}
	}

	public void unLoaded() throws PluginLifecycleException {
		LOG.info( "DATAFOR Plugin unloaded" );
	}
	
}
