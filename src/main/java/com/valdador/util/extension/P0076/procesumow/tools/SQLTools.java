/*
 * Executes a single SQL statement text on the application's DataSource.
 */
package com.valdador.util.extension.P0076.procesumow.tools;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/** Runs the extension's complete SQL statements on the program's database. */
public class SQLTools {

	private static Logger log = Logger.getLogger(SQLTools.class);

	public int updateQuery(String sQuery) {
		log.debug("Wykonuję zapytanie: " + sQuery);
		// Each call builds a JdbcTemplate over the DataSource bean from SpringContext and returns
		// the number of rows the statement affected.
		return new JdbcTemplate(SpringContext.getBean(DataSource.class)).update(sQuery);
	}
}
