/*
 * Spring transactional implementation of ProcessService, working on the current Hibernate session.
 * createProcess saves the process row, then writes its variables through setProcessContext and
 * opens the start activities through ActivityOpener. setProcessContext upserts the variables into
 * processdata with ContextVariables, then mirrors the ones that have columns into the definition's
 * index table. The definition, participant and activity queries read the XPDL model from
 * XpdlPackageManager and SharkFunctions.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.workflow.activity.ActivityOpener;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processService")
@Transactional
public class ProcessServiceImpl implements ProcessService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ProcessFinder processFinder;

    @Override
    public String createProcess(ProcessBuilderDefinition definition) {
        String processDefId = definition.getProcessDefinitionId();
        // When no package id is given, it is looked up from the process definition id.
        String packageId = definition.getPackageId() != null ? definition.getPackageId()
                : XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        WorkflowProcess workflowProcess = XpdlPackageManager.getInstance().getPackage(packageId).getWorkflowProcesses()
                .getWorkflowProcess(processDefId);
        Session session = sessionFactory.getCurrentSession();
        // The registered definition row is matched by the name XpdlPackageManager builds from
        // package and definition ids. It must exist, because its name is read right after, and
        // uniqueResult throws when more than one row matches.
        ProcessDefinition processDefinition = (ProcessDefinition) DetachedCriteria.forClass(ProcessDefinition.class)
                .add(Restrictions.eq("name", XpdlPackageManager.getProcessDefinitionName(packageId, processDefId)))
                .getExecutableCriteria(session).uniqueResult();
        long now = System.currentTimeMillis();
        Process process = new Process();
        // The object id comes from ActivityOpener.nextObjectId. For example, id 42 and definition
        // "proc" give the process id "42_proc".
        process.setOid(ActivityOpener.nextObjectId(session));
        process.setProcessId(process.getOid() + "_" + processDefId);
        process.setProcessDefinition(processDefinition);
        process.setProcessDefinitionName(processDefinition.getName());
        process.setName(workflowProcess.getName());
        process.setDescription(workflowProcess.getDescription());
        process.setRequester(definition.getUserName());
        // One clock reading serves created, started and the last state change, so all three are
        // equal at start.
        process.setState(Process.STATE_RUNNING);
        process.setCreated(now);
        process.setStarted(now);
        process.setLastStateTime(now);
        session.save(process);

        Map<String, Object> context = new HashMap<>();
        // Every data field gets its initial value through fromText. A String field with no initial
        // value gets "" instead of null, while other types without one get null.
        for (DataField dataField : workflowProcess.getDataFields()) {
            String type = dataField.getDataType().getJavaType();
            context.put(dataField.getId(), dataField.getInitialValue() == null && type.equals(String.class.getName()) ? ""
                    : ContextVariables.fromText(type, dataField.getInitialValue()));
        }
        // Initiator is set first, and the caller's variables are added last, so they override both
        // Initiator and the data-field defaults.
        context.put("Initiator", definition.getUserName());
        if (definition.getVariables() != null) {
            context.putAll(definition.getVariables());
        }
        // Flushing writes the saved process row to the database before the native SQL in
        // setProcessContext and ActivityOpener runs.
        session.flush();
        setProcessContext(process.getProcessId(), context);
        // Start activities are opened only after the variables are stored, so they can read them.
        for (Activity activity : workflowProcess.getStartActivities()) {
            ActivityOpener.open(session, process, activity);
        }
        return process.getProcessId();
    }

    @Override
    public Process getProcess(String processId, String... fetch) {
        return processFinder.getProcess(processId, fetch);
    }

    @Override
    public Map<String, Object> getProcessContext(String processId) {
        return ContextVariables.read(sessionFactory.getCurrentSession(), "processdata", "processid", processId);
    }

    @Override
    public void setProcessContext(String processId, Map<String, Object> context) {
        Session session = sessionFactory.getCurrentSession();
        // Variables are written first; the process is then loaded with its definition to find the
        // definition's index table name.
        ContextVariables.write(session, "processdata", "processid", processId, context);
        String processDefId = getProcess(processId, "processDefinition").getProcessDefinition().getProcessDefinitionId();
        updateIndexTable(session, XpdlTools.getTableName(processDefId), processId, context);
    }

    /** Writes the variables that have a column in the index table into the process's row. */
    @SuppressWarnings("unchecked")
    private void updateIndexTable(Session session, String tableName, String processId, Map<String, Object> context) {
        // The index table's columns, except processid, are read from information_schema in the
        // current schema. The result is empty when the table has no other columns or does not
        // exist there.
        List<String> columns = session.createNativeQuery("select column_name from information_schema.columns "
                + "where table_schema = current_schema() and table_name = :table and column_name <> 'processid'")
                .setParameter("table", tableName).list();
        if (columns.isEmpty()) {
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        context.forEach((name, value) -> {
            // Variable names are lowercased to match the column names, so "Kwota" fills column
            // "kwota"; names without a column are skipped. A Date is converted to a JDBC
            // Timestamp.
            if (columns.contains(name.toLowerCase())) {
                values.put(name.toLowerCase(), value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
        });
        // For matched columns kwota and data the SQL becomes "insert into T (processid, kwota,
        // data) values (?, ?, ?) on conflict (processid) do update set kwota = excluded.kwota,
        // data = excluded.data". With no match it becomes "insert into T (processid) values (?) on
        // conflict (processid) do nothing", which still creates the row. The LinkedHashMap keeps
        // keySet and values in the same order, so the placeholders line up.
        String sql = "insert into " + tableName + " (processid" + values.keySet().stream().map(c -> ", " + c).collect(Collectors.joining())
                + ") values (?" + values.keySet().stream().map(c -> ", ?").collect(Collectors.joining()) + ") on conflict (processid) do "
                + (values.isEmpty() ? "nothing" : "update set "
                + values.keySet().stream().map(c -> c + " = excluded." + c).collect(Collectors.joining(", ")));
        session.doWork(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Placeholder 1 is the process id, and the values follow from 2 in column order.
                statement.setString(1, processId);
                int i = 2;
                for (Object value : values.values()) {
                    statement.setObject(i++, value);
                }
                statement.executeUpdate();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ProcessType> getAllProcessTypes(boolean loadedOnly) {
        // Loads every registered definition row. When loadedOnly is set, a row is kept only if
        // XpdlPackageManager returns a package for its package id.
        List<ProcessDefinition> definitions = DetachedCriteria.forClass(ProcessDefinition.class)
                .getExecutableCriteria(sessionFactory.getCurrentSession()).list();
        List<ProcessType> types = new ArrayList<>();
        for (ProcessDefinition definition : definitions) {
            if (!loadedOnly || XpdlPackageManager.getInstance().getPackage(definition.getPackageId()) != null) {
                types.add(new ProcessType(definition.getPackageId(), definition.getProcessDefinitionId(),
                        definition.getProcessDefinitionName()));
            }
        }
        return types;
    }

    @Override
    public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
        List<WfParticipant> participants = new ArrayList<>();
        for (Participant participant : SharkFunctions.getWorkflowProcessByDefId(processDefId).getParticipants()) {
            participants.add(new WfParticipant(participant.getId(), participant.getName()));
        }
        return participants;
    }

    @Override
    public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        Map<String, List<ActivityType>> map = new LinkedHashMap<>();
        // Every participant gets a list up front, so one that performs nothing maps to an empty
        // list, and the LinkedHashMap keeps participant order. Activities whose performer is not a
        // participant id are left out.
        workflowProcess.getParticipants().forEach(participant -> map.put(participant.getId(), new ArrayList<>()));
        for (Activity activity : workflowProcess.getActivities()) {
            if (map.containsKey(activity.getPerformer())) {
                map.get(activity.getPerformer()).add(new ActivityType(activity.getId(), activity.getName()));
            }
        }
        return map;
    }
}
