/*
 * Prepares the context of a newly started invoice workflow process. It loads the process variables
 * once, cleans and fills them from dictionary tables, SAP transport data and user records, and
 * then writes the whole map back in one call. execute runs a fixed sequence of private steps that
 * all read and overwrite the same context map, so later steps see the values of earlier ones and
 * can replace them. For example, the invoice kind is set by the kind lookup, then by the order
 * number format, and finally by the responsible-person view. Transport invoices also get matching
 * archive documents attached and an attachment table filled. The last step marks the process as a
 * duplicate when another process of the same definition has the same barcode, or the same seller
 * NIP, invoice number and issue date.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.servlet.extension.P0076.proces.faktur.RefreshContractTermsData;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.Tools;
import com.valdador.pwfl.util.extension.P0076.Z;
import com.valdador.pwfl.util.extension.P0076.automatictasks.AddAttachmentInfoToDynamicTable;
import com.valdador.pwfl.util.extension.P0076.automatictasks.AttachDocumentMatchingIndex;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.Transport;
import com.valdador.pwfl.util.extension.P0076.model.rfc.transport.TransportPozycja;
import com.valdador.pwfl.util.extension.P0076.proces.etykiety.automatic.PobierzNumer;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.automatic.StartProcesuPP;
import com.valdador.pwfl.util.extension.P0076.rfc.RFCTransport;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and is started through execute. The helpers take the shared context
 * map or plain values as arguments and keep no state of their own.
 */
public class StartProcesu {

    private static Logger log = LoggerFactory.getLogger(StartProcesu.class);

    /**
     * Values written to status_terminu_platnosc by ustawWarunekPlatnosci. The first is used when
     * the given payment due date equals the one computed from the payment term. The second is used
     * otherwise, and also when the term code has neither recognised prefix.
     */
    public static String STATUS_TERMINU_PLATNOSCI_CORRECT = "POPRAWNY";
    public static String STATUS_TERMINU_PLATNOSCI_INCORRECT = "NIEPOPRAWNY";

