// Stand-in for the workflow engine's transaction (org.enhydra.shark.api.SharkTransaction): one JDBC connection of the program's database.
package org.enhydra.shark.api;

import java.sql.Connection;
import java.sql.SQLException;

public class SharkTransaction {

    private final Connection connection;

    public SharkTransaction(Connection connection) throws TransactionException {
        this.connection = connection;
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void commit() throws TransactionException {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    public void rollback() throws TransactionException {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }

    /** Ends the transaction: an uncommitted change is rolled back and the connection closed. */
    public void release() throws TransactionException {
        try {
            if (!connection.isClosed()) {
                connection.rollback();
                connection.close();
            }
        } catch (SQLException e) {
            throw new TransactionException(e);
        }
    }
}
