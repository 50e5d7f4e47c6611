/*
 * Checks the scheduled OutOfDateTasksMailSender job end to end: it is registered as a
 * pm_scheduled_tasks row naming its class and method, with three positional parameters (subject,
 * template path, excluded group). The ScheduledTasksRunner then runs it because it is due. Two
 * letters get deadlines an hour apart around now, the Kancelaria role holds two users with one of
 * them in the excluded group, and GreenMail must receive exactly one message: to the other user,
 * filled from the overdue letter.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.plannedtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class OutOfDateTasksMailSenderTest extends CorrespondenceTestSupport {

    @Autowired
    private ScheduledTasksRunner runner;

    /** A letter whose registration (held by the registry's users) has its deadline at the time. */
    private String letterDueAt(long time, String number) {
        // Returns the activity id, not the process id, because the mail template reports the
        // task's activity.
        String processId = startKp("id_dokumentu", number, "nip", "7770001", "opis_dokumentu", "Wezwanie");
        String activityId = openedActivity(processId);
        // The deadline row is linked through the engine's internal oids of process and activity,
        // looked up by the activity's string id; the time limit is epoch milliseconds.
        jdbc().update("insert into deadlines (oid, process, activity, timelimit) select nextval('objectid_seq'), p.oid, a.oid, ?"
                + " from activities a join processes p on p.oid = a.process where a.id = ?", time, activityId);
        return activityId;
    }

    @Test
    public void theUsersOfOverdueTasksGetTheTemplateFilledWithTheLettersDataExceptTheExcludedGroup() throws Exception {
        long anna = user("kp_odb1", "Anna", "Pierwsza", "anna@localhost");
        long beata = user("kp_odb2", "Beata", "Druga", "beata@localhost");
        group("kp_wykluczeni", null, beata);
        role("stelmet_pp:kp:kancelaria", "Kancelaria", anna, beata);
        // One minute in the past, so this letter is overdue; the next one is due an hour ahead and
        // must produce no mail.
        String overdue = letterDueAt(System.currentTimeMillis() - 60000, "PKT990000001");
        letterDueAt(System.currentTimeMillis() + 3600000, "PKT990000002");
        File template = File.createTempFile("przeterminowane", ".html");
        Files.write(template.toPath(), "Zadanie @activityid@ pisma @id_dokumentu@ (@nip@, @opis_dokumentu@)".getBytes(StandardCharsets.UTF_8));
        // next_run one second in the past makes the task due at once; returning id provides the
        // key its parameter rows refer to.
        long task = jdbc().queryForObject("insert into pm_scheduled_tasks (name, class_name, method_name, next_run) values"
                + " ('przeterminowane', ?, 'sendOutOfDateTasksEmailMessage', ?) returning id", Long.class,
                OutOfDateTasksMailSender.class.getName(), new Timestamp(System.currentTimeMillis() - 1000));
        String[] parameters = {"Przeterminowane zadanie", template.getPath(), "kp_wykluczeni"};
        // Parameter positions are stored 1-based, in the order subject, template, excluded group.
        for (int i = 0; i < parameters.length; i++) {
            jdbc().update("insert into pm_scheduled_task_params (task_id, position, value) values (?, ?, ?)", task, i + 1, parameters[i]);
        }
        GreenMail greenMail = mailServer();
        try {
            runner.runDueTasks();

            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            // Exactly one message: Beata is in kp_wykluczeni and the second letter is not yet
            // overdue.
            assertEquals(1, greenMail.getReceivedMessages().length);
            MimeMessage message = greenMail.getReceivedMessages()[0];
            assertEquals("anna@localhost", message.getAllRecipients()[0].toString());
            assertEquals("Przeterminowane zadanie", message.getSubject());
            // The body is the raw template with @activityid@ replaced by the overdue activity's id
            // and the other placeholders taken from that letter's variables.
            assertEquals("Zadanie " + overdue + " pisma PKT990000001 (7770001, Wezwanie)", message.getContent());
        } finally {
            greenMail.stop();
        }
    }
}
