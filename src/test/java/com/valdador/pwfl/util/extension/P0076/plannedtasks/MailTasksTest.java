/*
 * Runs the scheduled mail tasks end to end. setUp starts a GreenMail SMTP server on a free port
 * and points the mail system parameters at it. Each test seeds users, stored queries or files,
 * then registers a task row through runTask, which makes the runner execute the due tasks. The
 * test waits for the delivered mails and compares their bodies by recipient. Seeded names carry
 * the per-instance run suffix so they differ from rows of other runs, and tearDown removes the
 * parameters and stops the server.
 */
package com.valdador.pwfl.util.extension.P0076.plannedtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.util.scheduledTasks.ScheduledTasksRunner;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The scheduled mail tasks, run by the program's runner and delivered to a local SMTP server. */
public class MailTasksTest extends ContextTest {

    /**
     * Three parameter keys, paired by index with the values written in setUp.
     */
    private static final String[] MAIL_PARAMETERS = {"DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER", "DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO",
        "DEFAULTMAILMESSAGEHANDLER_EMAIL"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ScheduledTasksRunner runner;

    @Autowired
    private ProcessService processService;

    /**
     * Suffix appended to users, groups, query ids and locations so each test instance works on its
     * own names.
     */
    private final String run = "m" + System.nanoTime();

    private JdbcTemplate jdbc;

    private GreenMail greenMail;

    @Before
    public void setUp() {
        jdbc = new JdbcTemplate(dataSource);
        // dynamicPort lets the server pick a free port, so the actual port is read back after
        // start.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        String[] values = {"localhost", String.valueOf(greenMail.getSmtp().getPort()), "workflow@localhost"};
        for (int i = 0; i < MAIL_PARAMETERS.length; i++) {
            // The upsert replaces any existing value; tearDown deletes all three keys afterwards.
            jdbc.update("insert into pm_systemparameters (parameter_key, parameter_value) values (?, ?)"
                    + " on conflict (parameter_key) do update set parameter_value = excluded.parameter_value", MAIL_PARAMETERS[i], values[i]);
        }
    }

    @After
    public void tearDown() {
        // The cast passes the array as the varargs themselves, binding one key to each of the
        // three placeholders.
        jdbc.update("delete from pm_systemparameters where parameter_key in (?, ?, ?)", (Object[]) MAIL_PARAMETERS);
        greenMail.stop();
    }

    private String user(String name, String... groups) {
        String userName = name + run;
        // The next objectid is computed inside the insert as max plus 1, or 1 on an empty table
        // via coalesce; the address is the user name at localhost, the key that mails() returns.
        jdbc.update("insert into usertable (objectid, userid, firstname, email) select coalesce(max(objectid), 0) + 1, ?, ?, ? from usertable",
                userName, name, userName + "@localhost");
        for (String group : groups) {
            // A group is created once; on conflict lets further users join an existing group.
            jdbc.update("insert into grouptable (groupid) values (?) on conflict do nothing", group + run);
            jdbc.update("insert into groupuser (groupid, userid) select g.objectid, u.objectid from grouptable g, usertable u"
                    + " where g.groupid = ? and u.userid = ?", group + run, userName);
        }
        return userName;
    }

    private String file(String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private void runTask(Class<?> type, String method, String... params) {
        // The task is named after its method and due one second in the past, so the runner treats
        // it as due at once; its parameters are stored with 1-based positions in the given order.
        long id = jdbc.queryForObject("insert into pm_scheduled_tasks (name, class_name, method_name, next_run) values (?, ?, ?, ?) returning id",
                Long.class, method, type.getName(), method, new Timestamp(System.currentTimeMillis() - 1000));
        for (int i = 0; i < params.length; i++) {
            jdbc.update("insert into pm_scheduled_task_params (task_id, position, value) values (?, ?, ?)", id, i + 1, params[i]);
        }
        runner.runDueTasks();
    }

    /** The contents of the mails received so far, by recipient. */
    private Map<String, String> mails() throws Exception {
        // Keyed by the first recipient, so a second mail to one address replaces the first; counts
        // are therefore checked on getReceivedMessages. For a multipart message the first body
        // part is taken as the text.
        Map<String, String> mails = new HashMap<>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            Object content = message.getContent();
            mails.put(message.getAllRecipients()[0].toString(),
                    (String) (content instanceof MimeMultipart ? ((MimeMultipart) content).getBodyPart(0).getContent() : content));
        }
        return mails;
    }

    @Test
    public void tasksOfTheStoredQueryAreMailedToTheirUsersOnceExceptToExcludedGroups() throws Exception {
        String first = user("a");
        String second = user("b");
        String excluded = user("c", "wykluczeni");
        // The stored query yields three task rows with id, userid, nr and opis; the third belongs
        // to the user in the excluded group.
        jdbc.update("insert into pm_cust_queries (queryid, query) values (?, ?)", run, "select * from (values (cast(1 as bigint), '" + first
                + "', 'KP/1', 'Pismo'), (cast(2 as bigint), '" + second + "', 'KP/2', 'Faktura'), (cast(3 as bigint), '" + excluded
                + "', 'KP/3', 'Umowa')) t (id, userid, nr, opis)");
        // The part between @@rows@@ and @@end_rows@@ is repeated for each row with @@column@@
        // replaced, e.g. "<ul><li>KP/1 Pismo</li></ul>" for the first user.
        String template = file("<ul>@@rows@@<li>@@nr@@ @@opis@@</li>@@end_rows@@</ul>");

        // Arguments: subject, template path, query id, columns, a flag and the excluded group; the
        // same task runs twice, and only two mails in total are expected, so rows already mailed
        // are not sent again.
        runTask(EmailTasksSender.class, "sendEmailMessagesWithTasks", "Zadania", template, run, "nr,opis", "false", "wykluczeni" + run);
        runTask(EmailTasksSender.class, "sendEmailMessagesWithTasks", "Zadania", template, run, "nr,opis", "false", "wykluczeni" + run);

        // Returns true once at least two mails have arrived within five seconds.
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        Map<String, String> mails = mails();
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertEquals("<ul><li>KP/1 Pismo</li></ul>", mails.get(first + "@localhost"));
        assertEquals("<ul><li>KP/2 Faktura</li></ul>", mails.get(second + "@localhost"));
        assertEquals("Zadania", greenMail.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void aTemplateThatCannotBeReadFailsTheRun() throws Exception {
        jdbc.update("insert into pm_cust_queries (queryid, query) values (?, ?)", run, "select * from (values (cast(1 as bigint), '"
                + user("a") + "', 'KP/1')) t (id, userid, nr)");
        // A path in the temporary folder that is never created.
        String missing = new File(folder.getRoot(), "brak.html").getPath();

        // Called directly rather than through the runner, so the IllegalStateException reaches the
        // test.
        assertThrows(IllegalStateException.class,
                () -> new EmailTasksSender().sendEmailMessagesWithTasks("Zadania", missing, run, "nr", "true", ""));
    }

    @Test
    public void scannedFilesAreMovedToTheBackupAndListedToTheUsersOfTheirScanLocation() throws Exception {
        String zielona = user("z");
        user("s");
        // Two scan locations: "ZG"+run belongs to zielona and "SU"+run to the user s; files
        // prefixed "ZG"+run go to zielona, inny.pdf matches neither, and s gets no mail.
        jdbc.update("insert into pm_st_lokalizacja_punktu_skanowania (nazwa_lokalizacji, login) values (?, ?), (?, ?)",
                "ZG" + run, zielona, "SU" + run, "s" + run);
        File monitored = folder.newFolder();
        for (String name : new String[] {"ZG" + run + "_1.pdf", "ZG" + run + "_2.pdf", "inny.pdf"}) {
            Files.write(new File(monitored, name).toPath(), new byte[] {1});
        }
        // The backup folder does not exist before the run.
        File backup = new File(folder.getRoot(), "kopie");

        // Arguments: monitored folder, backup folder, template path and subject.
        runTask(FilesMonitoringListSender.class, "setInputParameters", monitored.getPath(), backup.getPath(),
                file("Pliki:@@rows@@ @@file@@;@@end_rows@@"), "Skany");

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        assertEquals(Collections.singleton(zielona + "@localhost"), mails().keySet());
        // Dropping the header and splitting on ';' leaves the names with spaces around them; split
        // drops the empty string after the last ';'.
        List<String> listed = Arrays.asList(mails().get(zielona + "@localhost").replace("Pliki:", "").split(";"));
        assertEquals(Arrays.asList("ZG" + run + "_1.pdf", "ZG" + run + "_2.pdf"), listed.stream().map(String::trim).sorted().collect(Collectors.toList()));
        // All three files, including the one matching no location, leave the monitored folder and
        // end up in the backup.
        assertEquals(0, monitored.list().length);
        assertEquals(3, backup.list().length);
    }

    @Test
    public void theGroupsUsersGetTheirOpenTasksInOneTableAProcessDefinitionInTheGivenOrder() throws Exception {
        String member = user("g", "powiadomienia");
        user("n");
        // Two processes of different definitions: "etykiety" carries numer_dokumentu and "kw"
        // carries opis_zawartosci.
        String label = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety",
                Collections.singletonMap("numer_dokumentu", "ET/" + run)));
        Map<String, Object> letterVariables = new HashMap<>();
        letterVariables.put("opis_zawartosci", "KW/" + run);
        letterVariables.put("sposob_obslugi", "OBSŁUGA RĘCZNA");
        String letter = processService.createProcess(new ProcessBuilderDefinition("kw", "admin", null, "stelmet_poczta_wychodza", letterVariables));
        for (String processId : new String[] {label, letter}) {
            // Assigns every activity of both processes to the group member, so each shows up among
            // that member's open tasks.
            jdbc.update("insert into assignmentstable (oid, activity, activityid, activityprocessid, resourceid)"
                    + " select nextval('objectid_seq'), oid, id, processid, ? from activities where processid = ?", member, processId);
        }
        // Numbered sections tab_1 and tab_2 follow the order "kw;etykiety", so kw tasks fill the
        // first and etykiety tasks the second; @taskname@ and @variable@ are replaced per task
        // row.
        String template = file("<h1>KW</h1>@@rows@@tab_1<p>@taskname@: @opis_zawartosci@</p>@@end_rows@@tab_1"
                + "<h1>ET</h1>@@rows@@tab_2<p>@taskname@: @numer_dokumentu@</p>@@end_rows@@tab_2");

        // The user n is not in the group, which is why only the member's address appears in the
        // mails.
        runTask(GroupMessagesSender.class, "setInputParameters", template, "kw;etykiety", "powiadomienia" + run, "Zadania zbiorcze");

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        assertEquals(Collections.singletonMap(member + "@localhost",
                "<h1>KW</h1><p>Zlecenie wysyłki: KW/" + run + "</p><h1>ET</h1><p>Dane etykiet: ET/" + run + "</p>"), mails());
    }
}
