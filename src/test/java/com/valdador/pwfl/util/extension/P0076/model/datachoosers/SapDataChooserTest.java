/*
 * Posts JSON requests to the form data-chooser endpoint and checks the page it returns for rows of
 * a remote function table. The SapFolder rule registers each function's parameter and table layout
 * with answers keyed by import values. The custom keys choose the function and table, the form
 * values that feed its imports, the column matched against a form value, the column filtered by
 * the typed query, and the sort order. Each request asks for at most two rows from a given start,
 * so the total and the page rows are checked separately.
 */
package com.valdador.pwfl.util.extension.P0076.model.datachoosers;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.extension.P0076.model.finders.PspAndProjectFinder;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class SapDataChooserTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private WebApplicationContext context;

    /**
     * Builds the body by plain concatenation, so criteria and customKeys must already be JSON
     * object text; the limit is always two and the session user is admin.
     */
    private JsonNode choose(int start, String criteria, String customKeys) throws Exception {
        String body = "{\"className\":\"" + SapDataChooser.class.getName() + "\",\"start\":" + start + ",\"limit\":2,\"criteria\":"
                + criteria + ",\"customKeys\":" + customKeys + "}";
        // A fresh MockMvc is built from the web context on every call, so no state carries over
        // between requests.
        return new ObjectMapper().readTree(MockMvcBuilders.webAppContextSetup(context).build()
                .perform(post("/api/form/datachooser").servletPath("/api").sessionAttr("username", "admin")
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    public void showsTheFilteredSortedPageOfTheSapTableForTheFormsValues() throws Exception {
        sap.function("Z_GET_MPK", """
                {"imports": {"I_BUKRS": "CHAR"}, "tables": {"T_MPK": {"KOSTL": "CHAR", "LTEXT": "CHAR", "ZAKLAD": "CHAR"}},
                 "answers": [{"imports": {"I_BUKRS": "1000"},
                              "tables": {"T_MPK": [{"KOSTL": "MPK10", "LTEXT": "Produkcja okien", "ZAKLAD": "Z1"},
                                                   {"KOSTL": "MPK20", "LTEXT": "Produkcja drzwi", "ZAKLAD": "Z1"},
                                                   {"KOSTL": "MPK30", "LTEXT": "Produkcja bram", "ZAKLAD": "Z1"},
                                                   {"KOSTL": "MPK40", "LTEXT": "Magazyn", "ZAKLAD": "Z1"},
                                                   {"KOSTL": "MPK50", "LTEXT": "Produkcja rolet", "ZAKLAD": "Z2"}]}}]}
                """);
        String keys = "{\"sapDataFinderClass\":\"STANDARD_CLASS_WITH_PARAM\",\"sapBapiFunction\":\"Z_GET_MPK\",\"sapBapiTable\":\"T_MPK\","
                + "\"sapBapiImportParameter\":\"I_BUKRS=spolka\",\"joinBy\":\"ZAKLAD=zaklad\",\"filterBy\":\"LTEXT\","
                + "\"sortBy\":\"KOSTL\",\"sortDirection\":\"desc\"}";

        // Trace: spolka 1000 fills I_BUKRS and yields five rows, ZAKLAD=zaklad keeps the four Z1
        // rows, and produkcja matches LTEXT regardless of case, keeping MPK10, MPK20 and MPK30;
        // KOSTL descending gives MPK30, MPK20, MPK10, so the total is 3 and the first page holds
        // two.
        JsonNode page = choose(0, "{\"spolka\":\"1000\",\"zaklad\":\"Z1\",\"GetDataChooserContentServlet_parameter_query\":\"produkcja\"}", keys);
        assertEquals(3, page.get("total").asInt());
        assertEquals(2, page.get("data").size());
        assertEquals("MPK30", page.get("data").get(0).get("KOSTL").asText());
        assertEquals("MPK20", page.get("data").get(1).get("KOSTL").asText());
        // Starting at row 2 leaves only the last sorted row.
        assertEquals("MPK10", choose(2, "{\"spolka\":\"1000\",\"zaklad\":\"Z1\",\"GetDataChooserContentServlet_parameter_query\":"
                + "\"produkcja\"}", keys).get("data").get(0).get("KOSTL").asText());

        // With no zaklad value in the form the page is expected to be empty, not the unjoined
        // rows.
        assertEquals(0, choose(0, "{\"spolka\":\"1000\"}", keys).get("data").size());
        // A finder class that is no data finder is expected to give an empty page rather than an
        // error body without data.
        assertEquals(0, choose(0, "{}", "{\"sapDataFinderClass\":\"java.lang.String\"}").get("data").size());
    }

    @Test
    public void rowsWithEqualSortValuesAreAllShown() throws Exception {
        sap.function("Z_GET_WALUTY", """
                {"tables": {"T_WALUTY": {"NAZWA": "CHAR", "WALUTA": "CHAR"}},
                 "answers": [{"tables": {"T_WALUTY": [{"NAZWA": "Euro", "WALUTA": "A"}, {"NAZWA": "Euro", "WALUTA": "B"},
                                                      {"NAZWA": "Dolar", "WALUTA": "C"}]}}]}
                """);
        // No sortDirection is given, so the order checked below is ascending.
        String keys = "{\"sapDataFinderClass\":\"STANDARD_CLASS\",\"sapBapiFunction\":\"Z_GET_WALUTY\",\"sapBapiTable\":\"T_WALUTY\","
                + "\"sortBy\":\"NAZWA\"}";
        // Ascending on NAZWA puts Dolar (C) first, then the two Euro rows A and B in their table
        // order, so equal values are neither dropped nor reordered across the page boundary.
        JsonNode page = choose(0, "{}", keys);
        assertEquals(3, page.get("total").asInt());
        assertEquals("C", page.get("data").get(0).get("WALUTA").asText());
        assertEquals("A", page.get("data").get(1).get("WALUTA").asText());
        assertEquals("B", choose(2, "{}", keys).get("data").get(0).get("WALUTA").asText());
    }

    @Test
    public void pspFinderJoinsTheProjectNameToEachPspElement() throws Exception {
        sap.function("Z_GET_PSP_LIST", """
                {"tables": {"T_PSP_LIST": {"POSID": "CHAR", "POST1": "CHAR", "PSPHI": "CHAR"},
                            "T_PROJECT_LIST": {"PSPNR": "CHAR", "POST1": "CHAR"}},
                 "answers": [{"tables": {"T_PSP_LIST": [{"POSID": "P-1.01", "POST1": "Fundamenty", "PSPHI": "00000012"}],
                                         "T_PROJECT_LIST": [{"PSPNR": "00000012", "POST1": "Hala magazynowa"}]}}]}
                """);

        // The finder is named by its full class name and no function or table keys are set, so it
        // must choose its own function and tables.
        JsonNode page = choose(0, "{}", "{\"sapDataFinderClass\":\"" + PspAndProjectFinder.class.getName() + "\"}");
        assertEquals(1, page.get("total").asInt());
        assertEquals("P-1.01", page.get("data").get(0).get("POSID").asText());
        // PSPHI 00000012 matches the project's PSPNR, and the project's POST1 comes back as POST12
        // beside the element's own POST1.
        assertEquals("Hala magazynowa", page.get("data").get(0).get("POST12").asText());
    }
}
