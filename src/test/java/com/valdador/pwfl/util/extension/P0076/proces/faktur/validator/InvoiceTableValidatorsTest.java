/*
 * Tests the validators that read invoice tables. Each column variable holds its cells joined by
 * semicolons, so position n across the columns is row n. Each test registers one validator with
 * configure, posts values through accept, and checks the refusal messages, the per-cell errorCells
 * entries, a confirmation, or a completed task. Amounts are chosen so the sums can be traced by
 * hand.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.util.extension.P0076.constants.StatusRozbieznosci;

import java.util.Arrays;

import org.junit.Test;

/** The validators of an invoice's dynamic tables (columns of ";"-joined cells), run by accepting the invoice task. */
public class InvoiceTableValidatorsTest extends InvoiceValidatorTestSupport {

    @Test
    public void agreementsMayNotRepeat() throws Exception {
        // U/1 appears at positions one and three, so it is the only repeated element listed. Two
        // distinct agreements pass.
        configure(AgreementsListValidator.class);
        assertEquals(singletonList("Nie można kontynuować. Znaleziono powtarzające się wartości w kolumnie o id=umowy."
                + " Powtarzające się elementy to: [U/1]"), messages(accept("umowy", "U/1;U/2;U/1")));
        accepted(accept("umowy", "U/1;U/2"));
    }

    @Test
    public void requiredDocumentsMustBeAttached() throws Exception {
        configure(AttachedDocumentsValidator.class);
        // Only a document whose status_k is wymagany must be TAK in zalaczono at the same row.
        // Aneks is optional and may stay NIE.
        assertEquals(singletonList("Wymagany dokument o nazwie Protokół nie został podłączony do procesu."),
                messages(accept("nazwa_dokumentu_k", "Protokół;Aneks", "zalaczono", "NIE;NIE", "status_k", "wymagany;opcjonalny")));
        accepted(accept("nazwa_dokumentu_k", "Protokół;Aneks", "zalaczono", "TAK;NIE", "status_k", "wymagany;opcjonalny"));
    }

    @Test
    public void eachDecreeRowOfAWarehouseInvoiceHasEitherACostKindOrAnOrder() throws Exception {
        configure(CheckChoosenDecreeValues.class, "rodzaj_kosztu", "nr_zamowienia_t1", "typ_faktury");
        // For type Z5, row one fills both the cost kind and the order, while row two has empty
        // second cells and fills neither. This gives four cell errors; the entries at indexes 1
        // and 3 carry the messages for rows one and two.
        JsonNode cells = refused(accept("typ_faktury", "Z5", "rodzaj_kosztu", "K1;", "nr_zamowienia_t1", "4500;")).get("errorCells");
        assertEquals(4, cells.size());
        assertEquals("Tylko jedna z dwóch komórek kolumny [Rodzaj kosztu] lub [Nr zamówienia] dla wiersza nr [1] może być uzupełniona.",
                cells.get(1).get("message").asText());
        assertEquals("Uzupełnij jedną z dwóch pustych komórek dla wiersza nr [2] i kolumny [Rodzaj kosztu] lub [Nr zamówienia]",
                cells.get(3).get("message").asText());
        assertEquals("invoice_data_table2", cells.get(3).get("tableId").asText());
        // Z0 has no known column ids, so even a valid row layout is refused with a general
        // message. With Z5 and exactly one filled cell per row, the task completes.
        assertEquals(singletonList("Nie znaleziono identyfikatorów kolumn tabeli dla faktury typu Z0"),
                messages(accept("typ_faktury", "Z0", "rodzaj_kosztu", "K1;", "nr_zamowienia_t1", ";4500")));
        accepted(accept("typ_faktury", "Z5", "rodzaj_kosztu", "K1;", "nr_zamowienia_t1", ";4500"));
    }

