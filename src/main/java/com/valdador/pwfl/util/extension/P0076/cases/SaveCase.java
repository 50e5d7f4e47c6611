/*
 * Saves a case number and description into a named table, inserting a row when none exists for the
 * number and updating the description otherwise. execute unwraps the three AppParameter values and
 * runs synchronizeCase inside a TransactionTemplate on the Hibernate transaction manager. The
 * existence check and the write therefore commit or roll back together.
 */
package com.valdador.pwfl.util.extension.P0076.cases;

import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.QueryExecutor;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

public class SaveCase {
	
	public final static Logger log = LoggerFactory.getLogger(SaveCase.class);
	
	public static void execute(final AppParameter number, final AppParameter description, final AppParameter table) {
		PlatformTransactionManager txManager = TransactionManagerFactory.getHibernateTransactionManager();
	    TransactionTemplate transactionTemplate = new TransactionTemplate(txManager);

		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
	        @Override
	        protected void doInTransactionWithoutResult(TransactionStatus status) {
				// Each the_value is cast to String; a non-String value throws ClassCastException
				// inside the template, which rolls the transaction back.
				synchronizeCase((String)number.the_value, (String)description.the_value, (String)table.the_value);
	        }
	    });
	}

	private static void synchronizeCase(String number, String description, String table) {

		QueryExecutor query = ComponentFactory.getQueryExecutor();
		Session session = query.getSession();
		
		Query checkCase = session.createSQLQuery("SELECT * FROM "+table+" WHERE nr_sprawy = :number");
		checkCase.setString("number", number);
		
		// Existence is decided by counting all rows returned for the number.
		int exists = checkCase.list().size();
		if (exists == 0) {
			// A blank or null number is never inserted.
			if (StringUtils.hasText(number)) {
				// The insert lists no columns, so the table must have exactly these two columns in
				// this order.
				Query insertCase = session.createSQLQuery("INSERT INTO "+table+" VALUES (:number, :description)");
				insertCase.setString("number", number);
				insertCase.setString("description", description);
				insertCase.executeUpdate();
			}
		}
		else {
			// Updates every row carrying this number.
			Query updateCase = session.createSQLQuery("UPDATE "+table+" SET opis = :description WHERE nr_sprawy = :number");
			updateCase.setString("description", description);
			updateCase.setString("number", number);
			updateCase.executeUpdate();
		}
		
	}  
	
}
