/*
 * Tests each header validator of an invoice task. Each test registers one validator with
 * configure, posts the form with accept, and checks the JSON result with refused, messages, asked
 * or accepted from the support class. Every test first shows a refusal or a confirmation question,
 * then a set of values the validator lets through, which completes the task. Reference rows for
 * suppliers, accounts, payment terms and invoice kinds are inserted directly with jdbc inside the
 * test's transaction.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.validator;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The validators of an invoice's header fields, run by accepting the invoice task. */
public class InvoiceHeaderValidatorsTest extends InvoiceValidatorTestSupport {

    /**
     * A supplier number built from the clock for each test instance keeps the inserted account and
     * client rows from matching rows written by other tests.
     */
    private final String supplier = "S" + System.nanoTime();

    @Test
    public void abbreviatedInvoiceNumberMayHaveAtMostTheConfiguredLength() throws Exception {
        // The limit is 5, so FV/123 (six characters) is refused on its own field, while FV123
        // (exactly five) passes.
        configure(AbbreviatedInvoiceNumberValidator.class, "skrocony_nr_faktury", "5");
        assertEquals("To pole może zawierać max 5 znaków.",
                refused(accept("skrocony_nr_faktury", "FV/123")).get("errors").get("skrocony_nr_faktury").asText());
        accepted(accept("skrocony_nr_faktury", "FV123"));
    }

    @Test
    public void bankAccountMustBeOneOfTheSuppliersAccounts() throws Exception {
        // This is the supplier's only account. The first accept posts another IBAN and gets the
        // mismatch message; the second posts this one and completes.
        jdbc.update("insert into pm_st_rachunek (iban, account_number, suppliernumber, corporategroupid)"
                + " values ('PL61109010140000071219812874', '61109010140000071219812874', ?, 'G1')", supplier);
        configure(BankAccountValidator.class, "nr_sap_sprzedawcy", "konto_bankowe");
        assertEquals(singletonList("Rachunek odczytany z faktury nie zgadza się z rachunkiem z kartoteki."),
                messages(accept("nr_sap_sprzedawcy", supplier, "konto_bankowe", "PL27114020040000300201355387")));
        accepted(accept("nr_sap_sprzedawcy", supplier, "konto_bankowe", "PL61109010140000071219812874"));
    }

    @Test
    public void aDuplicateInvoiceNeedsItsIssueDate() throws Exception {
        // The issue date is checked here with the duplicate flag at TAK. An empty date yields both
        // a field error and the general form message at index 0.
        configure(CheckDuplicateInvoice.class, "duplikat", "data_wystawienia_duplik");
        JsonNode refused = refused(accept("duplikat", "TAK", "data_wystawienia_duplik", ""));
        assertEquals("To pole jest wymagane", refused.get("errors").get("data_wystawienia_duplik").asText());
        assertEquals("Sprawdź formularz", refused.get("messages").get(0).asText());
        accepted(accept("duplikat", "TAK", "data_wystawienia_duplik", "2024-03-15"));
    }

    @Test
    public void aRequiredFieldMustBeFilled() throws Exception {
        configure(CheckRequiredData.class, "nr_faktury");
        assertEquals("To pole jest wymagane", refused(accept("nr_faktury", "")).get("errors").get("nr_faktury").asText());
        accepted(accept("nr_faktury", "FV/1"));
    }

    @Test
    public void theNextStepsUserMustBeChosen() throws Exception {
        configure(CheckUserValidator.class, "osoba_merytoryczna");
        assertEquals("Wybierz użytkownika z listy",
                refused(accept("osoba_merytoryczna", "")).get("errors").get("osoba_merytoryczna").asText());
        accepted(accept("osoba_merytoryczna", "admin"));
    }

    @Test
    public void amountsAndDatesMustAgreeAndTheDueDateFollowThePaymentTerm() throws Exception {
        // Q14 means a payment term of 14 days. The cases below show that the due date is compared
        // with the issue date plus those days.
        jdbc.update("insert into pm_st_warunki_platnosci (kod, iloscdni) values ('Q14', '14')");
        configure(CommonInvoiceValidator.class);
        // The first header has gross 90 below net 123 and an issue date one day after the receipt
        // date, so both messages come back together, in this order.
        assertEquals(Arrays.asList("Nie można kontynuować. Wartość brutto nie może być mniejsza niż wartość netto.",
                "Nie można kontynuować. Data wystawienia nie może być późniejsza niż data wpływu."),
                messages(accept(header("123", "90", "2024-03-10", "2024-03-09", "Q14", "2024-03-24"))));
        // Q99 has no row in pm_st_warunki_platnosci, so the term code is refused even though the
        // amounts and dates agree.
        assertEquals(singletonList("Nie można kontynuować. Niepoprawny kod warunku płatności."),
                messages(accept(header("100", "123", "2024-03-10", "2024-03-12", "Q99", "2024-03-24"))));
        // A due date one day past issue date plus 14 is not refused but raises a confirmation. The
        // last header hits that day exactly and completes.
        assertEquals("Data warunku płatności", asked(accept(header("100", "123", "2024-03-10", "2024-03-12", "Q14", "2024-03-25")))
                .get("title").asText());
        accepted(accept(header("100", "123", "2024-03-10", "2024-03-12", "Q14", "2024-03-24")));
    }

