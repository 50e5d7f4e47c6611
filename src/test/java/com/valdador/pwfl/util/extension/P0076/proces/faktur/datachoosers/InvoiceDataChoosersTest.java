/*
 * Exercises the invoice form's data choosers through the HTTP endpoint. choose() posts the chooser
 * class name, a first page of ten rows, criteria and custom keys as JSON, and parses the reply,
 * whose total and data fields the tests read. Each test first writes the rows, processes, users or
 * SAP answers its chooser reads. The two NOT_SUPPORTED tests commit their rows, so every key
 * carries the run suffix.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.datachoosers;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.extension.P0076.rfc.SapFolder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/** The invoice form's data choosers, called by POST /api/form/datachooser. */
@Transactional
public class InvoiceDataChoosersTest extends ContextTest {

    @Rule
    public SapFolder sap = new SapFolder();

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ProcessService processService;

    private final String run = String.valueOf(System.nanoTime() % 100000000);

    private JsonNode choose(Class<?> chooser, Map<String, String> criteria, Map<String, String> customKeys) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("className", chooser.getName());
        body.put("start", 0);
        body.put("limit", 10);
        body.put("criteria", criteria);
        body.put("customKeys", customKeys);
        // MockMvc accepts the servlet path only as a prefix of the URI. The session attribute
        // supplies the user name admin, and the body is read as UTF-8 so Polish letters in results
        // compare correctly.
        return new ObjectMapper().readTree(MockMvcBuilders.webAppContextSetup(context).build()
                .perform(post("/api/form/datachooser").servletPath("/api").sessionAttr("username", "admin")
                        .contentType(MediaType.APPLICATION_JSON).content(new ObjectMapper().writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * The agreement stores parallel semicolon-separated lists of variable ids and values. The
     * chooser, searching the process named by process_umowy_id for the seller's NIP, returns one
     * row where each id is a column holding the value at the same position.
     */
    @Test
    public void agreementsOfTheSellerComeWithTheirAcceptingUsers() throws Exception {
        Map<String, Object> agreement = new HashMap<>();
        agreement.put("nip_kontrahenta", "571-" + run);
        agreement.put("numer_umowy", "UM/" + run);
        agreement.put("id_zmiennej", "osoba_akceptujaca_1;osoba_akceptujaca_2");
        agreement.put("uzytkownik_akceptujacy", "Jan Nowak;Anna Kos");
        agreement.put("id_loginu_uzytkownika", "osoba_akceptujaca_1_logi;osoba_akceptujaca_2_logi");
        agreement.put("login_uzytkownika", "jnowak;akos");
        processService.createProcess(new ProcessBuilderDefinition("box_umowy", "admin", null, null, agreement));

        JsonNode found = choose(AgreementsNumberList.class, map("nip_sprzedawcy", "571-" + run), map("process_umowy_id", "box_umowy"));

        assertEquals(1, found.get("total").asInt());
        JsonNode row = found.get("data").get(0);
        assertEquals("UM/" + run, row.get("nr_umowy").asText());
        assertEquals("Anna Kos", row.get("osoba_akceptujaca_2").asText());
        assertEquals("jnowak", row.get("osoba_akceptujaca_1_logi").asText());
    }

    /** The stored queries run on their own connection, so the rows they read are committed. */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void clientsAreSearchedByTheStoredQueryWithBackslashAsWildcard() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Committed and never deleted; the run suffix keeps later runs from matching these rows.
        jdbc.update("insert into pm_st_klient (nazwa, nip, nrsap, spolka, typ) values (?, '1', ?, 'S1', 'D')", "Tartak " + run + " Leśny", "D" + run);
        // Stored query named per run; parameters names the DCKEY criterion that fills the like
        // placeholder, and countquery gives the total.
        jdbc.update("insert into pm_querydatachooser (name, query, countquery, parameters) values (?, 'select nazwa, nrsap from pm_st_klient"
                + " where nazwa like ?', 'select count(*) from pm_st_klient where nazwa like ?', 'DCKEY')", "klienci" + run);

        // The value ends in a backslash in place of the rest of the name; a single match shows it
        // acted as a wildcard.
        JsonNode found = choose(ClientDataChooser.class, map(ClientDataChooser.DCKEY, "Tartak " + run + "\\"), map("NameForQuery", "klienci" + run));

        assertEquals(1, found.get("total").asInt());
        assertEquals("D" + run, found.get("data").get(0).get("nrsap").asText());
    }

    @Test
    public void paymentTermsOtherThanTheSuppliersOnesComeWithTheirDueDate() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Both codes contain the run suffix given as criterion, but only the type K term is
        // expected; the type D term is left out.
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, '30 dni', '30', 'K')", "K0" + run);
        jdbc.update("insert into pm_st_warunki_platnosci (kod, opis, iloscdni, typwarunku) values (?, 'dostawca', '14', 'D')", "K1" + run);

        JsonNode found = choose(ContractTermsData.class, map("data_wystawienia_faktur", "2024-01-15", "kod_warunku_platnosci", run), map());

        assertEquals(1, found.get("total").asInt());
        assertEquals("K0" + run, found.get("data").get(0).get("kod").asText());
        assertEquals("30 dni", found.get("data").get(0).get("opis").asText());
        // The issue date plus the term's 30 days, running into the next month.
        assertEquals("2024-02-14", found.get("data").get(0).get("date").asText());
    }