    /**
     * Reads the process and activity ids from the engine parameters and loads the context once.
     * The context is written back only at the end, so every step below works on the in-memory map.
     * The order of steps matters. The seller NIP lookup supplies nr_sap_sprzedawcy, which the bank
     * account, payment term and responsible-person steps use. The invoice kind set first can be
     * replaced twice further down.
     */
    public static void execute(AppParameter appParameter, AppParameter activityIdParameter, AppParameter processIdParameter) {

        log.trace("*** StartProcesu application ***");

        String processId = (String) processIdParameter.the_value;
        String activityId = (String) activityIdParameter.the_value;
        Map<String, Object> processContextMap = null;

        try {
            ProcessService processService = ServiceFactory.getProcessService();
            processContextMap = processService.getProcessContext(processId);

            String initiator = (String) processContextMap.get("Initiator");

            // Runs before the seller lookup so the stored NIP has no hyphens or spaces.
            // String.valueOf turns a missing value into the text null.
            removeHyphenAndWhitespacesFromNIP(processContextMap);

            String rodzajFaktury = (String) processContextMap.get("rodzaj_faktury");
            // removeWhitespace needs a non-null value, so rodzaj_faktury must be present in the
            // context. The cleaned text is only used as the lookup key; the context keeps whatever
            // the lookup writes.
            rodzajFaktury = removeWhitespace(rodzajFaktury);

            setMainInvoiceData(rodzajFaktury, processContextMap);
            log.debug("rodzajFaktury: {}", rodzajFaktury);

            // Runs after setMainInvoiceData, so an order number of 10 or 6 characters overrides
            // the kind found in the dictionary table.
            checkInvoiceType(processContextMap, processId, activityId, initiator);

            // pobranie danych nabywcy
            String nabywca = (String) processContextMap.get("nabywca");
            // The buyer lookup runs only for non-blank text, and the cleaned buyer name is written
            // back only when a company matches.
            nabywca = removeWhitespace(nabywca);
            if (!StringUtils.isBlank(nabywca)) {
                setDataForNabywcaVariable(nabywca, processContextMap);
            }
            log.debug("Nabywca: {}", nabywca);

            // pobranie danych sprzedawcy
            String NIPSprzedawcy = (String) processContextMap.get("nip_sprzedawcy");
            // Read after the buyer lookup, so kod_spolki may have just been set by the company
            // match. The client table is filtered by company, so both values are required below.
            String spolka = removeWhitespace((String) processContextMap.get("kod_spolki"));
            NIPSprzedawcy = removeWhitespace(NIPSprzedawcy);

            if (!StringUtils.isBlank(NIPSprzedawcy) && !StringUtils.isBlank(spolka)) {
                setDataForInvoiceNIPVariable(NIPSprzedawcy, spolka, processContextMap);
            }
            log.debug("NIP Sprzedawcy: {}, Spolka: {}", NIPSprzedawcy, spolka);

            // pobranie danych waluty
            String waluta = (String) processContextMap.get("waluta");
            waluta = removeWhitespace(waluta);
            if (!StringUtils.isBlank(waluta)) {
                // On a match the variable is replaced by code and description, so waluta no longer
                // holds the bare code after this step.
                setDataForInvoiceWalutaVariable(waluta, processContextMap);
            }
            log.debug("Waluta: {}", waluta);

            // uzupelnienie domyslnych danych faktury
            String sprzedawca = (String) processContextMap.get("sprzedawca");
            sprzedawca = removeWhitespace(sprzedawca);
            String dataWystawienia = (String) processContextMap.get("data_wystawienia_faktur");
            dataWystawienia = removeWhitespace(dataWystawienia);
            // Both values arrive with whitespace runs collapsed. The cleaned issue date is only
            // copied to data_kursu_waluty; data_wystawienia_faktur itself keeps its original text.
            setDefaultInvoiceData(sprzedawca, dataWystawienia, processContextMap);

            // uzupelninie daty VAT
            String dataWplywu = (String) processContextMap.get("data_wplywu_dokumentu");
            String dataWykonania = (String) processContextMap.get("data_wykonania_uslugida");
            // The dates are passed without cleanup and must be ISO date text when present, because
            // setDataVAT parses them.
            setDataVAT(dataWplywu, dataWykonania, processContextMap);

            // These are read after the seller lookup. So nip_sprzedawcy is the NIP as stored in
            // the client table when exactly one client matched, and the issue date is the
            // uncleaned context value.
            String nrBarcode = (String) processContextMap.get("nr_barcode");
            String nIP = (String) processContextMap.get("nip_sprzedawcy");
            String nrFaktury = (String) processContextMap.get("nr_faktury");
            String dataWystawieniaFaktury = (String) processContextMap.get("data_wystawienia_faktur");

            processContextMap.put("osoba_rejestrujaca_logi", sprawdzKodIPobierzWeryfikujacych(nrBarcode)); //ustawia listę weryfikujących

            // Must run after the seller lookup, because the IBAN search is keyed by
            // nr_sap_sprzedawcy.
            ustawKontoBankowe(processContextMap);

            ustawDaneNaglowkoweFaktury(processContextMap);

            // Reads the invoice kind and arrival date set by the earlier steps. setDataVAT has
            // already replaced an empty arrival date with today.
            ustawWarunekPlatnosci(processContextMap);

            // Can replace typ_faktury, rodzaj_faktury and id_rodzaju_faktury once more. The
            // payment term and invoice source above were decided on the earlier kind.
            ustawOsobeOdpowiedzialna(processContextMap);

            // Runs after the responsible-person step, so identyfikator_typu_fakt follows the final
            // invoice type.
            setIvoiceTypeForProcess(processContextMap);

            // ustawienie statusu
            String processDefId = processService.getProcess(processId, "processDefinition").getProcessDefinition().getProcessDefinitionId();
            // DUPLIKAT marks a duplicate. Otherwise the reading status starts as BRAK DANYCH.
            if (checkDuplicates(processId, processDefId, nrBarcode, nIP, nrFaktury, dataWystawieniaFaktury)) {
                processContextMap.put("odczyt_danych_status", "DUPLIKAT");
            } else {
                processContextMap.put("odczyt_danych_status", "BRAK DANYCH");
            }
            if (processContextMap != null) {
                // All context changes made here are saved in this one call. An exception in any
                // earlier step skips it, so the map built by this run is not saved.
                processService.setProcessContext(processId, processContextMap);
                log.info("Wprowadzono zmiany dla zmiennych na formularzu");
            }
        } catch (Exception e) {
            // Logs the exception and rethrows it unchanged, so the caller still receives it.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Cleans konto_bankowe and, when a supplier SAP number is known, replaces it with the single
     * stored IBAN of that supplier that contains its digits. Example: PL12 34-56 becomes PL12 3456
     * after whitespace collapsing and hyphen removal, then 123456 once letters are dropped, and is
     * searched as %123456%. Without a SAP number the letters and single spaces stay. A null
     * account is written back as null.
     */
    private static void ustawKontoBankowe(Map<String, Object> processContextMap) {
        String bankAccountNmb = (String) processContextMap.get("konto_bankowe");
        String sap = (String) processContextMap.get("nr_sap_sprzedawcy");

        String query = "SELECT iban "
                + "FROM pm_st_rachunek "
                + "WHERE suppliernumber=:suppliernumber and iban ilike :iban";
        if (!StringUtils.isBlank(bankAccountNmb)) {
            bankAccountNmb = removeWhitespace(bankAccountNmb);
            bankAccountNmb = removeHyphen(bankAccountNmb);
        }
        if (!StringUtils.isBlank(bankAccountNmb) && !StringUtils.isBlank(sap)) {
            bankAccountNmb = removeLettersFromText(bankAccountNmb);
            SQLBuilder builder = new SQLBuilder(query);
            builder.addScalar("iban", StandardBasicTypes.STRING);
            Map<String, Object> condition = new HashMap<>();
            condition.put("suppliernumber", sap);
            condition.put("iban", "%" + bankAccountNmb + "%");
            builder.setParameters(condition);

            SQLFinder finder = FinderFactory.getSQLFinder();
            List<Map<String, Object>> listOfMaps = finder.find(builder);
            // Only an unambiguous match is used. No match, or several matching IBANs, leave the
            // digit-only input in the variable.
            if (listOfMaps.size() == 1) {
                bankAccountNmb = (String) listOfMaps.get(0).get("iban");
            }
        }

        processContextMap.put("konto_bankowe", bankAccountNmb);

    }

    private static String removeHyphen(String text) {
        // replaceAll takes a regular expression, but a lone hyphen has no special meaning there,
        // so every hyphen is removed.
        return text.replaceAll("-", "");
    }

    /**
     * Copies typ_faktury into identyfikator_typu_fakt. A blank type leaves the target untouched.
     */
    private static void setIvoiceTypeForProcess(Map<String, Object> processContextMap) {
        String invoiceValue = (String) processContextMap.get("typ_faktury");
        if (!StringUtils.isBlank(invoiceValue)) {
            processContextMap.put("identyfikator_typu_fakt", invoiceValue);
        }
    }

    private static void removeHyphenAndWhitespacesFromNIP(Map<String, Object> processContextMap) {
        String nIP = String.valueOf(processContextMap.get("nip_sprzedawcy"));
        // Only hyphens and plain spaces are removed here. removeLettersFromText later drops any
        // other non-digit for the client lookup.
        nIP = nIP.replaceAll("-", "").replaceAll(" ", "");
        processContextMap.put("nip_sprzedawcy", nIP);
    }

    /**
     * Delegates to StartProcesuPP with the barcode and fixed names. execute stores the returned
     * text under osoba_rejestrujaca_logi.
     */
    private static String sprawdzKodIPobierzWeryfikujacych(String kodKreskowy) {
        return StartProcesuPP.pobierzOsobyOdpowiedzialneZaSkan("", "", kodKreskowy, "stelmet_fakt", "st_faktury", "osoba_weryfikujaca_fakture");
    }

    /**
     * Turns the correction flag into TAK or NIE, decides the invoice source, and stamps the
     * registration date and a new document id. rodzaj_faktury and nr_barcode must be non-null,
     * since equalsIgnoreCase is called on them. A blank dokument_korygujacy leaves both correction
     * variables untouched.
     */
    private static void ustawDaneNaglowkoweFaktury(Map<String, Object> processContextMap) {

        String dokKorygujacy = (String) processContextMap.get("dokument_korygujacy");
        String rodzaj_faktury = (String) processContextMap.get("rodzaj_faktury");

        if (StringUtils.isNotBlank(dokKorygujacy)) {
            // Any text that contains korekta, in any case, counts as a correction document.
            if (StringUtils.containsIgnoreCase(dokKorygujacy, "korekta")) {
                processContextMap.put("dokument_korygujacy", "TAK");

                if (rodzaj_faktury.equalsIgnoreCase("Zakup surowca")) {
                    String nrFakturyPierwotnej = (String) processContextMap.get("nr_faktury_pierwotnej");
                    // Keeps the nine characters at positions 14 to 22 of the original invoice
                    // number. A value shorter than 23 characters throws
                    // StringIndexOutOfBoundsException, which aborts the whole run.
                    nrFakturyPierwotnej = nrFakturyPierwotnej.substring(14, 23);
                    processContextMap.put("nr_faktury_pierwotnej", nrFakturyPierwotnej);

                    processContextMap.put("wymagana_korekta", "NIE");
                }
            } else {
                if (rodzaj_faktury.equalsIgnoreCase("Zakup surowca")) {
                    processContextMap.put("wymagana_korekta", "TAK");
                }
                processContextMap.put("dokument_korygujacy", "NIE");
            }
        }

        String kodKreskowy = (String) processContextMap.get("nr_barcode");
        // Raw material purchases are always recorded as email. For other kinds, the barcode E (the
        // same marker checkDuplicates skips) means email, and anything else means paper.
        if (rodzaj_faktury.equalsIgnoreCase("Zakup surowca")) {
            processContextMap.put("zrodlo_wplywu", "Elektroniczna email");
        } else {
            if (kodKreskowy.equalsIgnoreCase("E")) {
                processContextMap.put("zrodlo_wplywu", "Elektroniczna email");
            } else {
                processContextMap.put("zrodlo_wplywu", "Papier");
            }
        }

        processContextMap.put("data_rejestracji_faktur", Tools.pobierzAktualnaDate("yyyy-MM-dd"));
        // The id comes from generujIdDokumentu and replaces any earlier id_dokumentu.
        processContextMap.put("id_dokumentu", generujIdDokumentu());
    }

    /**
     * Looks up the cleaned invoice kind, ignoring case, in the kind dictionary and copies its
     * name, id and type into the context. It then normalises three flag variables and picks the
     * verifier. These run whatever the lookup found.
     */
    private static void setMainInvoiceData(String invoiceType, Map<String, Object> processContextMap) {
        String query = "SELECT rodzaj_faktury, id_rodzaju_faktury, typ_faktury "
                + "FROM pm_st_rodzaj_faktury "
                + "WHERE rodzaj_faktury ilike :rodzaj_faktury";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("rodzaj_faktury", StandardBasicTypes.STRING);
        builder.addScalar("id_rodzaju_faktury", StandardBasicTypes.STRING);
        builder.addScalar("typ_faktury", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        condition.put("rodzaj_faktury", invoiceType);
        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        log.debug("uzupelnianie zmiennych wartosciami");
        // With several rows the last one wins. With none, the three variables keep their values.
        for (Map<String, Object> faktura : listOfMaps) {
            String id = (String) faktura.get("id_rodzaju_faktury");
            String rodzaj = (String) faktura.get("rodzaj_faktury");
            String typ = (String) faktura.get("typ_faktury");
            log.debug("Id: {}, rodzaj: {}, typ faktury: {}", id, rodzaj, typ);
            processContextMap.put("id_rodzaju_faktury", id);
            processContextMap.put("rodzaj_faktury", rodzaj);
            processContextMap.put("typ_faktury", typ);
        }

        ustawMetodeKasowa(processContextMap);
        ustawOdwrotneObciazenie(processContextMap);
        ustawFormePlatnosci(processContextMap);

        setVerifier(processContextMap);
    }

    /**
     * Loads every company and stores the name and code of the first company whose dictionary name
     * occurs in the buyer text, ignoring case. The dictionary name may appear anywhere in that
     * text. No match leaves nabywca and kod_spolki unchanged.
     */
    private static void setDataForNabywcaVariable(String nabywca, Map<String, Object> processContextMap) {
        String query = "SELECT nazwa, nazwa_slownik, kod "
                + "FROM pm_st_spolki";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("nazwa", StandardBasicTypes.STRING);
        builder.addScalar("nazwa_slownik", StandardBasicTypes.STRING);
        builder.addScalar("kod", StandardBasicTypes.STRING);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);

        Map<String, Object> daneSpolki = pobierzDopasowaneDaneSpolki(listOfMaps, nabywca);

        if (daneSpolki != null) {
            log.debug("uzupelnianie zmiennych wartosciami");

            String nazwa = (String) daneSpolki.get("nazwa");
            String kod = (String) daneSpolki.get("kod");
            log.debug("Nazwa: {}, kod: {}", nazwa, kod);
            processContextMap.put("nabywca", nazwa);
            processContextMap.put("kod_spolki", kod);
        }
    }

    /**
     * Returns a new map holding only nazwa and kod of the first matching row in list order.
     * Returns null on no match or a null list. A row with a null nazwa_slownik never matches,
     * because containsIgnoreCase returns false for null.
     */
    private static Map<String, Object> pobierzDopasowaneDaneSpolki(List<Map<String, Object>> listOfMaps, String nabywca) {
        Map<String, Object> daneSpolki = null;
        if (listOfMaps != null) {
            for (Map<String, Object> row : listOfMaps) {
                String slownik = (String) row.get("nazwa_slownik");
                if (StringUtils.containsIgnoreCase(nabywca, slownik)) {
                    daneSpolki = new HashMap<>();
                    daneSpolki.put("nazwa", row.get("nazwa"));
                    daneSpolki.put("kod", row.get("kod"));
                    return daneSpolki;
                }
            }
        }

        return null;
    }

    /**
     * Finds the client of type D for the given company whose hyphen-free NIP contains the digits
     * of the given NIP. On exactly one match it stores that client's NIP, SAP number, capital
     * group and one-line address. Zero or several matches change nothing.
     */
    private static void setDataForInvoiceNIPVariable(String nip, String spolka, Map<String, Object> processContextMap) {
        StringBuilder adres = new StringBuilder();
        String query = "SELECT nip, nazwa, nrsap, grupa, terminplatnosci, ulica, kodpocztowy, miasto, kraj FROM pm_st_klient WHERE replace(nip, '-', '') like :nip and typ =:typ and spolka=:spolka";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("nip", StandardBasicTypes.STRING);
        builder.addScalar("nazwa", StandardBasicTypes.STRING);
        builder.addScalar("nrsap", StandardBasicTypes.STRING);
        builder.addScalar("grupa", StandardBasicTypes.STRING);
        builder.addScalar("terminplatnosci", StandardBasicTypes.STRING);
        builder.addScalar("ulica", StandardBasicTypes.STRING);
        builder.addScalar("kodpocztowy", StandardBasicTypes.STRING);
        builder.addScalar("miasto", StandardBasicTypes.STRING);
        builder.addScalar("kraj", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        // Only digits are searched, wrapped in % signs. Example: 123-45 x is searched as %12345%.
        condition.put("nip", "%" + removeLettersFromText(nip) + "%");
        condition.put("typ", "D");
        condition.put("spolka", spolka);
        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        if (listOfMaps.size() == 1) {
            log.debug("uzupelnianie zmiennych wartosciami");

            String clientNip = (String) listOfMaps.get(0).get("nip");
            String nazwa = (String) listOfMaps.get(0).get("nazwa");
            String nrsap = (String) listOfMaps.get(0).get("nrsap");
            String grupa = (String) listOfMaps.get(0).get("grupa");
            String terminplatnosci = (String) listOfMaps.get(0).get("terminplatnosci");

            String ulica = (String) listOfMaps.get(0).get("ulica");
            String kodpocztowy = (String) listOfMaps.get(0).get("kodpocztowy");
            String miasto = (String) listOfMaps.get(0).get("miasto");
            String kraj = (String) listOfMaps.get(0).get("kraj");

            // Builds street, postcode city, country. StringBuilder appends a null part as the text
            // null.
            adres.append(ulica).append(", ").append(kodpocztowy).append(" ").append(miasto).append(", ").append(kraj);

            log.debug("NIP: {}, nazwa: {}, Nr SAP: {}, grupa: {}, termin platnosci: {}, Nr konta: {}, adres: {}",
                    clientNip, nazwa, nrsap, grupa, terminplatnosci, adres);
            processContextMap.put("nip_sprzedawcy", clientNip);
            processContextMap.put("nr_sap_sprzedawcy", nrsap);
            // A blank group is stored as an empty string, so the variable never holds null or
            // whitespace.
            if (StringUtils.isBlank(grupa)) {
                processContextMap.put("grupa_kapitalowa", "");
            } else {
                processContextMap.put("grupa_kapitalowa", grupa);
            }
            processContextMap.put("adres_sprzedawcy", adres.toString());

        }
    }

    /**
     * Keeps only digits. Letters, spaces, hyphens and any other characters are dropped, so the
     * result may be empty. Example: PL 123-45 gives 12345. A null text throws
     * NullPointerException.
     */
    private static String removeLettersFromText(String text) {
        StringBuffer strBuff = new StringBuffer();

        for (int index = 0; index < text.length(); index++) {
            char single = text.charAt(index);
            if (Character.isLetter(single)) {
            } else if (Character.isDigit(single)) {
                strBuff.append(single);
            }
        }
        return strBuff.toString();
    }

    /**
     * Looks up the currency code, ignoring case. It stores code plus description in waluta and the
     * bare code in kod_waluty. Example: EUR with description Euro gives EUR - Euro.
     */
    private static void setDataForInvoiceWalutaVariable(String waluta, Map<String, Object> processContextMap) {

        if (StringUtils.isBlank(waluta)) {
            waluta = "PLN";
        }

        String query = "SELECT * FROM pm_st_waluty WHERE currency ilike :currency";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("currency", StandardBasicTypes.STRING);
        builder.addScalar("opis", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        condition.put("currency", waluta);
        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        log.debug("uzupelnianie zmiennych wartosciami");
        // With several rows the last one wins. With none, both variables stay as they were.
        for (Map<String, Object> faktura : listOfMaps) {
            String kod = (String) faktura.get("currency");
            String opis = (String) faktura.get("opis");
            log.debug("Kod: {}, rodzaj: {}, opis waluty: {}", kod, opis);
            processContextMap.put("waluta", kod + " - " + opis);
            processContextMap.put("kod_waluty", kod);
        }
    }

    /**
     * Copies the issue date to data_kursu_waluty and writes the cleaned seller back. Blank values
     * leave the variables as they were.
     */
    private static void setDefaultInvoiceData(String sprzedawca, String dataWystawienia, Map<String, Object> processContextMap) {
        if (!StringUtils.isBlank(dataWystawienia)) {
            processContextMap.put("data_kursu_waluty", dataWystawienia);
        }
        if (!StringUtils.isBlank(sprzedawca)) {
            processContextMap.put("sprzedawca", sprzedawca);
        }
    }

    /**
     * Derives data_vat from the arrival and service dates. When both dates fall in the same month
     * of the same year, the later one is used; otherwise data_vat is cleared. Example: arrival on
     * the 15th and service on the 10th of one month give the arrival date. Service in the previous
     * month gives an empty data_vat.
     */
    private static void setDataVAT(String dataWplywu, String dataWykonania, Map<String, Object> processContextMap) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        // An empty arrival date is replaced by today, both for the calculation and in the context.
        if (StringUtils.isBlank(dataWplywu)) {
            dataWplywu = DateTime.now().toString(formatter);
            processContextMap.put("data_wplywu_dokumentu", DateTime.now().toString(formatter));
        }
        if (!StringUtils.isBlank(dataWplywu) && !StringUtils.isBlank(dataWykonania)) {
            // Joda parses ISO text here. A value in another format throws and aborts the whole
            // run.
            DateTime dataWplywuDokumentu = new DateTime(dataWplywu);
            DateTime dataWykonaniaUslugi = new DateTime(dataWykonania);
            if (dataWplywuDokumentu.getMonthOfYear() == dataWykonaniaUslugi.getMonthOfYear()
                    && dataWplywuDokumentu.getYear() == dataWykonaniaUslugi.getYear()) {
                // Equal instants fall to the else branch and take the service date, which is the
                // same day anyway.
                if (dataWplywuDokumentu.isAfter(dataWykonaniaUslugi.getMillis())) {
                    String dataVAT = dataWplywuDokumentu.toString(formatter);
                    processContextMap.put("data_vat", dataVAT);
                } else {
                    String dataVAT = dataWykonaniaUslugi.toString(formatter);
                    processContextMap.put("data_vat", dataVAT);
                }
            } else {
                processContextMap.put("data_vat", "");
            }
        } else {
            processContextMap.put("data_vat", "");
            processContextMap.put("data_wykonania_uslugida", "");
        }
    }

    /**
     * Collapses each run of whitespace to one space and trims the ends; inner spaces are kept.
     * Example: '  Zakup   surowca ' splits into an empty first token, Zakup and surowca. These are
     * joined as ' Zakup surowca ' and trimmed to 'Zakup surowca'. A null text throws
     * NullPointerException; an empty one returns empty.
     */
    private static String removeWhitespace(String text) {
        String newText = "";

        if (text.split("\\s+").length == 1) {
            newText = text.trim();
        } else {
            String[] multiLineText = text.split("\\s+");
            for (int singleText = 0; singleText < multiLineText.length; singleText++) {
                newText = newText + multiLineText[singleText] + " ";
            }
        }

        return newText.trim();
    }

    /**
     * Decides the invoice kind from the first entry of zamowienie, split on semicolons. 10
     * characters give Magazynowa with MA and Z5. 6 characters give Transportowa with TR and Z0.
     * Any other length, or an empty first entry, changes nothing. zamowienie must be non-null.
     * Example: 123456;654321 has a first entry of 6 characters, so it becomes a transport invoice.
     */
    private static void checkInvoiceType(Map<String, Object> processContextMap, String processId, String activityId, String initiator) {
        String nrZam = (String) processContextMap.get("zamowienie");
        String[] nrZamTab = nrZam.split(";");
        if (nrZamTab.length > 0 && !nrZamTab[0].isEmpty()) {
            if (nrZamTab[0].length() == 10) {
                processContextMap.put("rodzaj_faktury", "Magazynowa");
                processContextMap.put("id_rodzaju_faktury", "MA");
                processContextMap.put("typ_faktury", "Z5");
            } else if (nrZamTab[0].length() == 6) {
                processContextMap.put("rodzaj_faktury", "Transportowa");
                processContextMap.put("id_rodzaju_faktury", "TR");
                processContextMap.put("typ_faktury", "Z0");

                // Moves the values from the idsTabelaFakturyMagazynowe slots to the
                // idsTabelaFakturyTransportowe slots and clears the sources and zamowienie.
                // getAllDocs then reads the moved order list from idsTabelaFakturyTransportowe[0].
                String zlecenia = (String) processContextMap.get(Z.idsTabelaFakturyMagazynowe[0]);
                processContextMap.put(Z.idsTabelaFakturyMagazynowe[0], "");
                processContextMap.put("zamowienie", "");
                processContextMap.put(Z.idsTabelaFakturyTransportowe[0], zlecenia);

                String uslugi = (String) processContextMap.get(Z.idsTabelaFakturyMagazynowe[3]);
                processContextMap.put(Z.idsTabelaFakturyMagazynowe[3], "");
                processContextMap.put(Z.idsTabelaFakturyTransportowe[1], uslugi);

                // Runs only for transport invoices, and needs the moved values in place first.
                getAllDocs(processId, activityId, initiator, processContextMap);
            }
        }
    }

    /**
     * Reports a duplicate when another process of the same definition has the same barcode, other
     * than the email marker "E", or the same NIP, invoice number and issue date. The current
     * process is skipped, and a found process
     * counts only if its own values are non-blank. The barcode test runs first and returns as soon
     * as it finds a match.
     */
    public static boolean checkDuplicates(String processId, String processDefId, String nrBarcode, String nIP, String nrFaktury, String dataWystawienia) {
        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        ProcessService processService = ServiceFactory.getProcessService();
        Map<String, Object> indexes = null;
        List<String> processes = null;
        if (!StringUtils.isBlank(nrBarcode) && !nrBarcode.equalsIgnoreCase("E")) {
            indexes = new HashMap<>();
            indexes.put("nr_barcode", nrBarcode);
            // The finder gets index name and value pairs. The current process may be among the
            // results, which is why the loop skips it.
            processes = processFinder.findProcessIdsByIndexes(processDefId, indexes);
            log.info("Lista znalezionych identyfikatorow procesow na podstawie kodu kreskowego={}", nrBarcode);
            log.info("{}", processes.toString());
            for (String currentProcessId : processes) {
                log.info("Aktualny identyfikator procesu: {}", currentProcessId);
                if (StringUtils.equals(currentProcessId, processId)) {
                    continue;
                }
                // Each candidate's full context is loaded, one call per process, only to check
                // that its own value is not blank.
                Map<String, Object> currentContextMap = processService.getProcessContext(currentProcessId);
                String currentNrBarcode = (String) currentContextMap.get("nr_barcode");
                if (!StringUtils.isBlank(currentNrBarcode)) {
                    return true;
                }
            }
        }
        // This second test also runs when a barcode was given but matched nothing.
        if (!StringUtils.isBlank(nIP) && !StringUtils.isBlank(nrFaktury) && !StringUtils.isBlank(dataWystawienia)) {
            indexes = new HashMap<>();
            indexes.put("nip_sprzedawcy", nIP);
            indexes.put("nr_faktury", nrFaktury);
            indexes.put("data_wystawienia_faktur", dataWystawienia);
            processes = processFinder.findProcessIdsByIndexes(processDefId, indexes);
            log.info("Lista znalezionych identyfikatorow procesow na podstawie NIP={}, Nr Faktury={}, Data wystawienia={}", nIP, nrFaktury, dataWystawienia);
            log.info("{}", processes.toString());
            for (String currentProcessId : processes) {
                log.info("Aktualny identyfikator procesu: {}", currentProcessId);
                if (StringUtils.equals(currentProcessId, processId)) {
                    continue;
                }
                Map<String, Object> currentContextMap = processService.getProcessContext(currentProcessId);
                String currentNIP = (String) currentContextMap.get("nip_sprzedawcy");
                String currentNrFaktury = (String) currentContextMap.get("nr_faktury");
                String currentDataWystawienia = (String) currentContextMap.get("data_wystawienia_faktur");
                if (!StringUtils.isBlank(currentNIP) && !StringUtils.isBlank(currentNrFaktury)
                        && !StringUtils.isBlank(currentDataWystawienia)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks PobierzNumer.generujNowyNumer for a number under the key F followed by the two-digit
     * current year, passing 6. It returns the year digits followed by that number, without the F.
     */
    private static String generujIdDokumentu() {
        String aktualnyRok = Tools.pobierzAktualnaDate("yy");
        log.debug(aktualnyRok);

        StringBuffer sb = new StringBuffer();
        sb.append("F");
        sb.append(aktualnyRok);
        String sKod = sb.toString();
        log.debug(sKod);
        String sNumer = PobierzNumer.generujNowyNumer(sKod, 6);

        StringBuffer sb2 = new StringBuffer();
        sb2.append(aktualnyRok);
        sb2.append(sNumer);

        sNumer = sb2.toString();
        log.debug(sNumer);

        return sNumer;
    }

    /**
     * Works out the payment term code, then checks or fills the payment due date. Only Magazynowa,
     * Kosztowa and Transportowa get the full treatment. Zakup surowca always takes the code from
     * the client table. Every non-empty kind has kod_warunku_platnosci written back; a null or
     * empty kind changes nothing.
     */
    private static void ustawWarunekPlatnosci(Map<String, Object> processContextMap) {
        String rodzajFaktury = (String) processContextMap.get("rodzaj_faktury");
        String kodWarunkuPlatnosci = (String) processContextMap.get("kod_warunku_platnosci");
        String spolka = (String) processContextMap.get("kod_spolki");

        if (rodzajFaktury != null && !rodzajFaktury.equals("")) {
            if (rodzajFaktury.equalsIgnoreCase("Magazynowa") || rodzajFaktury.equalsIgnoreCase("Kosztowa") || rodzajFaktury.equalsIgnoreCase("Transportowa")) {
                boolean znalezionoWarunekPlatnosci = false;

                String podstawaPlanosci = (String) processContextMap.get("podstawa_platnosci");
                String terminPlatnosci = (String) processContextMap.get("termin_platnosci");
                String dataWystawieniaFaktur = (String) processContextMap.get("data_wystawienia_faktur");
                String dataWplywuDokumentu = (String) processContextMap.get("data_wplywu_dokumentu");
                String nrSAP = (String) processContextMap.get("nr_sap_sprzedawcy");

                // A code from the client table is used as stored and skips the padding and prefix
                // step below.
                if (StringUtils.isBlank(kodWarunkuPlatnosci) && !StringUtils.isBlank(nrSAP)) {
                    String kodWarunku = pobierzWarunekPlatnosciZBazyDanych(nrSAP, "D", spolka);
                    if (!StringUtils.isBlank(kodWarunku)) {
                        kodWarunkuPlatnosci = kodWarunku;
                        znalezionoWarunekPlatnosci = true;
                    }
                }
                // A code taken from the context is padded to two characters and prefixed by the
                // payment basis: O gives KO, W gives K0, anything else adds no prefix. Example:
                // code 7 with basis W becomes 07, then K007. Code 30 with basis O becomes KO30.
                // podstawa_platnosci must be non-null on this path.
                if (!StringUtils.isBlank(kodWarunkuPlatnosci) && !znalezionoWarunekPlatnosci) {
                    if (kodWarunkuPlatnosci.length() == 1) {
                        kodWarunkuPlatnosci = "0" + kodWarunkuPlatnosci;
                    }
                    if (podstawaPlanosci.equalsIgnoreCase("O")) {
                        kodWarunkuPlatnosci = "KO" + kodWarunkuPlatnosci;
                    }
                    if (podstawaPlanosci.equalsIgnoreCase("W")) {
                        kodWarunkuPlatnosci = "K0" + kodWarunkuPlatnosci;

                    }
                }
                // A given due date is only checked. K0 codes count days from the issue date, KO
                // codes from the arrival date. The status is POPRAWNY only when the computed text
                // equals the given text exactly. startsWith needs a non-null code here and in the
                // else branch.
                if (!StringUtils.isBlank(terminPlatnosci)) {
                    boolean termState = false;
                    String obliczonyTerminPlatnosci = null;
                    if (kodWarunkuPlatnosci.startsWith("K0")) {
                        obliczonyTerminPlatnosci = obliczPoprawnyTerminPlatnosci(terminPlatnosci, kodWarunkuPlatnosci, dataWystawieniaFaktur);
                        if (StringUtils.equals(terminPlatnosci, obliczonyTerminPlatnosci)) {
                            termState = true;
                        }
                    }
                    if (kodWarunkuPlatnosci.startsWith("KO")) {
                        obliczonyTerminPlatnosci = obliczPoprawnyTerminPlatnosci(terminPlatnosci, kodWarunkuPlatnosci, dataWplywuDokumentu);
                        if (StringUtils.equals(terminPlatnosci, obliczonyTerminPlatnosci)) {
                            termState = true;
                        }
                    }

                    if (termState) {
                        processContextMap.put("status_terminu_platnosc", STATUS_TERMINU_PLATNOSCI_CORRECT);
                    } else {
                        processContextMap.put("status_terminu_platnosc", STATUS_TERMINU_PLATNOSCI_INCORRECT);
                    }
                } else {
                    // Without a due date, one is computed and stored in the same way. It is empty
                    // when no term row is found. A code with neither prefix sets NIEPOPRAWNY
                    // instead.
                    String termin = null;
                    if (kodWarunkuPlatnosci.startsWith("K0")) {
                        termin = obliczPoprawnyTerminPlatnosci(terminPlatnosci, kodWarunkuPlatnosci, dataWystawieniaFaktur);
                        processContextMap.put("termin_platnosci", termin);
                    } else if (kodWarunkuPlatnosci.startsWith("KO")) {
                        termin = obliczPoprawnyTerminPlatnosci(terminPlatnosci, kodWarunkuPlatnosci, dataWplywuDokumentu);
                        processContextMap.put("termin_platnosci", termin);
                    } else {
                        processContextMap.put("status_terminu_platnosc", STATUS_TERMINU_PLATNOSCI_INCORRECT);
                    }
                }
            }

            // For raw material purchases, any code from the context is replaced by the client
            // table value. That value is empty text when not exactly one client row matches.
            if (rodzajFaktury.equalsIgnoreCase("Zakup surowca")) {
                String nrSAP = (String) processContextMap.get("nr_sap_sprzedawcy");
                kodWarunkuPlatnosci = pobierzWarunekPlatnosciZBazyDanych(nrSAP, "D", spolka);
            }

            processContextMap.put("kod_warunku_platnosci", kodWarunkuPlatnosci);
        }
    }

    /**
     * Adds the term's number of days to the given ISO base date and formats the result as
     * yyyy-MM-dd. The days come from iloscdni in the row RefreshContractTermsData returns for the
     * code. Returns empty text when no row is found. Example: a base date on the 1st plus 14 days
     * gives the 15th. An unparsable date or a non-integer iloscdni throws.
     */
    private static String obliczPoprawnyTerminPlatnosci(String terminPlatnosci, String kodWarunkuPlatnosci, String dataWystawieniaFaktur) {
        String destDate = "";
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        Map<String, Object> row = RefreshContractTermsData.getSingleRowFromDB(kodWarunkuPlatnosci, formatter);
        if (row != null) {
            int amountOfDays = Integer.valueOf((String) row.get("iloscdni"));
            DateTime dataWystawienia = DateTime.parse(dataWystawieniaFaktur);
            destDate = dataWystawienia.plusDays(amountOfDays).toString(formatter);
        }
        return destDate;
    }

    /**
     * Returns terminplatnosci of the client with this SAP number, type and company only when
     * exactly one row matches; otherwise it returns empty text. The column value itself may be
     * null.
     */
    private static String pobierzWarunekPlatnosciZBazyDanych(String nrSAP, String typ, String spolka) {
        String warunekPlatnosci = "";
        String query = "select terminplatnosci from pm_st_klient where nrsap =:nrsap and typ=:typ and spolka=:spolka";
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("terminplatnosci", StandardBasicTypes.STRING);
        Map<String, Object> condition = new HashMap<>();
        condition.put("nrsap", nrSAP);
        condition.put("typ", typ);
        condition.put("spolka", spolka);
        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        if (listOfMaps.size() == 1) {
            Map<String, Object> daneWarunkuPlatnosci = listOfMaps.get(0);
            warunekPlatnosci = (String) daneWarunkuPlatnosci.get("terminplatnosci");
        }
        return warunekPlatnosci;
    }

    /**
     * Attaches archive documents for a transport invoice in two passes over the orders in
     * idsTabelaFakturyTransportowe[0]. The first pass uses delivery numbers fetched from SAP for
     * each order; the second uses the order numbers themselves. Each search uses the prefixes CMR,
     * BL and TR and the semicolon-joined document class list. The attachment table in the context
     * is filled afterwards.
     */
    private static void getAllDocs(String processId, String activityId, String initiator, Map<String, Object> processContextMap) {
        String[] indexPrefixes = new String[]{"CMR", "BL", "TR"};
        String docClassList = getDocClassListFromDBTable("pm_st_ftr_param_wej", "nazwa_klasy_dokumentow");
        // searching docs based on sap data (example: CMR, BL, TR)
        Set<String> docIdsSet = getSAPDocIdsByTableData(processContextMap, Z.idsTabelaFakturyTransportowe[0]);
        for (String docId : docIdsSet) {
            // Leading zeros are stripped before the search. Example: delivery 0080012345 is
            // searched as Nr dokumentu;80012345.
            String index = "Nr dokumentu;" + removeAllFirstOccuredChars(docId, '0');
            AttachDocumentMatchingIndex.attachDocToProc(docClassList, index, indexPrefixes, processId, activityId, initiator);
        }
        // searching docs based on order numbers from the process variable
        Set<String> ordersIdsSet = getOrdersByTableData(processContextMap, Z.idsTabelaFakturyTransportowe[0]);
        for (String orderId : ordersIdsSet) {
            String index = "Nr dokumentu;" + orderId;
            AttachDocumentMatchingIndex.attachDocToProc(docClassList, index, indexPrefixes, processId, activityId, initiator);
        }

        // adding attachments information to dynamic table
        String searchData = AddAttachmentInfoToDynamicTable.getSearchInfoDataFromDBTable("pm_st_ftr_param_wej", "nazwa_klasy_dokumentow",
                "nazwa_indeksu_w_archiwum", "id_zmiennej_procesu");
        AddAttachmentInfoToDynamicTable.fillInDynamicTable(searchData, processId, processContextMap);
    }

    /**
     * Example: 00123 with 0 gives 0123, then 123, and stops at 1. The value must contain at least
     * one other character, since the loop reads chars[i] with no length check. An empty value, or
     * one made only of charToRemove, throws ArrayIndexOutOfBoundsException.
     */
    private static String removeAllFirstOccuredChars(String value, char charToRemove) {
        String newValue = value;
        char[] chars = value.toCharArray();
        // strips the leading run of charToRemove
        for (int i = 0; chars[i] == charToRemove; i++) {
            newValue = value.substring(i + 1);
        }

        return newValue;
    }

    /**
     * Returns the trimmed distinct values of one column, joined by semicolons with no trailing
     * separator. No rows give empty text. The table and column names are put into the SQL text as
     * given. Example: rows 'A ' and 'B' give A;B. A null value in the column throws
     * NullPointerException at trim.
     */
    private static String getDocClassListFromDBTable(String tableName, String classNameColumnId) {
        StringBuilder docClassList = new StringBuilder();
        String query = "select distinct " + classNameColumnId + " from " + tableName;
        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar(classNameColumnId, StandardBasicTypes.STRING);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> results = finder.find(builder);
        for (Map<String, Object> resultRow : results) {
            docClassList.append(((String) resultRow.get(classNameColumnId)).trim());
            docClassList.append(";");
        }
        if (docClassList.toString().endsWith(";")) {
            docClassList.deleteCharAt(docClassList.length() - 1);
        }

        return docClassList.toString();
    }

    /**
     * Splits the order list on semicolons, drops duplicate orders, and fetches each trimmed order
     * through RFCTransport. It collects the non-blank delivery number of every position; orders
     * with no transport are skipped. The variable must be non-null: StringUtils.split returns null
     * for null, and Arrays.asList then throws. The returned set has no defined order.
     */
    private static Set<String> getSAPDocIdsByTableData(Map<String, Object> context, String dataColumnId) {
        Set<String> docIds = new HashSet<String>();

        String columnData = (String) context.get(dataColumnId);
        String[] columnDataArray = StringUtils.split(columnData, ";");
        Set<String> orders = new HashSet<String>(Arrays.asList(columnDataArray));
        for (String order : orders) {
            Transport transport = RFCTransport.getTransport(order.trim());
            if (transport != null) {
                for (int i = 0; i < transport.getPozycje().size(); i++) {
                    TransportPozycja transportPozycja = (TransportPozycja) transport.getPozycje().get(i);
                    if (transportPozycja != null && !StringUtils.isBlank(transportPozycja.getDostawa())) {
                        docIds.add(transportPozycja.getDostawa());
                    }
                }
            }
        }

        return docIds;
    }

    /**
     * Splits the variable on semicolons into a set. StringUtils.split skips empty pieces, so A;;B
     * gives A and B, and a null variable gives an empty set. Pieces are not trimmed here, unlike
     * in getSAPDocIdsByTableData.
     */
    private static Set<String> getOrdersByTableData(Map<String, Object> processContextMap, String variableId) {
        Set<String> orders = new HashSet<String>();
        String allOrders = (String) processContextMap.get(variableId);
        String[] arrayOfOrders = StringUtils.split(allOrders, ";");
        if (arrayOfOrders != null) {
            for (String order : arrayOfOrders) {
                orders.add(order);
            }
        }

        return orders;
    }

    /**
     * Treats osoba_weryfikujaca_logi as one login. When it names an active user other than
     * administrator (compared ignoring case), the full name goes to osoba_weryfikujaca. Otherwise
     * the login variable is overwritten with the users StartProcesuPP finds for the fixed role
     * names, and osoba_weryfikujaca is left as it was.
     */
    private static void setVerifier(Map<String, Object> processContextMap) {
        String verId = (String) processContextMap.get("osoba_weryfikujaca_logi");
        log.debug(verId);
        UserService us = ServiceFactory.getUserService();
        User user = us.getUser(verId);
        if (user != null && user.isActive() && !user.getUserName().equalsIgnoreCase("administrator")) {
            log.debug(user.getFullName());
            processContextMap.put("osoba_weryfikujaca", user.getFullName());
        } else {
            String foundUsers = StartProcesuPP.pobierzUzytkownikowORoli("stelmet_fakt", "st_faktury", "osoba_weryfikujaca_fakture");
            processContextMap.put("osoba_weryfikujaca_logi", foundUsers);
        }
    }

    /**
     * Any value other than TAK in any case, including null or empty, becomes NIE, so only TAK or
     * NIE remain.
     */
    private static void ustawMetodeKasowa(Map<String, Object> processContextMap) {
        // Tak, Nie
        String mk = (String) processContextMap.get("metoda_kasowa");
        if (StringUtils.equalsIgnoreCase(mk, "TAK")) {
            processContextMap.put("metoda_kasowa", "TAK");
        } else {
            processContextMap.put("metoda_kasowa", "NIE");
        }
    }

    /**
     * Applies the same TAK or NIE rule to sposob_rozliczenia_vat; a null value becomes NIE.
     */
    private static void ustawOdwrotneObciazenie(Map<String, Object> processContextMap) {
        // TAK, NIE
        String mk = (String) processContextMap.get("sposob_rozliczenia_vat");
        if (StringUtils.equalsIgnoreCase(mk, "TAK")) {
            processContextMap.put("sposob_rozliczenia_vat", "TAK");
        } else {
            processContextMap.put("sposob_rozliczenia_vat", "NIE");
        }
    }

    /**
     * Comparisons ignore case, and an unknown value is kept as it is. forma_platnosci must be
     * non-null, because equalsIgnoreCase is called on it.
     */
    private static void ustawFormePlatnosci(Map<String, Object> processContextMap) {
        // Przelew, Karta(to mapujemy na Karta płatnicza) ,Kompensata, Gotówka
        String fp = (String) processContextMap.get("forma_platnosci");
        if (fp.equalsIgnoreCase("przelew")) {
            processContextMap.put("forma_platnosci", "Przelew");
        } else if (fp.equalsIgnoreCase("karta") || fp.equalsIgnoreCase("karta płatnicza")) {
            processContextMap.put("forma_platnosci", "Karta płatnicza");
        } else if (fp.equalsIgnoreCase("kompensata")) {
            processContextMap.put("forma_platnosci", "Kompensata");
        } else if (fp.equalsIgnoreCase("gotówka")) {
            processContextMap.put("forma_platnosci", "Gotówka");
        }
    }

    /**
     * Looks up the responsible-person view by seller NIP and SAP number. On exactly one row it
     * overwrites osoba_merytoryczna_logi and the invoice type, kind and kind id. Zero or several
     * rows change nothing.
     */
    private static void ustawOsobeOdpowiedzialna(Map<String, Object> processContextMap) {

        String nrSap = ((String) processContextMap.get("nr_sap_sprzedawcy"));
        String nip = ((String) processContextMap.get("nip_sprzedawcy"));

        String query = "SELECT "
                + "typ_faktury, id_rodzaju_faktury, rodzaj_faktury, odpowiedzialny "
                + "FROM pm_st_v_klient_odpowiedzialny "
                + "WHERE nip like :nip and nr_sap = :nrsap";

        SQLBuilder builder = new SQLBuilder(query);
        builder.addScalar("typ_faktury", StandardBasicTypes.STRING);
        builder.addScalar("id_rodzaju_faktury", StandardBasicTypes.STRING);
        builder.addScalar("rodzaj_faktury", StandardBasicTypes.STRING);
        builder.addScalar("odpowiedzialny", StandardBasicTypes.STRING);

        Map<String, Object> condition = new HashMap<>();
        condition.put("nrsap", nrSap);
        // The NIP is passed without added % signs, so like acts as an exact match unless the value
        // itself holds wildcard characters.
        condition.put("nip", nip);

        builder.setParameters(condition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);

        if (listOfMaps.size() == 1) {
            String odpowiedzialny = (String) listOfMaps.get(0).get("odpowiedzialny");
            String typFaktury = (String) listOfMaps.get(0).get("typ_faktury");
            String rodzajFaktury = (String) listOfMaps.get(0).get("rodzaj_faktury");
            String idRodzajuFaktury = (String) listOfMaps.get(0).get("id_rodzaju_faktury");

            processContextMap.put("osoba_merytoryczna_logi", odpowiedzialny);
            processContextMap.put("typ_faktury", typFaktury);
            processContextMap.put("rodzaj_faktury", rodzajFaktury);
            processContextMap.put("id_rodzaju_faktury", idRodzajuFaktury);

            // A login without a semicolon is treated as one user, and its full name is stored when
            // the user is found. A semicolon-separated list leaves osoba_merytoryczna untouched.
            if (!StringUtils.contains(odpowiedzialny, ";")) {
                UserService us = ServiceFactory.getUserService();
                User user = us.getUser(odpowiedzialny);
                if (user != null) {
                    processContextMap.put("osoba_merytoryczna", user.getFullName());
                }
            }
        }

    }

}
