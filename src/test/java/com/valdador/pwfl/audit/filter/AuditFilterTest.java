/*
 * Runs requests through AuditFilter and reads back the audit it stores, using newest to fetch the
 * latest audit of one type for one user. The tests cover a Struts-style action that succeeds and
 * adds an extra param, a chain that throws, and a multipart body that the filter reads for params
 * while leaving it for the handler. A MockMvc call to a controller covers the case where the
 * controller leaves its own manual audit. GetAuditDetails is then called to check how stored
 * params are decoded into labelled fields.
 */
package com.valdador.pwfl.audit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.servlet.GetAuditDetails;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class AuditFilterTest extends ArchiveTestSupport {

    @Autowired
    private WebApplicationContext context;

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own filter,
     * which setUp initialises before use.
     */
    private final AuditFilter filter = new AuditFilter();

    @Before
    public void setUp() throws Exception {
        filter.init(new MockFilterConfig());
    }

    /**
     * Asks the audit service for a page of one audit, filtered by type and user and sorted on
     * auditId with the false flag. The tests read that page as the latest matching audit. If
     * nothing matches, get(0) throws, which makes the calling test fail.
     */
    static Audit newest(String type, String userId) {
        FilterConfig filterConfig = new FilterConfig();
        filterConfig.setAuditTypes(Collections.singletonList(type));
        filterConfig.setUserId(userId);
        return AuditServiceFactory.getAuditService().getAudits("auditId", false, 0, 1, filterConfig).getAudits().get(0);
    }

    @Test
    public void recordsARequestToAnAuditedActionWithItsSuccessAndExtraParamAndDecodesIt() throws Exception {
        String name = unique("Audytowana");
        MockHttpServletRequest request = request("/AddDocClass.do", "admin");
        request.setParameter("docclassName", name);
        request.setParameter("directoryName", "1");
        request.setParameter("maxFileSize", "10");
        // The password param is sent so the stored params can be checked for masking.
        request.setParameter("password", "tajne");
        // The chain runs the real action through perform. Its checked exceptions are wrapped in
        // ServletException because the FilterChain lambda may only throw that or IOException.
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            try {
                perform(request);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        });

        // The new class's id is what the filter is expected to append as the extra param.
        DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass(name);
        Audit audit = newest("AUDIT_ADD_DOCCLASS", "admin");
        assertTrue(audit.isAuditSuccess());
        assertEquals("127.0.0.1", audit.getIpAddress());
        assertTrue(audit.getAuditParams().contains("docclassName=" + name));
        // Params are joined with "@AUDIT_PARAM@", and the extra docClassId param comes after the
        // request params, at the very end.
        assertTrue(audit.getAuditParams().endsWith("@AUDIT_PARAM@docClassId=" + documentClass.getId()));
        // The password value is stored as five asterisks, never as the value that was sent.
        assertTrue(audit.getAuditParams().contains("password=*****"));

        MockHttpServletRequest detailsRequest = new MockHttpServletRequest("GET", "/details");
        detailsRequest.setParameter("auditId", String.valueOf(audit.getId()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new GetAuditDetails().doGet(detailsRequest, response);
        JSONObject details = new JSONObject(response.getContentAsString()).getJSONObject("auditDetails");
        // GetAuditDetails turns the stored type into its display name and the docclassName param
        // into a labelled field, which is the first entry in detailsInfo.
        assertEquals("Dodanie klasy dokumentów", details.getJSONObject("mainInfo").getString("auditType"));
        assertEquals("Klasa dokumentów", details.getJSONArray("detailsInfo").getJSONObject(0).getString("paramName"));
        assertEquals(name, details.getJSONArray("detailsInfo").getJSONObject(0).getString("paramValue"));
    }

    @Test
    public void recordsAFailureWhenTheHandlerThrows() throws Exception {
        MockHttpServletRequest request = request("/ChangeAction.do", "jan");
        // The chain marks the request as successful and then throws. The filter must still pass
        // the exception on, which assertThrows checks, and the thrown error must outweigh the
        // attribute, so the audit is stored as failed.
        assertThrows(ServletException.class, () -> filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            req.setAttribute("auditSuccess", true);
            throw new ServletException("boom");
        }));
        assertFalse(newest("AUDIT_EDIT_DOC_CLASS_ACTION", "jan").isAuditSuccess());
    }

    @Test
    public void readsMultipartParamsAndLeavesTheBodyToTheHandler() throws Exception {
        MockHttpServletRequest request = request("/api/form/documents/upload", "admin");
        // The servlet path is set to "/api" so the request is matched as that upload endpoint.
        request.setServletPath("/api");
        request.setContentType("multipart/form-data; boundary=XYZ");
        request.setContent(("--XYZ\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\nOpis\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"files\"; filename=\"plik.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "treść\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8));
        request.setCharacterEncoding("UTF-8");
        List<FileItem> items = new ArrayList<>();
        // The handler parses the multipart body itself after the filter has read the params from
        // it. It can only get both parts if the filter leaves the body readable.
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            try {
                items.addAll(new ServletFileUpload(new DiskFileItemFactory()).parseRequest((HttpServletRequest) req));
            } catch (Exception e) {
                throw new ServletException(e);
            }
        });
        // Item 1 is the file part, and its non-ASCII content must arrive intact in UTF-8.
        assertEquals("treść", items.get(1).getString("UTF-8"));
        // For the file field, the stored params hold the uploaded file's name, not its content.
        assertTrue(newest("AUDIT_UPLOAD_FILE_FROM_PROCESS", "admin").getAuditParams().startsWith("description=Opis@AUDIT_PARAM@files=plik.txt"));
    }

    @Test
    public void recordsTheManualAuditThatAControllerLeaves() throws Exception {
        DocumentClass documentClass = documentClass(false);
        MockMvcBuilders.webAppContextSetup(context).addFilters(filter).build().perform(post("/api/documents/classes/" + documentClass.getId() + "/indexes/add").servletPath("/api")
                        .sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"Numer\",\"type\":\"string\"}"));
        Audit audit = newest("AUDIT_ADD_DOC_CLASS_INDEX", "admin");
        assertTrue(audit.isAuditSuccess());
        assertEquals("127.0.0.1", audit.getIpAddress());
        // MockMvc runs the request on the calling thread, so the stored thread id equals this test
        // thread's name.
        assertEquals(Thread.currentThread().getName(), audit.getThreadId());
        // The controller's own params, docclassId and then indexName, are what get stored, not the
        // JSON body.
        assertTrue(audit.getAuditParams().startsWith("docclassId=" + documentClass.getId() + "@AUDIT_PARAM@indexName=Numer"));
    }
}