    @Test
    public void usersOfTheRoleAreNarrowedToTheGroupOfTheInvoiceType() throws Exception {
        Session session = sessionFactory.getCurrentSession();
        Role role = new Role();
        // Role id in the package:process:name form that the role custom key repeats.
        role.setRoleId("stelmet_fakt:st_faktury:r" + run);
        session.save(role);
        Position position = new Position();
        position.getRoles().add(role);
        session.save(position);
        UserGroup group = new UserGroup();
        group.setName("Z3-" + run);
        session.save(group);
        // Both users hold the role through the position; only the first joins the group named like
        // the invoice type.
        User inGroup = user(1, "Jan", position);
        inGroup.getGroups().add(group);
        user(2, "Anna", position);
        Map<String, String> keys = map("role", "stelmet_fakt:st_faktury:r" + run);

        // An empty type narrows nothing, so both users count; a type equal to the group name keeps
        // only the member, whose full name joins first and last name.
        assertEquals(2, choose(InvoiceCategoryUsersList.class, map("typ_faktury", ""), keys).get("total").asInt());
        JsonNode narrowed = choose(InvoiceCategoryUsersList.class, map("typ_faktury", "Z3-" + run), keys);
        assertEquals(1, narrowed.get("total").asInt());
        assertEquals("u1-" + run, narrowed.get("data").get(0).get("userName").asText());
        assertEquals("Jan Nowak", narrowed.get("data").get(0).get("fullName").asText());
    }

    private User user(int number, String firstName, Position position) {
        User user = new User();
        // Keeps ids apart per run and user: for run 12345678 and user 2, 123456780 + 2 +
        // 1000000000 = 1123456782.
        user.setObjectId(Long.parseLong(run) * 10 + number + 1000000000L);
        user.setUserName("u" + number + "-" + run);
        user.setFirstName(firstName);
        user.setLastName("Nowak");
        user.setActive(true);
        user.getPositions().add(position);
        sessionFactory.getCurrentSession().save(user);
        return user;
    }

    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void transportsOfTheCarrierOfTheInvoicesTransportTypesAreListedFromSap() throws Exception {
        // Committed row giving the invoice type two transport types, Z1 and Z2; the SAP answers
        // below cover one listing per type.
        new JdbcTemplate(dataSource).update("insert into pm_st_typ_transportu (typ_faktury, rodzaj_transportu) values (?, 'Z1;Z2')", "TR" + run);
        // Both listings for carrier S1 return the same transport 100300.
        sap.function("Z_GET_ZLEC_TRANSPORT", """
                {"imports": {"I_TDLNR": "CHAR", "I_SHTYP": "CHAR", "I_STTRG": "CHAR", "I_DATENF": "DATE", "I_DATENT": "DATE"},
                 "tables": {"T_ZLEC_TRANSPORT": {"TKNUM": "CHAR", "TDLNR": "CHAR", "SHTYP": "CHAR"}},
                 "answers": [{"imports": {"I_TDLNR": "S1", "I_SHTYP": "Z1", "I_STTRG": "6"},
                              "tables": {"T_ZLEC_TRANSPORT": [{"TKNUM": "100300", "TDLNR": "S1", "SHTYP": "Z1"}]}},
                             {"imports": {"I_TDLNR": "S1", "I_SHTYP": "Z2", "I_STTRG": "6"},
                              "tables": {"T_ZLEC_TRANSPORT": [{"TKNUM": "100300", "TDLNR": "S1", "SHTYP": "Z2"}]}}]}
                """);
        // Header values and two deliveries with distances 120 and 80; the second has no delivery
        // date.
        sap.function("Z_GET_TRANSPORT", """
                {"imports": {"I_TKNUM": "CHAR"},
                 "exports": {"E_TDLNR": "CHAR", "E_NETWR": "BCD", "E_VSTEL_TXT": "CHAR", "E_POSTX": "CHAR"},
                 "tables": {"T_DOSTAWY": {"VBELN": "CHAR", "NETWR": "BCD", "LFDAT": "DATE", "TPNUM": "CHAR", "DISTZ": "BCD", "KUNWE": "CHAR"}},
                 "answers": [{"imports": {"I_TKNUM": "100300"},
                              "exports": {"E_TDLNR": "S1", "E_NETWR": 800, "E_VSTEL_TXT": "Sulechów", "E_POSTX": "Fracht krajowy"},
                              "tables": {"T_DOSTAWY": [{"VBELN": "80012345", "NETWR": 300, "LFDAT": "2024-04-03", "TPNUM": "0001", "DISTZ": 120,
                                                        "KUNWE": "K1"},
                                                       {"VBELN": "80012346", "NETWR": 500, "TPNUM": "0002", "DISTZ": 80, "KUNWE": "K2"}]}}]}
                """);
        Map<String, String> keys = map("MonthsBack", "3");

        JsonNode found = choose(TransportPlacingList.class, map("typ_faktury", "TR" + run, "nr_sap_sprzedawcy", "S1",
                ClientDataChooser.DCKEY, "1003"), keys);

        // The first row carries the header's loading place and service name and a distance of
        // 200.00, the sum of 120 and 80; the replace accepts a comma or a dot as separator.
        assertEquals(2, found.get("total").asInt());
        JsonNode first = found.get("data").get(0);
        assertEquals("100300", first.get("nr_transportu").asText());
        assertEquals("Sulechów", first.get("miejsce_zaladunku").asText());
        assertEquals("Fracht krajowy", first.get("nazwa_uslugi").asText());
        assertEquals("200.00", first.get("odleglosc").asText().replace(',', '.'));
        // "1003" occurs in transport number 100300 and matches; "999" matches nothing.
        assertEquals(0, choose(TransportPlacingList.class, map("typ_faktury", "TR" + run, "nr_sap_sprzedawcy", "S1",
                ClientDataChooser.DCKEY, "999"), keys).get("total").asInt());
    }
}
