/*
 * Sends a notification through the system SMTP settings to an in-process GreenMail server. The
 * server starts on a free port, the system parameters are pointed at it, and an HTML template with
 * an @nr@ placeholder and a recipient user are registered. NotificationEmailSender then sends the
 * message. The test checks the subject with Polish letters, the recipient and the body with the
 * placeholder filled. The finally block removes the SMTP parameters and stops the server even when
 * an assertion fails.
 */
package com.valdador.cuf.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.tools.NotificationEmailSender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class MailSenderTest extends ContextTest {

    @Autowired
    private DataSource dataSource;

    /**
     * ON CONFLICT turns the insert into an update, so a parameter that already exists is
     * overwritten instead of failing on the duplicate key.
     */
    private void parameter(JdbcTemplate jdbc, String key, String value) {
        jdbc.update("insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)"
                + " on conflict (parameter_key) do update set parameter_value = excluded.parameter_value", key, value);
    }

    @Test
    public void notificationFromATemplateIsDeliveredThroughTheSystemSmtpServer() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // One value per run serves as the template name and as the recipient's user id.
        String run = "mail" + System.nanoTime();
        try {
            parameter(jdbc, "DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER", "localhost");
            parameter(jdbc, "DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO", String.valueOf(greenMail.getSmtp().getPort()));
            parameter(jdbc, "DEFAULTMAILMESSAGEHANDLER_EMAIL", "workflow@localhost");
            File template = File.createTempFile("template", ".html");
            Files.write(template.toPath(), "<p>Zadanie @nr@ czeka</p>".getBytes(StandardCharsets.UTF_8));
            jdbc.update("insert into pm_document_templates (name, template_path) values (?, ?)", run, template.getPath());
            // Takes an object id 1000 above the current maximum in the same statement and gives
            // that user the address the message must reach.
            jdbc.update("insert into usertable (objectid, userid, email) select coalesce(max(objectid), 0) + 1000, ?, ? from usertable",
                    run, "odbiorca@localhost");

            // The map value "KP/1" replaces @nr@ in the template. The template name and the user
            // id are both the run value.
            new NotificationEmailSender(Collections.singletonMap("nr", "KP/1"), run).sendNotification(run, "Nowe zadanie żółć");

            // Waits up to 5000 ms for exactly one message to arrive.
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage message = greenMail.getReceivedMessages()[0];
            assertEquals("Nowe zadanie żółć", message.getSubject());
            assertEquals("odbiorca@localhost", message.getAllRecipients()[0].toString());
            // The body is the first part of the multipart message and must be the template with
            // the placeholder filled.
            assertEquals("<p>Zadanie KP/1 czeka</p>", ((MimeMultipart) message.getContent()).getBodyPart(0).getContent());
        } finally {
            // Removes the SMTP settings, so parameters pointing at this short-lived server do not
            // remain.
            jdbc.update("delete from pm_systemparameters where parameter_key in ('DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER',"
                    + " 'DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO', 'DEFAULTMAILMESSAGEHANDLER_EMAIL')");
            greenMail.stop();
        }
    }
}
