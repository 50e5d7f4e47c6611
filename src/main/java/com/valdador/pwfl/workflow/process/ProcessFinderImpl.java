/*
 * Hibernate-backed ProcessFinder. getProcess and findByIndexes run criteria queries, optionally
 * fetching the named associations. findByIndexes first gets the matching ids with native SQL on
 * the definition's index table, then loads those processes.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("processFinder")
@Transactional
public class ProcessFinderImpl extends HibernateEditableDao<Process, Long> implements ProcessFinder {

    @Override
    public Process getProcess(String processId, String... fetch) {
        // A process id maps to one row, so the first match, if any, is returned, and null when
        // there is none.
        List<Process> processes = findByCriteria(fetch(DetachedCriteria.forClass(Process.class), fetch)
                .add(Restrictions.eq("processId", processId)));
        return processes.isEmpty() ? null : processes.get(0);
    }

    @Override
    public List<Process> findByProcessDefinitionId(String processDefId) {
        return findByCriteria(DetachedCriteria.forClass(Process.class).createAlias("processDefinition", "pd")
                .add(Restrictions.eq("pd.processDefinitionId", processDefId)));
    }

    @Override
    public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... fetch) {
        List<String> processIds = findProcessIdsByIndexes(processDefId, indexes);
        // Returning early avoids querying with an empty id list.
        if (processIds.isEmpty()) {
            return new ArrayList<>();
        }
        return findByCriteria(fetch(DetachedCriteria.forClass(Process.class), fetch).add(Restrictions.in("processId", processIds)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes) {
        String tableName = XpdlTools.getTableName(processDefId);
        // The constant "where true" lets every index append " and column = :column" the same way,
        // and an empty map then selects all rows. For example, {kwota=5} gives "select processid
        // from T where true and kwota = :kwota".
        StringBuilder sql = new StringBuilder("select processid from ").append(identifier(tableName)).append(" where true");
        indexes.keySet().forEach(column -> sql.append(" and ").append(identifier(column)).append(" = :").append(column));
        NativeQuery<String> query = getSession().createNativeQuery(sql.toString());
        // Each map key is both the column and the parameter name, so the values bind by name.
        indexes.forEach(query::setParameter);
        return query.list();
    }

    /**
     * Accepts only names made of letters, digits and underscores, such as "kwota" or "proc_idx",
     * because these names are concatenated into the SQL. Anything else throws
     * IllegalArgumentException.
     */
    private static String identifier(String name) {
        if (!name.matches("\\w+")) {
            throw new IllegalArgumentException("Niepoprawny identyfikator: " + name);
        }
        return name;
    }
}
