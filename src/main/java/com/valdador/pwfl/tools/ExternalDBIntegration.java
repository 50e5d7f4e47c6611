/*
 * Opens a JDBC connection from a named external database configuration, loading the configured
 * driver class first and then connecting with its URL, login and password. The caller owns the
 * returned connection, because nothing here closes it.
 */
package com.valdador.pwfl.tools;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.util.form.querydatachooser.QueryDataChooser;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalDBIntegration implements QueryDataChooser {

	private static final Logger log = LoggerFactory.getLogger(ExternalDBIntegration.class);
	
	public Connection GetExternalDBConnection(String EXTERNAL_DB_CONF_NAME)
	{
		Connection  con = null;
	 
	     try {
	 
	    	 	// Only the first configuration returned for the name is used.
	    	 	ExternalDBConf dbConfs = ExternalDBConfManager.getExternalDBConfForName(EXTERNAL_DB_CONF_NAME).get(0);

				Class.forName(dbConfs.getDriver());

				con = DriverManager.getConnection(
					dbConfs.getUrl(), dbConfs.getLogin(), 
					dbConfs.getPassword());
	    	 
	     }
	     catch (Exception e) {
		 
	     	// Any exception during lookup, driver loading or connecting is logged and swallowed,
	     	// so the caller receives null rather than an exception.
	     	log.error(e.getMessage(), e);
			} 
	     
		return con;
		 
	}
}
