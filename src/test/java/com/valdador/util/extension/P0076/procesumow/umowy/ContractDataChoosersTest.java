/*
 * Database tests for the contract data choosers, each posted to /api/form/datachooser as user
 * admin. Every row a test creates carries a marker built from System.nanoTime, and tearDown
 * deletes rows by that marker. storedQuery registers a named query in pm_querydatachooser and
 * returns the customKeys that select it. holder builds the role, position and user chain that the
 * person choosers read. choose always asks for two rows, so paging shows once three records exist.
 * The last test calls Tools.sortMapping directly, without the web layer.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.util.extension.P0076.procesumow.tools.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class ContractDataChoosersTest extends ArchiveTestSupport {

    /**
     * Criteria key holding the text the user typed into the chooser.
     */
    private static final String QUERY = "GetDataChooserContentServlet_parameter_query";

    /**
     * An inline two-row table filtered by two bound fragments, contract number then contractor;
     * ilike '%' || ? || '%' is a case-insensitive substring match, so 'U/' matches both rows and
     * 'bet' only Beta.
     */
    private static final String CONTRACTS = "select * from (values ('U/1', 'Alfa'), ('U/2', 'Beta')) t (numer_umowy_win, kontrahent_win)"
            + " where numer_umowy_win ilike '%' || ? || '%' and kontrahent_win ilike '%' || ? || '%'";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private DataSource dataSource;

    /**
     * JUnit builds a new instance per test, so each test gets its own marker and cannot see
     * another test's rows.
     */
    private final String run = "dc" + System.nanoTime();

    private JdbcTemplate jdbc;

    /**
     * Object ids from holder, deleted in tearDown.
     */
    private final List<Long> users = new ArrayList<>();

    @Before
    public void setUp() {
        jdbc = new JdbcTemplate(dataSource);
    }

    @After
    public void tearDown() {
        // Rows that refer to a user or position are deleted before the user or position itself.
        jdbc.update("delete from pm_querydatachooser where name like ?", run + "%");
        jdbc.update("delete from pm_box_kontrahent where process = ?", run);
        jdbc.update("delete from pm_st_klasy_dokumentow where nazwa_klasy = ? or nazwa_klasy like 'Klasa %'", "Brak " + run);
        jdbc.update("delete from pm_st_zadania where typ_procesu = ?", run);
        for (Long user : users) {
            jdbc.update("delete from pm_userpositions where userid = ?", user);
            jdbc.update("delete from usertable where objectid = ?", user);
        }
        jdbc.update("delete from pm_positionroles where positionid in (select id from pm_positions where name = ?)", run);
        jdbc.update("delete from pm_positions where name = ?", run);
        jdbc.update("delete from pm_roles where roleid in ('stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe', ?)",
                "stelmet_fakt:st_faktury:" + run);
    }

    /**
     * Turns name/value pairs into an insertion-ordered map, e.g. ("proces", run) gives one entry;
     * an odd count fails with an index error.
     */
    private static Map<String, String> map(String... nameValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put(nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * limit is fixed at 2, and a fresh MockMvc is built for each call.
     */
    private JsonNode choose(Class<?> chooser, int start, String orderProperty, String order, Map<String, String> criteria,
            Map<String, String> customKeys) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("className", chooser.getName());
        body.put("start", start);
        body.put("limit", 2);
        body.put("orderProperty", orderProperty);
        body.put("order", order);
        body.put("criteria", criteria);
        body.put("customKeys", customKeys);
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(MockMvcBuilders.webAppContextSetup(context).build()
                .perform(post("/api/form/datachooser").servletPath("/api").sessionAttr("username", "admin")
                        .contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * First page in ascending order with no order column.
     */
    private JsonNode choose(Class<?> chooser, Map<String, String> criteria, Map<String, String> customKeys) throws Exception {
        return choose(chooser, 0, "", "ASC", criteria, customKeys);
    }

    /**
     * The query name gets the run prefix. parameters lists, comma-separated, the criteria bound to
     * the ? marks in order; in these tests DCKEY takes the typed text.
     */
    private Map<String, String> storedQuery(String name, String select, String count, String parameters) {
        jdbc.update("insert into pm_querydatachooser (name, query, countquery, parameters, externaldb) values (?, ?, ?, ?, 'FALSE')",
                run + name, select, count, parameters);
        return map("NameForQuery", run + name);
    }

    /**
     * The role insert is an upsert that returns the existing id on conflict, so several holders
     * can share one role; each call adds its own position and user and returns the user's object
     * id.
     */
    private long holder(String roleId, String userName, String firstName, String lastName) {
        long role = jdbc.queryForObject("insert into pm_roles (roleid) values (?) on conflict (roleid) do update set roleid = excluded.roleid"
                + " returning id", Long.class, roleId);
        long position = jdbc.queryForObject("insert into pm_positions (name) values (?) returning id", Long.class, run);
        jdbc.update("insert into pm_positionroles (positionid, roleid) values (?, ?)", position, role);
        // The new object id is 1000 above the current maximum, e.g. 10401 after 9401, and the
        // login gets the run prefix.
        long user = jdbc.queryForObject("insert into usertable (objectid, userid, firstname, lastname) select coalesce(max(objectid), 0) + 1000,"
                + " ?, ?, ? from usertable returning objectid", Long.class, run + userName, firstName, lastName);
        users.add(user);
        jdbc.update("insert into pm_userpositions (userid, positionid) values (?, ?)", user, position);
        return user;
    }

    @Test
    public void contractorAndContractTypeChoosersListEverythingOnceTheTypedValueIsExact() throws Exception {
        jdbc.update("insert into pm_box_kontrahent (kontrahent, process) values (?, ?), (?, ?)", "Alfa " + run, run, "Beta " + run, run);
        Map<String, String> contractors = storedQuery("kontrahent", "select kontrahent from pm_box_kontrahent where process = ?"
                + " and kontrahent ilike '%' || ? || '%' order by kontrahent", "select count(*) from pm_box_kontrahent where process = ?"
                + " and kontrahent ilike '%' || ? || '%'", "proces,DCKEY");

        // A partial, case-insensitive value like "alfa" narrows the list to one contractor.
        JsonNode typed = choose(DCKontrahent.class, map("proces", run, QUERY, "alfa"), contractors);
        assertEquals(1, typed.get("total").asInt());
        assertEquals("Alfa " + run, typed.get("data").get(0).get("kontrahent").asText());
        // Once the typed value equals a whole entry, the filter is dropped and both contractors
        // are listed.
        JsonNode exact = choose(DCKontrahent.class, map("proces", run, QUERY, "Alfa " + run), contractors);
        assertEquals(2, exact.get("total").asInt());
        assertEquals("Beta " + run, exact.get("data").get(1).get("kontrahent").asText());
        // The chooser of the same name in the tools package behaves the same way.
        assertEquals(2, choose(com.valdador.util.extension.P0076.procesumow.tools.DCKontrahent.class, map("proces", run, QUERY, "Beta " + run),
                contractors).get("data").size());

        Map<String, String> types = storedQuery("typ", "select * from (values ('Najem'), ('Dostawa')) t (typ_umowy)"
                + " where typ_umowy ilike '%' || ? || '%'", "select count(*) from (values ('Najem'), ('Dostawa')) t (typ_umowy)"
                + " where typ_umowy ilike '%' || ? || '%'", "DCKEY");
        // An exact type name likewise lists both types.
        assertEquals(2, choose(DCTypUmowy.class, map(QUERY, "Najem"), types).get("total").asInt());
    }

    @Test
    public void responsiblePersonsAreTheHoldersOfTheContractRoleFoundByFullName() throws Exception {
        holder("stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe", "jan", "Jan", "Kowalski" + run);
        holder("stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe", "anna", "Anna", "Nowak" + run);
        holder("stelmet_fakt:st_faktury:" + run, "ewa", "Ewa", "Nowak" + run);

        // Only Anna matches: Ewa shares the last name but holds the invoice role, not the contract
        // role.
        JsonNode typed = choose(DCOsobaOdpowiedzialna.class, map(QUERY, "nowak" + run), map());
        assertEquals(1, typed.get("total").asInt());
        assertEquals(run + "anna", typed.get("data").get(0).get("userName").asText());
        // Typing a holder's full first-and-last name lists every holder of the role.
        JsonNode exact = choose(DCOsobaOdpowiedzialna.class, map(QUERY, "Anna Nowak" + run), map());
        assertEquals(2, exact.get("total").asInt());
        assertEquals("Jan", exact.get("data").get(1).get("firstName").asText());
    }

    @Test
    public void usersOfAStepAreTheHoldersOfTheStepsInvoiceRole() throws Exception {
        holder("stelmet_fakt:st_faktury:" + run, "ewa", "Ewa", "Nowak" + run);
        holder("stelmet_umowy:box_umowy:um_odpowiedzialny_za_umowe", "anna", "Anna", "Nowak" + run);

        // id_roli picks the invoice role ending in the run marker, so only Ewa, its holder, is
        // returned.
        JsonNode users = choose(UsersListByStep.class, map("id_roli", run, QUERY, "nowak" + run), map());
        assertEquals(1, users.get("total").asInt());
        assertEquals(run + "ewa", users.get("data").get(0).get("userName").asText());
    }

    @Test
    public void contractNumberChoosersBindEveryWindowCriterionAndOrderByTheRequestedColumn() throws Exception {
        // order_dir is bound to the requested order, so DESC sorts contract numbers descending and
        // anything else leaves the ascending tie-breaker; the count query is the same text as
        // count(*), without the order clause.
        Map<String, String> numbers = storedQuery("numer", CONTRACTS + " order by case when lower(?) = 'desc' then numer_umowy_win end desc,"
                + " numer_umowy_win", CONTRACTS.replace("select *", "select count(*)"), "DCKEY,kontrahent_win,order_dir");

        JsonNode all = choose(DCNumerUmowy.class, map(QUERY, "U/"), numbers);
        assertEquals(2, all.get("total").asInt());
        // The second row carries the typed text U/ in pusta_wartosc.
        assertEquals("U/", all.get("data").get(1).get("pusta_wartosc").asText());
        // The kontrahent_win criterion "bet" is bound to the second placeholder and leaves only
        // U/2.
        assertEquals("U/2", choose(DCNumerUmowy.class, map(QUERY, "", "kontrahent_win", "bet"), numbers).get("data").get(0)
                .get("numer_umowy_win").asText());

        assertEquals("U/1", choose(DCNumerUmowyPierwotnej.class, map(QUERY, ""), numbers).get("data").get(0).get("numer_umowy_win").asText());
        // Requesting numer_umowy_win DESC reaches order_dir and puts U/2 first.
        assertEquals("U/2", choose(DCNumerUmowyPierwotnej.class, 0, "numer_umowy_win", "DESC", map(QUERY, ""), numbers).get("data").get(0)
                .get("numer_umowy_win").asText());
    }

    @Test
    public void documentClassChooserOffersOnlyTheListedClassesThatExist() throws Exception {
        String existing = documentClass(false).getName();
        // One listed class name has no matching document class and one does; only the existing one
        // is offered.
        jdbc.update("insert into pm_st_klasy_dokumentow (nazwa_klasy) values (?), (?)", "Brak " + run, existing);

        JsonNode classes = choose(DocumentClassDataChooser.class, map(), map());
        assertEquals(1, classes.get("total").asInt());
        assertEquals(existing, classes.get("data").get(0).get("doc_class_name").asText());
    }

    @Test
    public void processStepsArePagedAndAStartPastTheEndShowsTheFirstPage() throws Exception {
        // Each step's variable, login variable and role names are derived from its lowercased
        // name, e.g. akceptacja, akceptacja_lo and rola_akceptacja.
        for (String step : new String[] {"Akceptacja", "Zatwierdzenie", "Księgowanie"}) {
            jdbc.update("insert into pm_st_zadania (typ_procesu, nazwa_zadania, id_zmiennej_login, id_zmiennej_nazwa, id_roli)"
                    + " values (?, ?, ?, ?, ?)", run, step, step.toLowerCase() + "_lo", step.toLowerCase(), "rola_" + step.toLowerCase());
        }

        // customKeys typ_procesu selects this run's steps: three in total, two on the page.
        JsonNode page = choose(ProcessStepsDataChooser.class, 0, "", "ASC", map(), map("typ_procesu", run));
        assertEquals(3, page.get("total").asInt());
        assertEquals(2, page.get("data").size());
        JsonNode first = page.get("data").get(0);
        assertEquals("Akceptacja|akceptacja|akceptacja_lo|rola_akceptacja", first.get("step_name").asText() + "|"
                + first.get("variable_name").asText() + "|" + first.get("variable_login_name").asText() + "|" + first.get("role_name").asText());
        // A start of 5, past all three rows, does not give an empty page: all three rows come
        // back.
        assertEquals(3, choose(ProcessStepsDataChooser.class, 5, "", "ASC", map(), map("typ_procesu", run)).get("data").size());
    }

    private static Map<String, String> record(String kontrahent, String numer) {
        Map<String, String> record = new HashMap<>();
        record.put("kontrahent", kontrahent);
        record.put("numer", numer);
        return record;
    }

    @Test
    public void sortingByTheKeyKeepsRecordsThatShareItOrHaveNone() {
        // Expected order: both Łoś records in their input order, then Żuraw, then the record with
        // no contractor last.
        List<Map<String, String>> records = Arrays.asList(record("Żuraw", "1"), record(null, "2"), record("Łoś", "3"), record("Łoś", "4"));

        assertEquals(Arrays.asList(records.get(2), records.get(3), records.get(0), records.get(1)), Tools.sortMapping(records, "kontrahent"));
    }
}
