package com.talrarex.database;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/** JDBC access to the program's database for the screens. */
public class DBManagement {

    private static final Logger log = Logger.getLogger(DBManagement.class);

    public static Connection ConnectToDB() throws SQLException {
        return SpringContext.getBean(DataSource.class).getConnection();
    }

    public static void CloseConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
