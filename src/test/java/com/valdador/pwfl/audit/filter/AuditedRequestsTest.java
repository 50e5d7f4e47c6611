/*
 * Builds one MockMvc with a freshly initialised AuditFilter for each test, and sends every request
 * with a session whose "username" is a name unique to the test instance. newest(type, userName)
 * therefore finds only audits this test produced. upload builds a multipart body for the first
 * opened activity of a process made by labelProcess. details calls GetAuditDetails to read back
 * how an audit's params are labelled.
 */
package com.valdador.pwfl.audit.filter;

import static com.valdador.pwfl.audit.filter.AuditFilterTest.newest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.servlet.GetAuditDetails;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** Requests to the program's controllers through AuditFilter, as web.xml chains them, and the audits they leave. */
public class AuditedRequestsTest extends ArchiveTestSupport {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private DocumentsService documentsService;

    private MockMvc mvc;

    /**
     * The shared session carries the user name that the filter records as the audit's user.
     */
    private final MockHttpSession session = new MockHttpSession();

    /**
     * The name is unique per test instance, so audits left by other tests or earlier runs cannot
     * be mistaken for this test's audit.
     */
    private final String userName = unique("audytowany");

    @Before
    public void setUp() throws Exception {
        AuditFilter filter = new AuditFilter();
        filter.init(new MockFilterConfig());
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filter).build();
        session.setAttribute("username", userName);
    }

    /**
     * Builds one text field of a multipart body. The "XYZ" boundary must match the one declared in
     * upload's content type.
     */
    private static String part(String name, String value) {
        return "--XYZ\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    /**
     * Takes the first opened activity of the process as the upload target, then sends the ids, a
     * description and one small text file in a body that ends with the closing boundary.
     */
    private MockHttpServletRequestBuilder upload(DocumentClass documentClass, String processId) {
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();
        String body = part("processId", processId) + part("activityId", activityId) + part("documentClassId", documentClass.getId().toString())
                + part("description", "Umowa najmu")
                + "--XYZ\r\nContent-Disposition: form-data; name=\"files\"; filename=\"plik.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "treść\r\n--XYZ--\r\n";
        return post("/api/form/documents/upload").servletPath("/api").session(session)
                .contentType("multipart/form-data; boundary=XYZ").content(body.getBytes(StandardCharsets.UTF_8));
    }

    private String labelProcess() {
        // Starts a process from the "etykiety" definition as admin and returns its id, which
        // upload needs to find an opened activity.
        return processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
    }

    /**
     * Calls GetAuditDetails directly and returns only the detailsInfo array, which lists the
     * audit's params with their labels.
     */
    private static JSONArray details(Audit audit) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/details");
        request.setParameter("auditId", String.valueOf(audit.getId()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new GetAuditDetails().doGet(request, response);
        return new JSONObject(response.getContentAsString()).getJSONObject("auditDetails").getJSONArray("detailsInfo");
    }

    @Test
    public void anXhrUploadReachesTheHandlerWithItsFileAndIsAuditedWithItsFields() throws Exception {
        String processId = labelProcess();
        // The X-Requested-With header marks the upload as an XHR request.
        mvc.perform(upload(documentClass(false), processId).header("X-Requested-With", "XMLHttpRequest"));
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();
        // Exactly one document is expected under that activity, showing the file reached the
        // handler after the filter read the fields.
        assertEquals(1, documentsService.getAll(processId, activityId, false).size());
        String params = newest("AUDIT_UPLOAD_FILE_FROM_PROCESS", userName).getAuditParams();
        assertTrue(params, params.contains("description=Umowa najmu@AUDIT_PARAM@files=plik.txt"));
    }

    @Test
    public void anUploadRefusedForItsSizeIsAuditedAsAFailure() throws Exception {
        // The class is built here rather than through documentClass so that its max file size can
        // be set to 1 and the uploaded file refused.
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(unique("Klasa"));
        documentClass.setDirectory(ServiceFactory.getArchiveStorageService().getDirectory(1L));
        documentClass.setMaxFileSize(1L);
        ServiceFactory.getDocumentClassService().createDocumentClass(documentClass);
        mvc.perform(upload(documentClass, labelProcess()));
        assertFalse(newest("AUDIT_UPLOAD_FILE_FROM_PROCESS", userName).isAuditSuccess());
    }

    @Test
    public void aControllerThatRethrowsAfterItsFailedAuditLeavesTheAudit() {
        // The body makes the controller fail; it audits the failure and rethrows, so perform
        // throws while the failed audit stays stored.
        assertThrows(Exception.class, () -> mvc.perform(post("/api/password/policy/profiles/priorities/update").servletPath("/api")
                .session(session).contentType(MediaType.APPLICATION_JSON).content("[987654321]")));
        assertFalse(newest("AUDIT_PASSWORD_PROFILE_PRIORITY_CHANGED", userName).isAuditSuccess());
    }

    @Test
    public void theDetailsOfPasswordAuditsNameEveryStoredParam() throws Exception {
        // The current password is wrong, yet the change is still audited under the session user,
        // with the target user name as its only param.
        mvc.perform(post("/api/password/change").servletPath("/api").session(session)
                .param("username", "admin").param("currentPassword", "wrong").param("password", "Nowe1haslo"));
        JSONArray changed = details(newest("AUDIT_CHANGE_PASSWORD", userName));
        assertEquals(1, changed.length());
        // The stored "username" param is shown with the label "Użytkownik".
        assertEquals("Użytkownik", changed.getJSONObject(0).getString("paramName"));
        assertEquals("admin", changed.getJSONObject(0).getString("paramValue"));

        mvc.perform(post("/api/password/policy/profile/create").servletPath("/api").session(session)
                .contentType(MediaType.APPLICATION_JSON).content("{\"profileKey\":\"\",\"minLength\":8}"));
        JSONArray created = details(newest("AUDIT_PASSWORD_PROFILE_CREATED", userName));
        // A created profile stores seven params, and the second of them is the minimum length,
        // shown with its label and the value 8.
        assertEquals(7, created.length());
        assertEquals("Minimalna długość hasła", created.getJSONObject(1).getString("paramName"));
        assertEquals("8", created.getJSONObject(1).getString("paramValue"));
    }

    @Test
    public void aLoginIsAuditedWithItsSuccess() throws Exception {
        String stranger = unique("nieznany");
        // A fresh session is used, so the login is not attributed to the test's session user.
        MockHttpSession loginSession = new MockHttpSession();
        mvc.perform(post("/api/authentication/login").servletPath("/api").session(loginSession)
                .param("username", stranger).param("password", "admin"));
        // A failed login by an unknown name is stored under ManualAuditBuilder.UNKNOWN, with only
        // the username param and no password.
        Audit failed = newest("AUDIT_LOG_IN", ManualAuditBuilder.UNKNOWN);
        assertFalse(failed.isAuditSuccess());
        assertEquals("username=" + stranger, failed.getAuditParams());

        mvc.perform(post("/api/authentication/login").servletPath("/api").session(loginSession)
                .param("username", "admin").param("password", "admin"));
        // A successful login is stored under the name that logged in.
        assertTrue(newest("AUDIT_LOG_IN", "admin").isAuditSuccess());
    }
}
