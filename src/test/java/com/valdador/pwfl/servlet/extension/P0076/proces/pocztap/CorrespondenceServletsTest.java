/*
 * Drives the correspondence servlets through MockMvc built on the whole web application context
 * and checks what they write to or read from the database through the jdbc() helper of
 * CorrespondenceTestSupport. Tests seed rows with SQL, post form parameters through send or issue
 * GETs through call, then compare the response text and the resulting pm_st_komentarze rows. The
 * class-level @Transactional rolls each test's rows back. The stored-query test opts out of it and
 * deletes its own rows.
 */
package com.valdador.pwfl.servlet.extension.P0076.proces.pocztap;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.CorrespondenceTestSupport;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.datachooser.GetUserListByLocalization;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

@Transactional
public class CorrespondenceServletsTest extends CorrespondenceTestSupport {

    /**
     * MockMvc leaves the servlet path empty unless it is set, so every request also passes this
     * prefix plus the servlet name as its servlet path.
     */
    private static final String SERVLET = "/custom/servlet/";

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * Every request carries the session attribute username=admin, and the body is decoded as UTF-8
     * so Polish characters in answers compare correctly.
     */
    private String call(MockHttpServletRequestBuilder request, String path) throws Exception {
        return mvc.perform(request.servletPath(path).sessionAttr("username", "admin")).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * nameValues is read as alternating name and value, e.g. send("x", "a", "1", "b", "2") posts
     * a=1 and b=2; an odd count fails on the last name with ArrayIndexOutOfBoundsException.
     */
    private String send(String name, String... nameValues) throws Exception {
        MockHttpServletRequestBuilder request = post(SERVLET + name);
        for (int i = 0; i < nameValues.length; i += 2) {
            request.param(nameValues[i], nameValues[i + 1]);
        }
        return call(request, SERVLET + name);
    }

    /**
     * Flattens each comment row to "action|creator|recipient|comments"; action sorts as a number,
     * so 3 comes before 10 as the expected lists show.
     */
    private List<String> comments(String processId) {
        return jdbc().queryForList("select action || '|' || creator || '|' || recipient || '|' || comments from pm_st_komentarze"
                + " where processid = ? order by action, recipient, comments", String.class, processId);
    }

    @Test
    public void theCommentTableOfTheTaskIsSavedPerReceiverKeepingTheDisplayRows() throws Exception {
        String processId = startKp();
        String activityId = openedActivity(processId);
        // Seeds an action-10 row for kp_odb1 and an older action-3 comment "stary"; the expected
        // result keeps the first and no longer holds the second after saving.
        jdbc().update("insert into pm_st_komentarze (processid, activityid, creator, action, recipient, date, comments) values"
                + " (?, ?, 'kp_odb1', 10, 'kp_odb1', '', ''), (?, ?, 'admin', 3, '', '', 'stary')", processId, activityId, processId, activityId);
        // Three display rows: one addressed to "Adresaci" without a login, one to kp_odb1 by
        // login, and one for another activity; "Do wszystkich" is expected for kp_odb1 and
        // kp_odb2, "Do Anny" only for kp_odb1, and "Obce" nowhere.
        String rows = new ObjectMapper().writeValueAsString(Arrays.asList(
                Map.of("tk_activityid", activityId, "tk_autor_login", "admin", "tk_akcja_id", "3", "tk_adresat", "Adresaci", "tk_komentarz", "Do wszystkich"),
                Map.of("tk_activityid", activityId, "tk_autor_login", "admin", "tk_akcja_id", "3", "tk_adresat", "Anna Pierwsza",
                        "tk_adresat_login", "kp_odb1", "tk_komentarz", "Do Anny"),
                Map.of("tk_activityid", "inne", "tk_autor_login", "admin", "tk_akcja_id", "3", "tk_komentarz", "Obce")));

        // receiversList is semicolon-separated; admin is listed there but gets no row in the
        // expected result.
        assertEquals("true", send("saveCommentsData", "processId", processId, "activityId", activityId, "tableData", rows,
                "receiversList", "kp_odb1;kp_odb2;admin", "userName", "admin"));

        assertEquals(Arrays.asList("3|admin|kp_odb1|Do Anny", "3|admin|kp_odb1|Do wszystkich", "3|admin|kp_odb2|Do wszystkich",
                "10|kp_odb1|kp_odb1|"), comments(processId));
    }

    @Test
    public void aDocumentShownIsCommentedOncePerUser() throws Exception {
        String processId = startKp();
        String[] parameters = {"processId", processId, "activityId", openedActivity(processId), "actionId", "5", "userName", "kp_odb1"};

        // The same parameters are posted twice: the first call answers true, the second false, and
        // only one action-5 row remains, with the user as both creator and recipient.
        assertEquals("true", send("saveDocumentShowedComment", parameters));
        assertEquals("false", send("saveDocumentShowedComment", parameters));

        assertEquals(Arrays.asList("5|kp_odb1|kp_odb1|"), comments(processId));
    }

    @Test
    public void theChosenColumnsOfATableComeAsColumnsOfItsRows() throws Exception {
        // The country row is inserted so its columns can be found among the table's other rows.
        jdbc().update("insert into pm_st_kraj (nazwa, kod, strefa) values ('Testlandia', 'TL', 'Strefa B')");

        JsonNode table = new ObjectMapper().readTree(call(get(SERVLET + "getDataFromDataBase").param("column_ids", "nazwa,strefa")
                .param("db_view_name", "pm_st_kraj"), SERVLET + "getDataFromDataBase"));

        // The answer has one key per requested column, whose value is that column's values joined
        // by ';'; splitting with limit -1 keeps empty trailing fields, so the same index picks
        // matching entries in both columns.
        List<String> names = Arrays.asList(table.get("nazwa").asText().split(";", -1));
        assertEquals("Strefa B", table.get("strefa").asText().split(";", -1)[names.indexOf("Testlandia")]);

        // Asking for pm_querydatachooser through this servlet yields an empty body rather than its
        // rows.
        assertEquals("", call(get(SERVLET + "getDataFromDataBase").param("column_ids", "name").param("db_view_name", "pm_querydatachooser"),
                SERVLET + "getDataFromDataBase"));
    }

    /**
     * NOT_SUPPORTED runs this test outside the test transaction, so the inserted rows are
     * committed before the request; nothing rolls them back, hence the deletes in finally.
     */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void aStoredQueryRunsWithTheTasksProcessAndUser() throws Exception {
        String processId = startKp();
        // nanoTime makes the stored query's name unique for this run, so it cannot clash with an
        // existing row.
        String query = "kp_komentarze_" + System.nanoTime();
        try {
            jdbc().update("insert into pm_st_komentarze (processid, activityid, creator, action, recipient, comments) values"
                    + " (?, 'a', 'admin', 3, 'kp_odb1', 'Do Anny'), (?, 'a', 'admin', 3, 'kp_odb2', 'Do Beaty')", processId, processId);
            // The parameters 'ProcessId,sTaskUserName' name what is bound to the two placeholders
            // in order; with processId and userName=kp_odb2 in the request, only the "Do Beaty"
            // row matches.
            jdbc().update("insert into pm_querydatachooser (name, query, countquery, parameters) values (?, ?, ?, 'ProcessId,sTaskUserName')",
                    query, "select creator, comments from pm_st_komentarze where processid = ? and recipient = ?",
                    "select count(*) from pm_st_komentarze where processid = ? and recipient = ?");

            JsonNode table = new ObjectMapper().readTree(call(get(SERVLET + "getDataFromDataBaseByConditions").param("processId", processId)
                    .param("activityId", openedActivity(processId)).param("db_view_name", query).param("column_ids", "creator,comments")
                    .param("userName", "kp_odb2"), SERVLET + "getDataFromDataBaseByConditions"));

            assertEquals("admin", table.get("creator").asText());
            assertEquals("Do Beaty", table.get("comments").asText());
        } finally {
            jdbc().update("delete from pm_st_komentarze where processid = ?", processId);
            jdbc().update("delete from pm_querydatachooser where name = ?", query);
        }
    }

    @Test
    public void theFullNameOfALoginIsGiven() throws Exception {
        user("kp_odb1", "Anna", "Pierwsza", null);

        // The request is a JSON string in the single form parameter jSon, and the answer is an
        // object whose fullName joins first and last name.
        assertEquals("{\"fullName\":\"Anna Pierwsza\"}", send("getUserFullNameByLogin", "jSon", "{\"userName\":\"kp_odb1\"}"));
    }

    @Test
    public void employeesAreOfferedOnlyForLocationsHeldByAnEmployee() throws Exception {
        user("kp_odb1", "Anna", "Pierwsza", null);
        user("kp_odb2", "Beata", "Druga", null);
        // Request template for the datachooser API naming GetUserListByLocalization, asking for
        // the first 10 entries; %s is filled with the location, and the query parameter "kp_odb"
        // matches both seeded logins.
        String request = "{\"className\":\"" + GetUserListByLocalization.class.getName() + "\",\"start\":0,\"limit\":10,\"criteria\":"
                + "{\"lokalizacja_oryginalu\":\"%s\",\"GetDataChooserContentServlet_parameter_query\":\"kp_odb\"},\"customKeys\":{}}";

        // For "Biuro Zarządu" both users come back, with Beata Druga at index 1; for "Kancelaria
        // Prawna" the total is 0.
        JsonNode employees = new ObjectMapper().readTree(call(post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(request, "Biuro Zarządu")), "/api"));
        assertEquals(2, employees.get("total").asInt());
        assertEquals("Beata Druga", employees.get("data").get(1).get("fullName").asText());

        JsonNode none = new ObjectMapper().readTree(call(post("/api/form/datachooser").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(request, "Kancelaria Prawna")), "/api"));
        assertEquals(0, none.get("total").asInt());
    }
}
