/*
 * Tests the end-of-contract notification mail against a GreenMail SMTP server on a free port.
 * setUp points the mail system parameters at that server, registers an HTML template named
 * notificationAboutEndAgreement and adds the user opiekun_umowy with a local address; both tests
 * rely on these rows. The first test schedules SendNotificationAboutEndAgreement and lets the
 * scheduler run it. The second calls CustMailSender directly to check how placeholders are filled,
 * attachments, the process-history link and a template that does not exist.
 */
package com.valdador.util.extension.P0076.procesumow.plannedtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.util.extension.P0076.procesumow.ContractTestSupport;
import com.valdador.util.extension.P0076.procesumow.tools.CustMailSender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class SendNotificationAboutEndAgreementTest extends ContractTestSupport {

    @Autowired
    private ScheduledTasksRunner runner;

    /**
     * dynamicPort leaves the choice of port to the system, so the actual number is read back after
     * start and stored as a parameter.
     */
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    private JdbcTemplate jdbc;

    @Before
    public void setUp() throws Exception {
        greenMail.start();
        jdbc = new JdbcTemplate(dataSource);
        parameter("DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER", "localhost");
        // This call must follow greenMail.start(), because the port is only known once the server
        // is running.
        parameter("DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO", String.valueOf(greenMail.getSmtp().getPort()));
        parameter("DEFAULTMAILMESSAGEHANDLER_EMAIL", "workflow@localhost");
        File template = File.createTempFile("umowa", ".html");
        // Placeholders sit between @ signs; the assertions show which ones are filled from process
        // variables, from extra values or from the history link, and which stay as written.
        Files.write(template.toPath(), "<p>Umowa @numer_umowy@ @uwagi@ @custHistoryLink@</p>".getBytes(StandardCharsets.UTF_8));
        jdbc.update("insert into pm_document_templates (name, template_path) values ('notificationAboutEndAgreement', ?)", template.getPath());
        // The new objectid is the current maximum plus 1000, so it does not clash with existing
        // ids; on an empty table it is 1000.
        jdbc.update("insert into usertable (objectid, userid, email) select coalesce(max(objectid), 0) + 1000, 'opiekun_umowy',"
                + " 'opiekun@localhost' from usertable");
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void parameter(String key, String value) {
        // This is an upsert, so a key that is already stored gets its value overwritten instead of
        // failing on the unique key.
        jdbc.update("insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)"
                + " on conflict (parameter_key) do update set parameter_value = excluded.parameter_value", key, value);
    }

    private String body(MimeMessage message) throws Exception {
        // The body is read as the first part of a multipart message; attachments follow as further
        // parts.
        return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
    }

    @Test
    public void theScheduledTaskMailsTheResponsiblePersonOfEachContractWhoseNotificationDateIsToday() throws Exception {
        String today = LocalDate.now().toString();
        String due = contract("numer_umowy", "U/1", "osoba_odpowiedzialna_lo", "opiekun_umowy", "data_wyslania_powiadomi", today);
        // This completes the registration task of the due contract, so its open activity changes,
        // and the expected link below is built from that new activity; U/2 stays at registration
        // with tomorrow's date.
        activityService.complete(due, openedActivity(due), "admin");
        contract("numer_umowy", "U/2", "osoba_odpowiedzialna_lo", "opiekun_umowy",
                "data_wyslania_powiadomi", LocalDate.now().plusDays(1).toString());
        // next_run one minute in the past makes the task due at once; the period of 86400000 ms is
        // one day.
        jdbc.update("insert into pm_scheduled_tasks (name, class_name, method_name, next_run, period) values (?, ?, 'send', ?, 86400000)",
                "umowy", SendNotificationAboutEndAgreement.class.getName(), new Timestamp(System.currentTimeMillis() - 60000));

        runner.runDueTasks();

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        // Only U/1 has today's notification date, so exactly one message reaches the domain.
        assertEquals(1, greenMail.getReceivedMessagesForDomain("localhost").length);
        MimeMessage message = greenMail.getReceivedMessagesForDomain("localhost")[0];
        assertEquals("Powiadomienie o kończącej się umowie", message.getSubject());
        assertEquals("opiekun@localhost", message.getAllRecipients()[0].toString());
        // @uwagi@ stays literal because the process has no uwagi value here, and the link points
        // ShowDetailHistory.do at the contract's currently open activity.
        assertTrue(body(message), body(message).contains("Umowa U/1 @uwagi@ <a LINK href=\"http://localhost:8080/ShowDetailHistory.do?ProcessId="
                + due + "&histActivityId=" + openedActivity(due) + "\">"));
    }

    @Test
    public void templateMailTakesExtraValuesOverTheProcessOnesAndLinksTheWholeProcessWhenNoActivityMatches() throws Exception {
        String processId = contract("numer_umowy", "U/3");
        File attachment = File.createTempFile("aneks", ".txt");
        // The recipient list also holds a name with no usertable row; the test waits for a message
        // and checks only the first one received.
        CustMailSender sender = new CustMailSender(Arrays.asList("opiekun_umowy", "nieznany"), "Umowa", "notificationAboutEndAgreement", processId);
        Map<String, String> extra = new HashMap<>();
        // Extra values take precedence over the process's own: numer_umowy comes out as U/3/A1
        // instead of U/3, and uwagi is filled with pilne.
        extra.put("numer_umowy", "U/3/A1");
        extra.put("uwagi", "pilne");
        sender.setmExtraMailValues(extra);
        sender.setlAttachmentPaths(Collections.singletonList(attachment.getPath()));
        // No activity of this process matches akceptacja_umowy, so the link falls back to
        // ShowProcessHistory.do for the whole process, with the text Szczegóły.
        sender.setHistoryActivityLinkToProcess("akceptacja_umowy");

        sender.sendMessages();

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("<p>Umowa U/3/A1 pilne <a LINK href=\"http://localhost:8080/ShowProcessHistory.do?ProcessId=" + processId
                + "\">Szczegóły</a></p>", body(message));
        // Two parts: the HTML body and the single attached file.
        assertEquals(2, ((MimeMultipart) message.getContent()).getCount());
        try {
            // The constructor checks the template name itself, so a missing template fails before
            // anything is sent.
            new CustMailSender(Collections.singletonList("opiekun_umowy"), "Umowa", "brak_szablonu", processId);
            // AssertionError is an Error, not an Exception, so the catch below does not swallow it
            // if the constructor does not fail.
            throw new AssertionError("a missing template must fail");
        } catch (Exception e) {
            assertEquals("Szablon o nazwie brak_szablonu nie istnieje", e.getMessage());
        }
    }
}
