/*
 * Posts a data chooser request naming CustUserChooser to /api/form/datachooser and checks paging,
 * order and total. Three users whose user ids share a unique suffix are inserted, and the search
 * text is that suffix. With limit 2, total must still count all 3 matches while data holds only
 * two rows.
 */
package com.valdador.pwfl.util.extension.P0076;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;

import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class CustUserChooserTest extends ContextTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Test
    public void theSearchedUsersComePagedInTheOrderOfTheirFirstNamesWithTheirTotal() throws Exception {
        String run = "ch" + System.nanoTime();
        for (String firstName : new String[] {"Zofia", "Adam", "Celina"}) {
            // The next objectid is computed as max plus one inside each insert. The user id is the
            // first letter plus the suffix, for example "A" followed by the run value.
            new JdbcTemplate(dataSource).update("insert into usertable (objectid, userid, firstname) select coalesce(max(objectid), 0) + 1, ?, ?"
                    + " from usertable", firstName.charAt(0) + run, firstName);
        }

        // The request asks for userName in descending order, yet the test expects the first names
        // in ascending order, Adam then Celina.
        String answer = MockMvcBuilders.webAppContextSetup(context).build().perform(post("/api/form/datachooser").servletPath("/api")
                .sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON).content("{\"className\":\"" + CustUserChooser.class.getName()
                + "\",\"start\":0,\"limit\":2,\"orderProperty\":\"userName\",\"order\":\"DESC\",\"criteria\":{"
                + "\"GetDataChooserContentServlet_parameter_query\":\"" + run + "\"},\"customKeys\":{}}"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

        JsonNode result = new ObjectMapper().readTree(answer);
        assertEquals(3, result.get("total").asInt());
        assertEquals("Adam", result.get("data").get(0).get("firstName").asText());
        assertEquals("Celina", result.get("data").get(1).get("firstName").asText());
    }
}
