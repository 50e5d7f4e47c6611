/*
 * Spring starts a daemon timer after injection and cancels it on shutdown. Each tick runs every
 * due row by reflection in its own transaction, then writes back that row's schedule, so a failing
 * task is logged without stopping the rest or its own next-run update.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the due tasks of the scheduled-task table once a minute: each in its own transaction, then moves its next
 * run on by its period (past the current time), or deactivates it when it has no period.
 */
@Component
public class ScheduledTasksRunner implements InitializingBean, DisposableBean {

    private static final Logger log = Logger.getLogger(ScheduledTasksRunner.class);

    /**
     * Delay before the first check and the interval between checks, in milliseconds: one minute.
     */
    private static final long CHECK_PERIOD = 60000L;

    @Autowired
    private PlatformTransactionManager transactionManager;

    private Timer timer;

    @Override
    public void afterPropertiesSet() {
        timer = new Timer("scheduledTasks", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The catch matters: a TimerTask that throws ends its Timer thread, and no
                    // later checks would run.
                    runDueTasks();
                } catch (RuntimeException e) {
                    log.error("Sprawdzanie zadań zaplanowanych zakończyło się błędem", e);
                }
            }
        }, CHECK_PERIOD, CHECK_PERIOD);
    }

    @Override
    public void destroy() {
        timer.cancel();
    }

    /**
     * Synchronized so a direct call and a timer tick never process the same due rows at once.
     */
    public synchronized void runDueTasks() {
        Date now = new Date();
        for (ScheduledTasksTable task : ScheduledTasksTableDAO.getDue(now)) {
            log.info("Uruchamiam zadanie zaplanowane " + task.getName());
            try {
                // A template per task gives each its own transaction, so one rollback leaves the
                // other tasks' work committed.
                new TransactionTemplate(transactionManager).executeWithoutResult(status -> run(task));
            } catch (Exception e) {
                log.error("Zadanie zaplanowane " + task.getName() + " zakończyło się błędem", e);
            }
            if (task.getPeriod() == null || task.getPeriod() <= 0) {
                task.setActive(false);
            } else {
                long nextRun = task.getNextRun().getTime();
                // Steps past every missed run rather than catching up: next run 10:00, period
                // 3600000 ms, now 12:30 gives 11:00, 12:00, then 13:00.
                while (nextRun <= now.getTime()) {
                    nextRun += task.getPeriod();
                }
                task.setNextRun(new Date(nextRun));
            }
            ScheduledTasksTableDAO.updateNextRun(task);
        }
    }

    private void run(ScheduledTasksTable task) {
        try {
            Class<?> type = Class.forName(task.getClassName(), true, Thread.currentThread().getContextClassLoader());
            // A public method, inherited ones included, qualifies by name if it is annotated,
            // static, or its class does not extend AbstractAdvancedTask; among overloads the first
            // in getMethods order is taken.
            Method method = Arrays.stream(type.getMethods())
                    .filter(m -> (m.isAnnotationPresent(AdvancedTask.class) || Modifier.isStatic(m.getModifiers())
                            || !AbstractAdvancedTask.class.isAssignableFrom(type)) && m.getName().equals(task.getMethodName()))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(task.getClassName() + "." + task.getMethodName()));
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            method.invoke(target, task.getParams().toArray());
        } catch (ReflectiveOperationException e) {
            // Unwraps the task's own exception from InvocationTargetException; the unchecked
            // wrapper rolls back the transaction and reaches the log in runDueTasks.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
