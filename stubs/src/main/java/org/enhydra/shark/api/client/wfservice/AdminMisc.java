// Stand-in for the workflow engine's AdminMisc (org.enhydra.shark.api.client.wfservice): definition ids of processes and activities read from the engine tables.
package org.enhydra.shark.api.client.wfservice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class AdminMisc {

    public String getProcessDefinitionId(String processId) throws BaseException {
        try {
            SharkTransaction transaction = Shark.getInstance().createTransaction();
            try {
                return getProcessDefinitionId(transaction, processId);
            } finally {
                transaction.release();
            }
        } catch (TransactionException e) {
            throw new BaseException(e);
        }
    }

    public String getProcessDefinitionId(SharkTransaction transaction, String processId) throws BaseException {
        return queryOne(transaction, "select pd.processdefinitionid from processes p join processdefinitions pd "
                + "on p.processdefinition = pd.oid where p.id = ?", processId);
    }

    public String getActivityDefinitionId(SharkTransaction transaction, String processId, String activityId) throws BaseException {
        return queryOne(transaction, "select activitydefinitionid from activities where processid = ? and id = ?", processId, activityId);
    }

    private static String queryOne(SharkTransaction transaction, String sql, String... parameters) throws BaseException {
        try (PreparedStatement statement = transaction.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }
}
