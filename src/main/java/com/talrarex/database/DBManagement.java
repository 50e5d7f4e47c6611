package com.talrarex.database;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/** JDBC access to the program's database for the screens. */
public class DBManagement {

    private static final Logger log = Logger.getLogger(DBManagement.class);

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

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

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(SpringContext.getBean(DataSource.class));
    }

    public ArrayList<IndexTable> GetAllIndecies(String docClassId) {
        return new ArrayList<>(jdbc().query("SELECT id, docclass_id, name, type FROM pm_docclass_indexes WHERE docclass_id = ? ORDER BY id",
                DBManagement::indexTable, Long.valueOf(docClassId)));
    }

    public IndexTable getIndex(String indexId) {
        return jdbc().query("SELECT id, docclass_id, name, type FROM pm_docclass_indexes WHERE id = ?",
                DBManagement::indexTable, Long.valueOf(indexId)).stream().findFirst().orElse(null);
    }

    private static IndexTable indexTable(ResultSet rs, int row) throws SQLException {
        IndexTable index = new IndexTable();
        index.setId(rs.getLong("id"));
        index.setDocclassId(rs.getLong("docclass_id"));
        index.setIndexName(rs.getString("name"));
        index.setIndexType(rs.getString("type"));
        return index;
    }

    public static DocClassTable getDocClass(String docClassId) {
        return jdbc().query("SELECT id, name FROM pm_docclasses WHERE id = ?", (rs, row) -> {
            DocClassTable docClass = new DocClassTable();
            docClass.setId(rs.getLong("id"));
            docClass.setDocClassName(rs.getString("name"));
            docClass.setDocClassIndexPath(new File(ServiceFactory.getArchiveStorageService()
                    .getDocumentClassFolder(docClass.getId()), "index").getPath());
            return docClass;
        }, Long.valueOf(docClassId)).stream().findFirst().orElse(null);
    }

    /** The class's actions run on the event. */
    public ArrayList<ActionTable> GetActionsByType(String docClassId, String eventType) {
        return new ArrayList<>(jdbc().query("SELECT * FROM pm_docclass_actions WHERE docclass_id = ? AND source = ? ORDER BY id",
                DBManagement::actionTable, Long.valueOf(docClassId), eventType));
    }

    public ArrayList<ActionTable> GetActions(String docClassId) {
        return new ArrayList<>(jdbc().query("SELECT * FROM pm_docclass_actions WHERE docclass_id = ? ORDER BY id",
                DBManagement::actionTable, Long.valueOf(docClassId)));
    }

    public ActionTable getAction(String actionId) {
        return jdbc().query("SELECT * FROM pm_docclass_actions WHERE id = ?", DBManagement::actionTable, Long.valueOf(actionId))
                .stream().findFirst().orElse(null);
    }

    private static ActionTable actionTable(ResultSet rs, int row) throws SQLException {
        ActionTable action = new ActionTable();
        action.setId(rs.getLong("id"));
        action.setDocclassId(rs.getLong("docclass_id"));
        action.setActionName(rs.getString("name"));
        action.setActionSource(rs.getString("source"));
        action.setActionType(rs.getString("type"));
        action.setActionValue(rs.getString("value"));
        action.setActionValue2(rs.getString("value2"));
        action.setInvokeForNewVersion(rs.getBoolean("invoke_for_new_version"));
        return action;
    }

    public void changeAction(ActionTable action) {
        jdbc().update("UPDATE pm_docclass_actions SET name = ?, source = ?, type = ?, value = ?, value2 = ?, invoke_for_new_version = ? WHERE id = ?",
                action.getActionName(), action.getActionSource(), action.getActionType(), action.getActionValue(),
                action.getActionValue2(), Boolean.TRUE.equals(action.getInvokeForNewVersion()), action.getId());
    }

    public Long getMaxOrderDocClass() {
        return jdbc().queryForObject("SELECT max(order_id) FROM pm_docclasses", Long.class);
    }

    /** The document with its newest file and index values, null when the condition (SQL after the keys) hides it. */
    public DocumentData GetDocument(String docClassId, String documentId, String condition) {
        List<DocumentData> documents = jdbc().query("SELECT pm_documents.id, pm_documents.docclass_id, pm_documents.create_date,"
                + " pm_documents.expiration_date, f.id AS file_id FROM pm_documents JOIN pm_file_versions f"
                + " ON f.document_id = pm_documents.id AND f.newest WHERE pm_documents.id = ? AND pm_documents.docclass_id = ? "
                + StringUtils.defaultString(condition), (rs, row) -> {
                    DocumentData document = new DocumentData();
                    document.setLDocumentId(rs.getLong("id"));
                    document.setLDocClassId(rs.getLong("docclass_id"));
                    document.setLFileId(rs.getLong("file_id"));
                    document.setSDocumentDate(DATE_FORMAT.format(rs.getTimestamp("create_date")));
                    Timestamp expiration = rs.getTimestamp("expiration_date");
                    document.setSExpiretionDate(expiration == null ? "" : DATE_FORMAT.format(expiration));
                    return document;
                }, Long.valueOf(documentId), Long.valueOf(docClassId));
        if (documents.isEmpty()) {
            return null;
        }
        DocumentData document = documents.get(0);
        document.setAlIndecies(jdbc().query("SELECT i.id, i.name, di.value FROM pm_docclass_indexes i JOIN pm_document_indexes di"
                + " ON di.index_id = i.id WHERE di.document_id = ? ORDER BY i.id",
                (rs, row) -> new IndexData(rs.getLong("id"), rs.getString("name"), rs.getString("value")), document.getLDocumentId()));
        return document;
    }
}