    @Test
    public void amountsOfZeroAreMarkedInTheirCells() throws Exception {
        configure(CheckEmptyRowByColumnIds.class, "wartosc_netto_t0", "wartosc_brutto_t0");
        // Net 0.00 in the second row gives one message and one cell error with row 1, so
        // errorCells counts rows from zero.
        JsonNode refused = refused(accept("wartosc_netto_t0", "10.00;0.00", "wartosc_brutto_t0", "12.30;15.00"));
        assertEquals(singletonList("W kolumnie zawierającej kwoty <b>netto</b> występują wartości <b>0.00</b>"), messages(refused));
        assertEquals(1, refused.get("errorCells").size());
        assertEquals(1, refused.get("errorCells").get(0).get("row").asInt());
        assertEquals("wartosc_netto_t0", refused.get("errorCells").get(0).get("columnId").asText());
        // An empty net cell in row two and a gross of 0 in row one each give their own message and
        // their own cell, two of each.
        JsonNode emptyOrZero = refused(accept("wartosc_netto_t0", "10.00;", "wartosc_brutto_t0", "0;15.00"));
        assertEquals(2, messages(emptyOrZero).size());
        assertEquals(2, emptyOrZero.get("errorCells").size());
        accepted(accept("wartosc_netto_t0", "10.00;5.00", "wartosc_brutto_t0", "12.30;6.15"));
    }

    @Test
    public void headerAmountsMustEqualTheColumnSums() throws Exception {
        configure(CheckNetAndGrossSumValidator.class, "wartosc_faktury_netto_w", "wartosc_faktury_brut_w", "wartosc_netto_t0", "wartosc_brutto_t0");
        // Nets 60 + 40 equal the header's 100, but grosses 73.80 + 49.10 = 122.90 miss 123, so
        // only the gross message appears. Changing 49.10 to 49.20 makes the sum 123.00 and passes.
        assertEquals(singletonList("Wartość brutto z nagłówka różni się od sumy wartości brutto z tabeli."),
                messages(accept("wartosc_faktury_netto_w", "100", "wartosc_faktury_brut_w", "123",
                        "wartosc_netto_t0", "60;40", "wartosc_brutto_t0", "73.80;49.10")));
        accepted(accept("wartosc_faktury_netto_w", "100", "wartosc_faktury_brut_w", "123",
                "wartosc_netto_t0", "60;40", "wartosc_brutto_t0", "73.80;49.20"));
    }

    @Test
    public void decreeNetSumMustEqualTheHeaderAndItsGrossAtTheVatRatesAsksWhenItDiffers() throws Exception {
        // Rates Q1 at 23% and Q2 at 8% turn each decree net into gross: 60.00 × 1.23 + 40.00 ×
        // 1.08 = 73.80 + 43.20 = 117.00.
        jdbc.update("insert into pm_st_podatek (kod, opis, stawka) values ('Q1', 'VAT 23%', '23.00'), ('Q2', 'VAT 8%', '8.00')");
        configure(CheckSAPNetAndGrossValue.class, "wartosc_faktury_netto_w", "wartosc_faktury_brut_w", "zs_t1_wp", "zs_t1_ksv");
        // Decree nets 60 + 30 = 90 differ from the header's 100, so the form is refused. With nets
        // summing to 100, a header gross of 118 against the computed 117.00 only asks, and 117
        // completes.
        assertTrue(messages(accept("wartosc_faktury_netto_w", "100", "wartosc_faktury_brut_w", "117", "zs_t1_wp", "60.00;30.00",
                "zs_t1_ksv", "Q1;Q2")).get(0).contains("różni się od sumy wartości <b>netto</b>=<b>90.00</b>"));
        assertTrue(asked(accept("wartosc_faktury_netto_w", "100", "wartosc_faktury_brut_w", "118", "zs_t1_wp", "60.00;40.00",
                "zs_t1_ksv", "Q1;Q2")).get("message").asText().contains("sumy wartości <b>brutto</b>=<b>117.00</b>"));
        accepted(accept("wartosc_faktury_netto_w", "100", "wartosc_faktury_brut_w", "117", "zs_t1_wp", "60.00;40.00", "zs_t1_ksv", "Q1;Q2"));
    }

