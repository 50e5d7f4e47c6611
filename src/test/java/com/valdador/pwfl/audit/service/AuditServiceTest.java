/*
 * Checks AuditService's average durations per type and its three ways of deleting audits: up to a
 * date, within a date range and by user. log writes audits through AuditExecutor with a chosen
 * user, type, start day and duration. clearOldAudits first removes everything before 2002, so only
 * this test's five rows sit in that period.
 */
package com.valdador.pwfl.audit.service;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.audit.AuditExecutor;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuditServiceTest extends ContextTest {

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuditExecutor auditExecutor;

    @Autowired
    private DataSource dataSource;

    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /**
     * Starts from a successful login audit built by AuditBuilder, then overrides the user, type,
     * start time (the day at midnight, in milliseconds) and duration.
     */
    private void log(String userId, String type, String day, long duration) throws Exception {
        AuditWrapper wrapper = AuditBuilder.getInstance().type(AuditTypes.AUDIT_LOG_IN).buildSuccess();
        wrapper.setUserId(userId);
        wrapper.setAuditType(type);
        wrapper.setAuditStarted(date(day).getTime());
        wrapper.setAuditDuration(duration);
        auditExecutor.log(wrapper);
    }

    @Before
    public void clearOldAudits() throws Exception {
        // Audits that earlier runs left before 2002 would change the counts below, so they are
        // deleted before each test.
        new JdbcTemplate(dataSource).update("delete from pm_audits where auditstarted < ?", date("2002-01-01").getTime());
    }

    @Test
    public void deletesAuditsUpToADateInARangeAndOfAUser() throws Exception {
        log("anna", "AUDIT_TEST_MEAN", "2001-01-10", 100);
        log("anna", "AUDIT_TEST_MEAN", "2001-02-10", 301);
        log("anna", "AUDIT_LOG_IN", "2001-03-10", 0);
        log("piotr", "AUDIT_LOG_IN", "2001-03-20", 0);
        log("piotr", "AUDIT_LOG_IN", "2001-05-20", 0);
        // The two AUDIT_TEST_MEAN durations average (100 + 301) / 2 = 200.5, which is expected to
        // come back rounded to 201.
        assertEquals(Long.valueOf(201), auditService.getAvgDurations().get("AUDIT_TEST_MEAN"));

        // The audit that started exactly on 2001-01-10 is deleted, so the end date counts as
        // included.
        assertEquals(1, auditService.deleteAudits(date("2001-01-10")));
        // Both ends of the range are included: anna's audits of 2001-02-10 and 2001-03-10 go, and
        // piotr's of 2001-03-20 stays.
        assertEquals(2, auditService.deleteAudits(date("2001-02-10"), date("2001-03-10")));
        // By now only piotr's two audits remain, and both are deleted by user.
        assertEquals(2, auditService.deleteAudits("piotr"));
        // Nothing is left in 2001, so 0 is returned.
        assertEquals(0, auditService.deleteAudits(date("2001-12-31")));
    }
}
