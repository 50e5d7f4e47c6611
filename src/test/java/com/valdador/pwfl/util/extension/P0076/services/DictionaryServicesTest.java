/*
 * Exercises three services fetched by bean name from the Spring context. KlientService keeps
 * clients under a key of number, company and type. PzZamowieniePozycjaService sums connected
 * quantities over the processes other than the current one. MatchingStatusService turns position
 * statuses into an overall status. Rows are tagged with a run value built from nanoTime, so rows
 * that earlier runs left in the database never match the keys queried here.
 */
package com.valdador.pwfl.util.extension.P0076.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.P0076.constants.TypyRozbieznosci;
import com.valdador.pwfl.util.extension.P0076.model.Klient;
import com.valdador.pwfl.util.extension.P0076.model.pz.PzZamowieniePozycja;
import com.valdador.pwfl.util.extension.P0076.model.status.MatchingStatus;
import com.valdador.pwfl.util.extension.P0076.model.status.PositionMatchingStatus;

import java.math.BigDecimal;

import org.junit.Test;

public class DictionaryServicesTest extends ContextTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own run value.
     */
    private final String run = "R7-" + System.nanoTime();

    @Test
    public void klientIsSavedFoundAndUpdatedByItsCompositeKey() {
        KlientService service = (KlientService) SpringContext.getBean("klientService");
        service.save(klient("D", "Dostawca"));
        service.save(klient("O", "Odbiorca"));

        // The key is number, company and type: company 2000 finds nothing and gives null, and type
        // O under the same number is a separate row.
        assertEquals("Dostawca", service.get(run, "1000", "D").getNazwa());
        assertNull(service.get(run, "2000", "D"));

        // update finds the row by the same key, so only the D row is renamed and the O row keeps
        // its name.
        service.update(klient("D", "Dostawca nowy"));
        assertEquals("Dostawca nowy", service.get(run, "1000", "D").getNazwa());
        assertEquals("Odbiorca", service.get(run, "1000", "O").getNazwa());
    }

    @Test
    public void connectedQuantityIsSummedOverOtherProcessesUntilTheirRowsAreDeleted() {
        PzZamowieniePozycjaService service = (PzZamowieniePozycjaService) SpringContext.getBean("pzZamowieniePozycjaService");
        // All four rows share the order number run. The first three are position 10 in different
        // processes, and the last is position 20.
        service.save(pozycja(run + "-current", "10", "7"));
        service.save(pozycja(run + "-other1", "10", "5"));
        service.save(pozycja(run + "-other2", "10", "3"));
        service.save(pozycja(run + "-other2", "20", "100"));

        // The sum leaves out the current process and position 20, so 5 + 3 = 8. It comes back with
        // two decimal places, and BigDecimal.equals would not accept 8 without them.
        assertEquals(new BigDecimal("8.00"), service.getQSumWithOutCurrentProcessId(run + "-current", run, "10"));
        assertEquals(2, service.getAll(run + "-other2").size());

        service.deleteAll(run + "-other2");
        assertTrue(service.getAll(run + "-other2").isEmpty());
        // Once the other2 rows are deleted only other1 is counted, giving 5.00.
        assertEquals(new BigDecimal("5.00"), service.getQSumWithOutCurrentProcessId(run + "-current", run, "10"));
    }

    @Test
    public void duplicatePositionStatusCountsAsNotMatched() {
        MatchingStatusService service = (MatchingStatusService) SpringContext.getBean("matchingStatusService");

        PositionMatchingStatus position = new PositionMatchingStatus();
        position.setStatus(TypyRozbieznosci.DUPLIKAT);
        // The text passed in is what getPositionStatus then returns for this position.
        service.updatePositionStatus(position, "Ilo\u015b\u0107 wi\u0119ksza ni\u017c w SAP");
        assertEquals("Ilo\u015b\u0107 wi\u0119ksza ni\u017c w SAP", service.getPositionStatus(position));

        MatchingStatus status = new MatchingStatus();
        // Position statuses arrive as one semicolon-separated string. When they hold only Nie and
        // the duplicate marker, the overall result is the no-discrepancy text.
        service.updateStatusBasedOnPositionsStatuses(status, "Nie;" + TypyRozbieznosci.DUPLIKAT);
        assertEquals("BRAK ROZBIE\u017bNO\u015aCI.", service.getStatus(status));

        // A real discrepancy text among the positions gives a status that starts with the
        // discrepancy word.
        service.updateStatusBasedOnPositionsStatuses(status, "Nie;Ilo\u015b\u0107 wi\u0119ksza ni\u017c w SAP");
        String rozbieznosc = service.getStatus(status);
        assertTrue(rozbieznosc.startsWith("ROZBIE\u017bNO\u015a\u0106"));
        // Setting the no-discrepancy text afterwards leaves the discrepancy status unchanged.
        service.updateStatus(status, "BRAK ROZBIE\u017bNO\u015aCI.");
        assertEquals(rozbieznosc, service.getStatus(status));
    }

    private Klient klient(String typ, String nazwa) {
        Klient klient = new Klient();
        klient.setNrSAP(run);
        klient.setSpolka("1000");
        klient.setTyp(typ);
        klient.setNazwa(nazwa);
        return klient;
    }

    private PzZamowieniePozycja pozycja(String processId, String pozycja, String ilosc) {
        PzZamowieniePozycja row = new PzZamowieniePozycja();
        row.setProcessId(processId);
        // The id joins run, position and 1, so rows for the same position in different processes
        // get the same id and differ only in processId.
        row.setId(run + pozycja + "1");
        row.setDostawa("1");
        row.setNumerZamowienia(run);
        row.setPozycjaZamowienia(pozycja);
        row.setIloscPodlaczona(new BigDecimal(ilosc));
        return row;
    }
}
