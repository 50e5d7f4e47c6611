/*
 * Integration test of the documents endpoints, run through MockMvc against the full web
 * application context. It starts a label process and uploads a file with one index value into the
 * process's first opened task. It then checks the file out and back in to make a second version,
 * and confirms that both the task's document list and the archive search see only that version.
 * Finally it checks that a template row inserted straight into the database is listed. Every
 * json() call shares one session logged in as admin, so the check-out lock taken first belongs to
 * that user.
 */
package com.valdador.pwfl.form.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

public class DocumentsControllerTest extends ArchiveTestSupport {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityFinder activityFinder;

    /**
     * Shared by every json() call, so the admin login set in the test carries across requests; the
     * rejected second check-out sets its own session user instead.
     */
    private final MockHttpSession session = new MockHttpSession();

    /**
     * Setting servlet path "/api" lets the "/api/form/..." URI reach the api dispatcher. No status
     * is checked here, so an error response shows up as a parse failure or a missing JSON node,
     * not a failed status assertion.
     */
    private JsonNode json(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.servletPath("/api").session(session)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * The first argument is the multipart part name ("files" for upload, "file" for check-in). The
     * original file name is always "faktura.txt", which the upload assertion relies on.
     */
    private static MockMultipartFile file(String name, String text) {
        return new MockMultipartFile(name, "faktura.txt", "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadedDocumentGetsANewVersionByCheckOutAndCheckInOfItsHolderAndIsFoundInTheArchive() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
        DocumentClass documentClass = documentClass(false, "Numer");
        // The index id becomes the key in the "indexes[id]" request parameters, which carry index
        // values to upload and to search.
        String numberId = String.valueOf(indexId(documentClass, "Numer"));
        String processId = processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety", new HashMap<>()));
        // The upload goes into the first opened task of the new process, and later calls pass the
        // same activity id.
        String activityId = activityFinder.findOpenedActivities(processId).get(0).getActivityId();

        JsonNode uploaded = json(mvc, multipart("/api/form/documents/upload/json").file(file("files", "FV 1")).param("processId", processId)
                .param("activityId", activityId).param("documentClassId", documentClass.getId().toString()).param("indexes[" + numberId + "]", "FV/1"));
        // The upload answers with an array holding one entry per uploaded file.
        String fileId = uploaded.get(0).get("id").asText();
        assertEquals("faktura.txt", uploaded.get(0).get("fileName").asText());

        assertTrue(json(mvc, get("/api/form/documents/checkOut").param("fileId", fileId)).get("success").asBoolean());
        // While admin holds the check-out, a second check-out by "jan" makes the controller throw,
        // and MockMvc rethrows that wrapped in NestedServletException.
        assertThrows(NestedServletException.class, () -> mvc.perform(get("/api/form/documents/checkOut").param("fileId", fileId)
                .servletPath("/api").sessionAttr("username", "jan")));
        // The actions menu offers "undoCheckOut" only because the session user is the one holding
        // the lock.
        assertTrue(json(mvc, get("/api/form/documents/showDocumentActionsMenu").param("fileId", fileId).param("activityId", activityId))
                .get("json").asText().contains("undoCheckOut"));
        // Check-in names the checked-out file as parentFileId, so the new content becomes its next
        // version, and the response redirects back to the task page.
        mvc.perform(multipart("/api/form/documents/checkIn").file(file("file", "FV 1 korekta")).servletPath("/api").session(session)
                .param("parentFileId", fileId).param("comment", "korekta").param("processId", processId).param("activityId", activityId))
                .andExpect(redirectedUrl("/ProcesActivity.do?activityId=" + activityId + "&processKey=" + processId));

        JsonNode documents = json(mvc, get("/api/form/documents/get").param("processId", processId).param("activityId", activityId)
                .param("isHistory", "false"));
        // Still one document at version 2, so check-in replaced the listed file rather than adding
        // a second one.
        assertEquals(1, documents.size());
        assertEquals(2, documents.get(0).get("version").asInt());

        JsonNode found = json(mvc, get("/api/form/documents/searchInArchive").param("documentClassId", documentClass.getId().toString())
                .param("indexes[" + numberId + "]", "FV/1"));
        assertEquals(1, found.get("total").asInt());
        // The archive hit is compared with the listed document's fileId, not the uploaded one,
        // because the new version has its own id.
        assertEquals(documents.get(0).get("fileId").asText(), found.get("data").get(0).get("fileId").asText());

        // unique() makes the template name distinct on each run, which is why the check below
        // matches on the "Szablon" prefix.
        new JdbcTemplate(dataSource).update("insert into pm_document_templates (name, process_id, template_path) values (?, 'etykiety', 'x.docx')",
                unique("Szablon"));
        assertTrue(json(mvc, get("/api/form/documents/getDocumentTemplates").param("processDefId", "etykiety")).findValuesAsText("name")
                .stream().anyMatch(name -> name.startsWith("Szablon")));
    }
}
