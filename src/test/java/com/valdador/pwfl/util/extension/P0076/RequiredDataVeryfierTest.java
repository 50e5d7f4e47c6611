/*
 * Accepts an st_faktury form through FormService.acceptPreview with RequiredDataValidator
 * registered as the VALIDATOR of an activity. It checks that every semicolon-separated row of the
 * required table columns must be filled. Each run creates an invoice kind, its required columns
 * and the validator registration, all keyed by a unique type, and tearDown deletes them again.
 */
package com.valdador.pwfl.util.extension.P0076;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.util.extension.P0076.proces.faktur.validator.RequiredDataValidator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class RequiredDataVeryfierTest extends ContextTest {

    @Autowired
    private FormService formService;

    @Autowired
    private DataSource dataSource;

    /**
     * Used both as the invoice type value and as the activity definition id that the validator is
     * registered for.
     */
    private final String type = "R" + System.nanoTime();

    @After
    public void tearDown() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.update("delete from pm_activity_classes where activitydefid = ?", type);
        // The required-field rows refer to the invoice kind by id, so they are deleted before the
        // kind rows themselves.
        jdbc.update("delete from pm_st_pola_wymagane where rodzaj_id in (select id from pm_st_rodzaj_faktury where typ_faktury = ?)", type);
        jdbc.update("delete from pm_st_rodzaj_faktury where typ_faktury = ?", type);
    }

    /**
     * The variables go in as a JSON string; the LinkedHashMap keeps their insertion order. The
     * activity id passed is the unique type, so the registered validator applies to this call.
     */
    private ActivityAcceptance accept(String articles, String quantities) throws Exception {
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("typ_faktury", type);
        variables.put("nr_art", articles);
        variables.put("ilosc", quantities);
        return formService.acceptPreview(new ObjectMapper().writeValueAsString(variables), "", "st_faktury", type, "accept", "admin", null,
                Collections.emptyMap(), false, Locale.getDefault(), Collections.emptySet());
    }

    @Test
    public void everyRowOfTheInvoiceTableNeedsTheColumnsRequiredForTheInvoiceType() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // RETURNING hands back the new kind id, which the required-field rows below point to.
        long kind = jdbc.queryForObject("insert into pm_st_rodzaj_faktury (rodzaj_faktury, typ_faktury) values ('magazynowa', ?) returning id",
                Long.class, type);
        // Both table columns are required for this kind.
        jdbc.update("insert into pm_st_pola_wymagane (id_zmiennej, typ_zmiennej, rodzaj_id) values ('nr_art', 'T', ?), ('ilosc', 'T', ?)", kind, kind);
        jdbc.update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname) values ('st_faktury', ?, 'VALIDATOR', ?)",
                type, RequiredDataValidator.class.getName());

        // Two rows, A1 with 5 and A2 with 1, all filled, so acceptance succeeds.
        assertTrue(accept("A1;A2", "5;1").isSuccess());
        // The second row's quantity is blank, so the expected result is exactly one failure
        // message.
        assertEquals(Collections.singletonList("Nie można przekazać procesu do księgowania, ponieważ dane w \"TABELA DANYCH Z PLIKU XML\""
                + " są niekompletne."), accept("A1;A2", "5; ").getMessages());
    }
}
