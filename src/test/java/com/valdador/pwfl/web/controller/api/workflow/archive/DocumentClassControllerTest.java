/*
 * Checks the document class index endpoints: adding an index records an audit entry in the request
 * and the index then appears in the listing, a duplicate name is refused with 406 and a failed
 * audit, and renaming works while changing the type of an index tied to a link is refused.
 * documentClass, indexId and unique come from ArchiveTestSupport. Requests share one admin mock
 * session and use servletPath /api. index posts a JSON body to one operation under a class's
 * indexes path and asserts the expected status before returning the result.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.util.FinderFactory;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class DocumentClassControllerTest extends ArchiveTestSupport {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    private MockMvc mvc;

    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        session.setAttribute("username", "admin");
    }

    /**
     * The status is asserted only when perform returns; a request that throws never reaches it,
     * which is why the type-change case below wraps the call in assertThrows.
     */
    private MvcResult index(DocumentClass documentClass, String operation, String json, int status) throws Exception {
        return mvc.perform(post("/api/documents/classes/" + documentClass.getId() + "/indexes/" + operation).servletPath("/api")
                .session(session).contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().is(status)).andReturn();
    }

    /**
     * Fails unless the GET answers 200, then parses the body as JSON.
     */
    private JsonNode json(String path) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(get(path).servletPath("/api").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void addsAnAuditedIndexAndListsIt() throws Exception {
        DocumentClass documentClass = documentClass(false);
        // The controller leaves an AuditWrapper as the "audit" request attribute, which is read
        // back here.
        AuditWrapper audit = (AuditWrapper) index(documentClass, "add", "{\"name\":\"Kontrahent\",\"type\":\"string\","
                + "\"values\":[\"A\",\"B\"],\"indexPatterns\":[{\"pattern\":\"-\",\"replacement\":\"\",\"isRegex\":false}]}", 200)
                .getRequest().getAttribute("audit");
        assertTrue(audit.isAuditSuccess());
        assertEquals("AUDIT_ADD_DOC_CLASS_INDEX", audit.getAuditType());
        // Audit params are "name=value" entries separated by @AUDIT_PARAM@; a pattern is written
        // as pattern->replacement(regex=...), so "-" with an empty replacement gives
        // "-->(regex=false)".
        assertTrue(audit.getAuditParams().contains("indexName=Kontrahent@AUDIT_PARAM@"));
        assertTrue(audit.getAuditParams().contains("indexPattern=-->(regex=false)"));

        JsonNode indexes = json("/api/documents/classes/" + documentClass.getId() + "/indexes");
        assertEquals("Kontrahent", indexes.get(0).get("nameTranslated").asText());
        // The index's values come back as one string joined with ";": ["A","B"] becomes "A;B".
        assertEquals("A;B", indexes.get(0).get("values").asText());
        assertEquals("-", indexes.get(0).get("patterns").get(0).get("pattern").asText());
        assertTrue(json("/api/documents/classes").findValuesAsText("name").contains(documentClass.getName()));

        // A second index with the same name is answered with 406, and its audit entry is marked as
        // failed.
        MvcResult duplicate = index(documentClass, "add", "{\"name\":\"Kontrahent\",\"type\":\"string\"}", 406);
        assertFalse(((AuditWrapper) duplicate.getRequest().getAttribute("audit")).isAuditSuccess());
    }

    @Test
    public void anIndexKeepsItsTypeWhileALinkConnectsIt() throws Exception {
        DocumentClass documentClass = documentClass(false, "Numer");
        Long indexId = indexId(documentClass, "Numer");
        // Renaming while keeping the type succeeds, as the finder read-back shows.
        index(documentClass, "update", "{\"id\":" + indexId + ",\"name\":\"Numer faktury\",\"type\":\"string\"}", 200);
        assertEquals("Numer faktury", FinderFactory.getDocumentClassIndexFinder().findById(indexId).getName());

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The link rows are inserted with plain SQL, using INSERT ... RETURNING to get the
        // generated ids.
        Long linkId = jdbc.queryForObject("INSERT INTO pm_links (name) VALUES (?) RETURNING id", Long.class, unique("Powiązanie"));
        Long linkIndexId = jdbc.queryForObject("INSERT INTO pm_link_indexes (link_id, name, type) VALUES (?, 'Numer', 'string')"
                + " RETURNING id", Long.class, linkId);
        // This connection ties the link's index to the class index, which is what blocks a type
        // change.
        jdbc.update("INSERT INTO pm_link_connections (link_id, link_index_id, index_id) VALUES (?, ?, ?)", linkId, linkIndexId, indexId);
        // Changing the type to integer throws out of perform, so the 500 passed to index is never
        // checked; the cause must be LinkExistsForIndexException.
        Exception refused = assertThrows(Exception.class, () -> index(documentClass, "update",
                "{\"id\":" + indexId + ",\"name\":\"Numer faktury\",\"type\":\"integer\"}", 500));
        assertTrue(refused.getCause() instanceof LinkExistsForIndexException);
        // The refused update leaves the stored type as string.
        assertEquals("string", FinderFactory.getDocumentClassIndexFinder().findById(indexId).getType());
    }
}