    /**
     * Builds the variable pairs for CommonInvoiceValidator in a fixed order: net, gross, issue
     * date, receipt date, term code, due date.
     */
    private static String[] header(String net, String gross, String issued, String received, String term, String due) {
        return new String[] {"wartosc_faktury_netto_w", net, "wartosc_faktury_brut_w", gross, "data_wystawienia_faktur", issued,
                "data_wplywu_dokumentu", received, "kod_warunku_platnosci", term, "termin_platnosci", due};
    }

    @Test
    public void anotherInvoicesBarcodeIsRefusedAndItsSellerNumberAndDateAskFirst() throws Exception {
        // The earlier invoice is a second process started with these variables. The barcode built
        // from nanoTime keeps it from matching invoices of other tests.
        String barcode = "BC" + System.nanoTime();
        Map<String, Object> other = new HashMap<>();
        other.put("nr_barcode", barcode);
        other.put("nip_sprzedawcy", "5250001009");
        other.put("nr_faktury", "FV/" + barcode);
        other.put("data_wystawienia_faktur", "2024-03-10");
        startInvoice(other);
        configure(InvoiceDuplicatesValidator.class, "nr_barcode", "nip_sprzedawcy", "nr_faktury", "data_wystawienia_faktur");
        // An equal barcode is refused outright. A new barcode with the same seller tax number,
        // invoice number and issue date only asks for confirmation. Changing the invoice number
        // clears the check.
        assertEquals(singletonList("W systemie istnieje już dokument z kodem kreskowym <" + barcode + "> - proszę anulować proces "),
                messages(accept("nr_barcode", barcode)));
        assertEquals("Znaleziono duplikat!", asked(accept("nr_barcode", barcode + "-2", "nip_sprzedawcy", "5250001009",
                "nr_faktury", "FV/" + barcode, "data_wystawienia_faktur", "2024-03-10")).get("title").asText());
        accepted(accept("nr_barcode", barcode + "-2", "nip_sprzedawcy", "5250001009", "nr_faktury", "FV/2" + barcode,
                "data_wystawienia_faktur", "2024-03-10"));
    }

    @Test
    public void invoiceKindMustMatchItsTypeAndChangeOnlyThroughTheChangeAction() throws Exception {
        jdbc.update("insert into pm_st_rodzaj_faktury (rodzaj_faktury, id_rodzaju_faktury, typ_faktury)"
                + " values ('Kosztowa testowa', '91', 'Z8'), ('Magazynowa testowa', '92', 'Z9')");
        // The process context holds type Z8, which the inserted pm_st_rodzaj_faktury row links to
        // the kind Kosztowa testowa.
        processService.setProcessContext(processId, Collections.singletonMap("identyfikator_typu_fakt", "Z8"));
        configure(InvoiceTypeValidator.class, "typ_faktury", "rodzaj_faktury");
        // Type Z9 with kind Kosztowa testowa marks the type field. Type Z9 with its own kind marks
        // the kind field and names the kind of the context's Z8 instead. Posting those same values
        // with the zmien_rodzaj_faktury action asks for confirmation rather than refusing.
        assertEquals("Pole jest nieprawidłowe.",
                refused(accept("typ_faktury", "Z9", "rodzaj_faktury", "Kosztowa testowa")).get("errors").get("typ_faktury").asText());
        assertEquals("Proszę zmienić rodzaj fatury na <b>Kosztowa testowa</b>.",
                refused(accept("typ_faktury", "Z9", "rodzaj_faktury", "Magazynowa testowa")).get("errors").get("rodzaj_faktury").asText());
        assertEquals("Zmiana rodzaju faktury",
                asked(acceptAs("zmien_rodzaj_faktury", "typ_faktury", "Z9", "rodzaj_faktury", "Magazynowa testowa")).get("title").asText());
        accepted(accept("typ_faktury", "Z8", "rodzaj_faktury", "Kosztowa testowa"));
    }

    @Test
    public void paymentTermMustExistAndAskWhenItIsNotTheSuppliers() throws Exception {
        jdbc.update("insert into pm_st_warunki_platnosci (kod, iloscdni) values ('Q14', '14'), ('Q30', '30')");
        // The supplier's default term for company 1000 is Q14. Q99 does not exist and is refused,
        // Q30 exists but differs from the default and asks, and Q14 passes.
        jdbc.update("insert into pm_st_klient (nrsap, spolka, typ, terminplatnosci) values (?, '1000', 'D', 'Q14')", supplier);
        configure(PaymentConditionValidator.class, "kod_warunku_platnosci", "nr_sap_sprzedawcy", "kod_spolki");
        assertEquals(singletonList("Podany warunek płatności jest niepoprawny."),
                messages(accept("kod_warunku_platnosci", "Q99", "nr_sap_sprzedawcy", supplier, "kod_spolki", "1000")));
        assertEquals("Warunek płatności",
                asked(accept("kod_warunku_platnosci", "Q30", "nr_sap_sprzedawcy", supplier, "kod_spolki", "1000")).get("title").asText());
        accepted(accept("kod_warunku_platnosci", "Q14", "nr_sap_sprzedawcy", supplier, "kod_spolki", "1000"));
    }
}
