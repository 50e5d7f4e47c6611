/*
 * Runs getZlecenieTransportowePlannedTask of RFCZlecenieTransportowe through ScheduledTasksRunner
 * and inspects what it writes to the scheduledTasks log4j logger. Each run registers a due task
 * with five text parameters and captures the log while the runner executes due tasks. Afterwards
 * it removes both the appender and the task row.
 */
package com.valdador.pwfl.util.extension.P0076.rfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.pwfl.ContextTest;

import java.io.StringWriter;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class RFCZlecenieTransportoweTaskTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private ScheduledTasksRunner runner;

    @Autowired
    private DataSource dataSource;

    /**
     * Inserts the task with next_run a minute in the past so that runDueTasks treats it as due,
     * and reads the new id back through PostgreSQL's returning clause. The parameters are stored
     * by position in the order getZlecenieTransportowe takes them: S1, Z1, the status, the start
     * date and the end date, with both dates as dd.MM.yyyy text.
     */
    private String run(String status, String from) {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Long id = jdbc.queryForObject("insert into pm_scheduled_tasks (name, class_name, method_name, next_run) values (?, ?, ?,"
                + " now() - interval '1 minute') returning id", Long.class, "zlecenia", RFCZlecenieTransportowe.class.getName(),
                "getZlecenieTransportowePlannedTask");
        String[] params = {"S1", "Z1", status, from, "31.03.2024"};
        for (int i = 0; i < params.length; i++) {
            jdbc.update("insert into pm_scheduled_task_params (task_id, position, value) values (?, ?, ?)", id, i, params[i]);
        }
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("scheduledTasks").addAppender(appender);
        // The finally block detaches the appender and deletes the task even if the runner throws,
        // so the next run sees only its own task.
        try {
            runner.runDueTasks();
        } finally {
            Logger.getLogger("scheduledTasks").removeAppender(appender);
            jdbc.update("delete from pm_scheduled_tasks where id = ?", id);
        }
        return log.toString();
    }

    @Test
    public void theScheduledTaskLogsTheTransportOrdersOfAValidStatusAndDates() throws Exception {
        sap.function("Z_GET_ZLEC_TRANSPORT", """
                {"imports": {"I_TDLNR": "CHAR", "I_SHTYP": "CHAR", "I_STTRG": "CHAR", "I_DATENF": "DATE", "I_DATENT": "DATE"},
                 "tables": {"T_ZLEC_TRANSPORT": {"TKNUM": "CHAR", "TDLNR": "CHAR", "SHTYP": "CHAR", "VBELN": "CHAR", "DATBG": "DATE"}},
                 "answers": [{"imports": {"I_TDLNR": "S1", "I_STTRG": "6", "I_DATENF": "2024-03-01", "I_DATENT": "2024-03-31"},
                              "tables": {"T_ZLEC_TRANSPORT": [{"TKNUM": "T100", "TDLNR": "S1", "VBELN": "80000001"}]}}]}
                """);

        // Status 6 with these dates matches the answer, so the task logs a pozycja line naming the
        // transport T100 and its VBELN.
        String log = run("6", "01.03.2024");
        assertTrue(log, log.contains("pozycja: ") && log.contains("T100") && log.contains("80000001"));

        // Status 5 misses the answer's I_STTRG, and the log then holds no pozycja line.
        assertFalse(run("5", "01.03.2024").contains("pozycja: "));
        // A start date that is not dd.MM.yyyy is reported in the log, and run still returns
        // normally instead of failing with an exception.
        assertTrue(run("6", "1 marca").contains("Błędny format daty parametru wejściowego"));
    }
}
