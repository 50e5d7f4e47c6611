/*
 * Calls PZSave.save as the PZ module would, with one PZ line linked to an invoice process. setUp
 * writes an order line of 10 units and starts an empty invoice process. save() builds the record
 * for a chosen quantity and runs the saver in a Shark transaction, and the tests read back linked
 * lines and the process context.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.pz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.services.PzZamowieniePozycjaService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/** The PZ module hands the PZ lines the user linked to the invoice to PZSave, its CustomRecordSaver. */
@Transactional
public class PZSaveTest extends ContextTest {

    @Autowired
    private ProcessService processService;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private PzZamowieniePozycjaService pzZamowieniePozycjaService;

    /**
     * The full nano clock value gives an order number no other run uses.
     */
    private final String order = "45" + System.nanoTime();

    private String processId;

    private String activityId;

    @Before
    public void setUp() {
        // The ordered line: 10 units at 2.5, value 25; saved quantities are checked against these
        // 10.
        new JdbcTemplate(dataSource).update("insert into pm_st_zamowienie_pozycje (numer, pozycja, dostawa, numer_materialu, "
                + "nazwa_materialu, ilosc, jednostka, cena_netto, wartosc_netto) values (?, '10', '1', 'M-7', 'Deska', 10, 'SZT', 2.5, 25)", order);
        processId = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", new HashMap<>()));
        activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
    }

    private CustomSaveResult save(String quantity) throws Exception {
        Record line = new Record();
        line.put("numer", order);
        line.put("pozycja", "10");
        line.put("dostawa", "1");
        line.put("numer_materialu", "M-7");
        line.put("nazwa_materialu", "Deska");
        line.put("ilosc", quantity);
        line.put("jednostka", "SZT");
        line.put("cena_netto", "2.50");
        line.put("wartosc_netto", "10.00");
        line.put("kod_podatku_vat", "I1");
        line.put("data_pz", "2024-05-06");
        // The transaction passed to the saver is released in finally, also when save throws.
        SharkTransaction transaction = Shark.getInstance().createTransaction();
        try {
            return new PZSave().save(transaction, new ConfigurationDto(), new SaveInfo(processId, activityId),
                    Collections.singletonList(line));
        } finally {
            transaction.release();
        }
    }

    @Test
    public void linkedLinesAreSavedForTheProcessAndTheInvoiceIsMarkedAsPairedByHand() throws Exception {
        assertTrue(save("4").isSuccess());

        List<PzZamowieniePozycja> linked = pzZamowieniePozycjaService.getAll(processId);
        assertEquals(1, linked.size());
        assertEquals(order, linked.get(0).getNumerZamowienia());
        // compareTo rather than equals, since BigDecimal equals also compares scale and 4 would
        // differ from 4.00.
        assertEquals(0, new BigDecimal("4").compareTo(linked.get(0).getIloscPodlaczona()));
        Map<String, Object> context = processService.getProcessContext(processId);
        assertEquals("2024-05-06", context.get("data_pz"));
        // contains rather than equals, so other text in the status does not matter.
        assertTrue(String.valueOf(context.get("status_rozbieznosci")).contains("SPAROWANIE RĘCZNE"));
    }

    @Test
    public void anInvoiceLineWithAThreeDecimalPriceIsLinkedWithItsPriceRounded() throws Exception {
        Map<String, Object> invoice = new HashMap<>();
        // Fills every column of the warehouse invoice table with "-" before the fields under test
        // are set over it.
        for (String column : Z.idsTabelaFakturyMagazynowe) {
            invoice.put(column, "-");
        }
        invoice.put("nr_zamowienia_t0", order);
        invoice.put("ilosc", "4");
        invoice.put("cena_netto", "2.505");
        invoice.put("wartosc_netto_t0", "10.00");
        processService.setProcessContext(processId, invoice);

        assertTrue(save("4").isSuccess());
        // 2.505 is expected as 2.51, so the half rounds up, not to the even digit, which would
        // give 2.50.
        assertEquals("2.51", processService.getProcessContext(processId).get("zs_t1_cjs"));
    }

    @Test
    public void aQuantityAboveTheOrderedOneIsRefusedAndNothingIsLinked() throws Exception {
        // 12 exceeds the 10 ordered units; the message quotes it with two decimals, and no line is
        // linked.
        CustomSaveResult result = save("12");

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage().contains("nie jest dostępna w ilości 12.00"));
        assertTrue(pzZamowieniePozycjaService.getAll(processId).isEmpty());
    }
}
