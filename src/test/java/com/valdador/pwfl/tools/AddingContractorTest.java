/*
 * Drives the contractor check, add and update endpoints through MockMvc in a fixed order. Every
 * call sends the same contractor fields and varies only the tax number, so the check answer shows
 * whether a contractor of that name is stored and whether its tax number matches.
 */
package com.valdador.pwfl.tools;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.valdador.pwfl.ContextTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class AddingContractorTest extends ContextTest {

    /**
     * The nanoTime suffix keeps the name unique across runs, so the first check can expect
     * not_exist.
     */
    private final String contractor = "O'Kontrahent K1-" + System.nanoTime();

    @Autowired
    private WebApplicationContext context;

    /**
     * Sets the servlet path to /api and puts username admin into the session. The body is decoded
     * as UTF-8 explicitly because getContentAsString without a charset uses the response's own
     * encoding.
     */
    private String call(MockMvc mvc, MockHttpServletRequestBuilder request, String nip) throws Exception {
        return mvc.perform(request.servletPath("/api").sessionAttr("username", "admin").param("sKontrahent", contractor)
                .param("sNumerKontrahenta", "100").param("sNipKontrahenta", nip).param("sAdresKontrahenta", "Polna 1")
                .param("sKrsZdgKontrahenta", "KRS1").param("sRegonPeselKontrahenta", "REGON1").param("sProcDefId", "box_umowy")
                .param("sDaneKontaktoweKontrahenta", "")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    public void contractorIsAddedThenFoundAsExistingOrDifferentAndUpdated() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        String check = "/api/tools/addcontactor/checkContarctor";

        assertEquals("{\"response\":\"not_exist\"}", call(mvc, get(check), "111"));
        call(mvc, post("/api/tools/addcontactor/addContarctor"), "111");
        // Same name and same tax number as the one just added.
        assertEquals("{\"response\":\"exist\"}", call(mvc, get(check), "111"));
        // Same name with another tax number gives the third answer, different_exist.
        assertEquals("{\"response\":\"different_exist\"}", call(mvc, get(check), "222"));

        // After the update, the stored tax number is 222, so checking with 222 reports exist.
        call(mvc, post("/api/tools/addcontactor/updateContarctor"), "222");
        assertEquals("{\"response\":\"exist\"}", call(mvc, get(check), "222"));
    }
}