    @Test
    public void invoiceAndSapTablesMustHaveEqualSums() throws Exception {
        // Only the first and third column parameters are named, and the test posts just those two
        // net columns. A total of 100.00 against 90.00 refuses; a single 100.00 row on the SAP
        // side passes even though the row counts differ.
        configure(CompareSAPAndInvoiceDataValidator.class, "wartosc_netto_t0", "", "zs_t1_wp", "");
        assertEquals(singletonList("Suma wartości Netto lub Brutto różnią się w obu tabelach. Proszę poprawić wartości i spróbować ponownie."),
                messages(accept("wartosc_netto_t0", "60.00;40.00", "zs_t1_wp", "60.00;30.00")));
        accepted(accept("wartosc_netto_t0", "60.00;40.00", "zs_t1_wp", "100.00"));
    }

    @Test
    public void aPartlyMatchedInvoiceGoesOnOnlyWithEqualNetSumsAndOtherDiscrepanciesStopIt() throws Exception {
        configure(DiscrepancyStateValidator.class, "status_rozbieznosci", "wartosc_faktury_netto_w", "zs_t1_wp");
        // With status BRAK_SPAROWANIA, header net 100 is compared with decree nets 60 + 30 = 90
        // and refused. Any other status, here ROZBIEŻNOŚĆ, is refused by name even when the sums
        // agree.
        assertEquals(singletonList("Nie można kontynuować z powodu rozbieżności kwot."), messages(accept("status_rozbieznosci",
                StatusRozbieznosci.BRAK_SPAROWANIA, "wartosc_faktury_netto_w", "100", "zs_t1_wp", "60.00;30.00")));
        assertEquals(singletonList("Nie można kontynuować z powodu nastepującego statusu rozbieżności: <b>ROZBIEŻNOŚĆ</b>."),
                messages(accept("status_rozbieznosci", "ROZBIEŻNOŚĆ", "wartosc_faktury_netto_w", "100", "zs_t1_wp", "60.00;40.00")));
        accepted(accept("status_rozbieznosci", StatusRozbieznosci.BRAK_SPAROWANIA, "wartosc_faktury_netto_w", "100",
                "zs_t1_wp", "60.00;40.00"));
    }

    @Test
    public void ordersMustBeGivenAndNotRepeat() throws Exception {
        configure(IndentTableValidator.class);
        // An empty order column counts as an empty table. 4500 posted twice is listed as the
        // repeated element.
        assertEquals(singletonList("Nie można kontynuować. Tabela zamówień jest pusta."), messages(accept("zamowienie", "")));
        assertEquals(singletonList("Nie można kontynuować. Znaleziono powtarzające się wartości w kolumnie o id=zamowienie."
                + " Powtarzające się elementy to: [4500]"), messages(accept("zamowienie", "4500;4500")));
        accepted(accept("zamowienie", "4500;4501"));
    }

    @Test
    public void theColumnsRequiredForTheInvoiceTypeMustBeFilledInEveryRow() throws Exception {
        // The returned id of the new kind ties the pm_st_pola_wymagane row to type Z9, so every
        // cell of wartosc_netto_t0 must be filled for that type. The empty second cell refuses.
        Integer kind = jdbc.queryForObject("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury)"
                + " values ('Magazynowa testowa', '92', 'Z9') returning id", Integer.class);
        jdbc.update("insert into pm_st_pola_wymagane (id_zmiennej, typ_zmiennej, rodzaj_id) values ('wartosc_netto_t0', 'T', ?)", kind);
        configure(RequiredDataValidator.class);
        assertEquals(Arrays.asList("Nie można przekazać procesu do księgowania, ponieważ dane w \"TABELA DANYCH Z PLIKU XML\" są niekompletne."),
                messages(accept("typ_faktury", "Z9", "wartosc_netto_t0", "10.00;")));
        accepted(accept("typ_faktury", "Z9", "wartosc_netto_t0", "10.00;5.00"));
    }
}
