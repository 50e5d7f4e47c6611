// Stand-in for the workflow engine's Java-class tool agent: runs the automatic activities that an XPDL Tool implements.
package org.enhydra.shark;

import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SessionFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ToolAgent {

    private static final Logger log = Logger.getLogger(ToolAgent.class);

    /**
     * Runs the activity's tool once the transaction that opened the activity has committed, in a transaction of its own:
     * the tool's class gets its parameters, OUT and INOUT values go back into the process and the activity completes.
     * A tool that throws leaves its activity open.
     */
    public static void run(String processId, String activityId, WorkflowProcess workflowProcess, Activity definition) {
        Runnable run = () -> {
            try {
                new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager(),
                        new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW))
                        .executeWithoutResult(status -> execute(processId, activityId, workflowProcess, definition));
            } catch (RuntimeException e) {
                log.error("Zadanie automatyczne " + activityId + " procesu " + processId + " nie powiodło się", e);
            }
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    run.run();
                }
            });
        } else {
            run.run();
        }
    }

    private static void execute(String processId, String activityId, WorkflowProcess workflowProcess, Activity definition) {
        Application application = workflowProcess.getPackage().getApplication(definition.getToolId());
        List<String> actualParameters = definition.getActualParameters();
        List<FormalParameter> formalParameters = application.getFormalParameters();
        ProcessService processService = SpringContext.getBean(ProcessService.class);
        Map<String, Object> context = processService.getProcessContext(processId);
        AppParameter[] parameters = new AppParameter[actualParameters.size()];
        for (int i = 0; i < parameters.length; i++) {
            String actual = actualParameters.get(i);
            Object value;
            switch (actual.toLowerCase()) {
                case "trans":
                case "transaction":
                    value = SpringContext.getBean(SessionFactory.class).getCurrentSession().doReturningWork(ToolAgent::transaction);
                    break;
                case "activityid":
                    value = activityId;
                    break;
                case "processid":
                    value = processId;
                    break;
                default:
                    value = context.get(actual);
            }
            parameters[i] = new AppParameter(i < formalParameters.size() ? formalParameters.get(i).getId() : actual, value);
        }
        try {
            Method execute = Arrays.stream(Class.forName(application.getClassName()).getMethods())
                    .filter(method -> method.getName().equals("execute") && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == parameters.length)
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(application.getClassName() + ".execute"));
            execute.invoke(null, (Object[]) parameters);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> out = new HashMap<>();
        for (int i = 0; i < formalParameters.size() && i < parameters.length; i++) {
            if (!formalParameters.get(i).getMode().equals("IN")) {
                out.put(actualParameters.get(i), parameters[i].the_value);
            }
        }
        if (!out.isEmpty()) {
            context = processService.getProcessContext(processId);
            context.putAll(out);
            processService.setProcessContext(processId, context);
        }
        SpringContext.getBean(ActivityService.class).complete(processId, activityId, null);
    }

    private static SharkTransaction transaction(java.sql.Connection connection) {
        try {
            return new SharkTransaction(connection);
        } catch (TransactionException e) {
            throw new IllegalStateException(e);
        }
    }
}
