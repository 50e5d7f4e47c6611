/*
 * Registers CheckBarcodesRange, CheckRegistrationDate and CheckLabel as validators of the
 * dane_etykiet activity of the etykiety process. It then submits that activity through
 * FormService.acceptPreview and checks which fields get errors and which general messages appear.
 * The class is not transactional, so the rows from setUp stay in pm_activity_classes until
 * tearDown deletes them, and every test runs with all three validators.
 */
package com.valdador.pwfl.util.extension.P0076.proces.etykiety.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class LabelValidatorsTest extends ContextTest {

    /**
     * Parameter list shared by the barcode range and registration date validators: company,
     * document type, first barcode and last barcode.
     */
    private static final String RANGE = "spolka_identyfikator,typ_dokumentu_identyfik,pierwszy_dokument_w_seg,ostatni_dokument_w_seg";

    @Autowired
    private FormService formService;

    @Autowired
    private DataSource dataSource;

    /**
     * The comma-separated parameters are split into a String array, which is bound as the second
     * value, the one for the parameters column.
     */
    private void configure(Class<?> validator, String parameters) {
        new JdbcTemplate(dataSource).update("insert into pm_activity_classes (processdefid, activitydefid, kind, classname, parameters)"
                + " values ('etykiety', 'dane_etykiet', 'VALIDATOR', ?, ?)", validator.getName(), parameters.split(","));
    }

    @Before
    public void setUp() {
        configure(CheckBarcodesRange.class, RANGE);
        configure(CheckRegistrationDate.class, RANGE);
        configure(CheckLabel.class, "oznaczenie_segregatora,typ_dokumentu_identyfik");
    }

    @After
    public void tearDown() {
        // Deletes every row whose class name lies in this package, which covers the three
        // validators from setUp; without it they would outlive the test.
        new JdbcTemplate(dataSource).update("delete from pm_activity_classes where classname like ?", getClass().getPackage().getName() + ".%");
    }

    private ActivityAcceptance accept(String type, String first, String last, String marker) throws Exception {
        // LinkedHashMap keeps the insertion order in the JSON passed to acceptPreview. The company
        // is always 12, which the barcodes below must start with.
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("spolka_identyfikator", "12");
        variables.put("typ_dokumentu_identyfik", type);
        variables.put("pierwszy_dokument_w_seg", first);
        variables.put("ostatni_dokument_w_seg", last);
        variables.put("oznaczenie_segregatora", marker);
        return formService.acceptPreview(new ObjectMapper().writeValueAsString(variables), "", "etykiety", "dane_etykiet", "accept",
                "admin", null, Collections.emptyMap(), false, Locale.getDefault(), Collections.emptySet());
    }

    @Test
    public void invoiceBarcodesMustBeOfTheCompanyAndTypeAndFormAnAscendingRange() throws Exception {
        // The barcodes read as company 12, type F and a six-digit number, here 000001 up to
        // 000005, so the range is accepted.
        assertTrue(accept("F", "12F000001", "12F000005", "").isSuccess());

        // With 000009 before 000002, both ends get an error, each on its own field.
        ActivityAcceptance reversed = accept("F", "12F000009", "12F000002", "");
        assertEquals("Numer zawarty w 6 ostatnich znakach musi być mniejszy.", reversed.getErrors().get("pierwszy_dokument_w_seg"));
        assertEquals("Numer zawarty w 6 ostatnich znakach musi być większy.", reversed.getErrors().get("ostatni_dokument_w_seg"));

        // On the first barcode, 13 does not match company 12. On the last, type P does not match
        // F.
        ActivityAcceptance foreign = accept("F", "13F000001", "12P000002", "");
        assertEquals("Niepoprawna nazwa identyfikatora spółki w kodzie kreskowym.", foreign.getErrors().get("pierwszy_dokument_w_seg"));
        assertEquals("Niepoprawny identyfikator typu dokumentu w kodzie kreskowym.", foreign.getErrors().get("ostatni_dokument_w_seg"));
    }

    @Test
    public void lettersAndContractsNeedABinderMarkerInsteadOfBarcodesAndOtherTypesNeedBoth() throws Exception {
        // For type P only the blank marker is reported, so a single space counts as missing. The
        // barcodes x and empty raise neither an error nor a message.
        ActivityAcceptance letter = accept("P", "x", "", " ");
        assertEquals(Collections.singletonMap("oznaczenie_segregatora", "To pole jest wymagane"), letter.getErrors());
        assertTrue(letter.getMessages().isEmpty());

        // For type K, a barcode of only 12 gives no field error but one message about barcode
        // length, while marker A passes.
        ActivityAcceptance other = accept("K", "12", "12K000001", "A");
        assertTrue(other.getErrors().isEmpty());
        assertEquals(1, other.getMessages().size());
        assertTrue(other.getMessages().get(0).startsWith("Niepoprawna długość kodu kreskowego"));
    }
}
