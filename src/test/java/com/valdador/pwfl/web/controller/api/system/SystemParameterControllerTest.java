/*
 * Tests the system parameter API at /api/system/parameters: reading by category and all at once,
 * creating, bulk updating and deleting with their guards, exporting to a JSON attachment and
 * importing it back, and encrypted storage of PASSWORD parameters. Every request gets a fresh mock
 * session naming the acting user, so admin and another user can be compared within one test. Test
 * parameters live in categories starting with sp, and the @After hook deletes those rows after
 * each test so they do not reach other tests. Effects are checked through SystemProperties,
 * SystemParameterService or plain SQL, while hide sets the hidden flag straight in the table.
 */
package com.valdador.pwfl.web.controller.api.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class SystemParameterControllerTest extends ContextTest {

    /**
     * One shared mapper builds request bodies and parses responses; Jackson's ObjectMapper can be
     * reused across calls once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private SystemParameterService paramService;

    @Autowired
    private DataSource dataSource;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @After
    public void removeParameters() {
        // The pattern 'sp%' covers every category used here: spRead, spMail, spEdit, spExp and
        // spPass.
        new JdbcTemplate(dataSource).update("delete from pm_systemparameters where category_key like 'sp%'");
    }

    private MvcResult perform(MockHttpServletRequestBuilder request, String user) throws Exception {
        // A new session per request keeps one user's attributes from carrying over to a request
        // made as another user.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("username", user);
        return mvc.perform(request.servletPath("/api").session(session)).andReturn();
    }

    private JsonNode json(MockHttpServletRequestBuilder request, String user) throws Exception {
        return JSON.readTree(perform(request, user).getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Always posts as admin, with the body serialised to JSON.
     */
    private JsonNode postJson(String path, Object body) throws Exception {
        return json(post("/api/system/parameters/" + path).contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(body)), "admin");
    }

    /**
     * comboValues is sent as a list of {"value": ...} objects; with no combos it is an empty list
     * rather than left out.
     */
    private JsonNode create(String category, String key, String type, String value, boolean removable, String... combos)
            throws Exception {
        List<Object> comboValues = new ArrayList<>();
        Arrays.stream(combos).forEach(combo -> comboValues.add(JSON.createObjectNode().put("value", combo)));
        return postJson("create", JSON.createObjectNode().put("categoryKey", category).put("parameterKey", key)
                .put("parameterType", type).put("value", value).put("removable", removable)
                .set("comboValues", JSON.valueToTree(comboValues)));
    }

    /**
     * Keeps node order, so callers can assert on the order the API returned.
     */
    private static List<String> texts(JsonNode nodes, String field) {
        List<String> texts = new ArrayList<>();
        nodes.forEach(node -> texts.add(node.get(field).asText()));
        return texts;
    }

    private void hide(String key) {
        new JdbcTemplate(dataSource).update("update pm_systemparameters set hidden = true where parameter_key = ?", key);
    }

    @Test
    public void parametersAreReadSortedAndHiddenOnesOnlyByAdmin() throws Exception {
        create("spRead", "sp.b", "STRING", "b", true);
        // A DOUBLE stored as "1.50" is read back as "1.5" below, so values are normalised by their
        // type.
        create("spRead", "SP.a", "DOUBLE", "1.50", true);
        create("spRead", "sp.hidden", "STRING", "h", true);
        hide("sp.hidden");

        JsonNode forAdmin = json(get("/api/system/parameters/category").param("category", "spRead"), "admin");
        // Admin sees the hidden parameter while the other user gets only the two visible ones, in
        // the same order.
        assertEquals(Arrays.asList("SP.a", "sp.b", "sp.hidden"), texts(forAdmin, "parameterKey"));
        assertEquals(Arrays.asList("1.5", "b", "h"), texts(forAdmin, "value"));
        assertEquals(Arrays.asList("SP.a", "sp.b"),
                texts(json(get("/api/system/parameters/category").param("category", "spRead"), "jan"), "parameterKey"));

        // Categories are compared with a copy sorted case-insensitively; a stable sort keeps ties
        // in place, so equal lists mean the API already returned this order.
        JsonNode all = json(get("/api/system/parameters/all"), "jan");
        List<String> categories = texts(all, "key");
        List<String> sorted = new ArrayList<>(categories);
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, categories);
        // The full listing also leaves out the hidden parameter for a user other than admin.
        assertEquals(Arrays.asList("SP.a", "sp.b"),
                texts(all.get(categories.indexOf("spRead")).get("systemParameters"), "parameterKey"));
    }

    @Test
    public void parametersAreCreatedUpdatedAndDeletedAsGuarded() throws Exception {
        String port = DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO.name();
        // A defined parameter created through the API is seen at once by SystemProperties.getLong.
        assertTrue(create("spMail", port, "LONG", "2525", true).get("success").asBoolean());
        assertEquals(2525L, SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).longValue());
        // Creating the same key again is refused with a message, as is creating with an empty
        // category.
        JsonNode duplicate = create("spMail", port, "LONG", "1", true);
        assertEquals(MessageHelper.getMessage("Parametr_juz_istnieje"), duplicate.get("message").asText());
        assertEquals(MessageHelper.getMessage("Kategoria_nie_moze_byc_pusta"),
                create("", "sp.none", "STRING", "", true).get("message").asText());

        // A COMBOBOX with choices a and b, set to b and created as not removable.
        create("spEdit", "sp.combo", "COMBOBOX", "b", false, "a", "b");
        // The update replaces the choices with a and c while keeping value b; since b is no longer
        // a choice, the stored value becomes a, as the audit line "sp.combo > a" and the later
        // reads show.
        String update = "[{\"parameterKey\":\"" + port + "\",\"value\":\"2526\"},"
                + "{\"parameterKey\":\"sp.combo\",\"value\":\"b\",\"comboValues\":[{\"value\":\"a\"},{\"value\":\"c\"}]}]";
        MvcResult updated = perform(post("/api/system/parameters/update/multiple")
                .contentType(MediaType.APPLICATION_JSON).content(update), "admin");
        // The controller leaves its audit text as a request attribute, one "key > value</br>"
        // entry per changed parameter.
        String audit = (String) updated.getRequest().getAttribute("auditExtraParam");
        assertTrue(audit, audit.contains(port + " > 2526</br>") && audit.contains("sp.combo > a</br>"));
        assertEquals(2526L, SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).longValue());
        assertEquals("a", paramService.getParameter("sp.combo").getValue());
        // The choices are replaced, not merged: a and c give a size of 2.
        assertEquals(2, paramService.getParameter("sp.combo").getComboValues().size());
        // A LONG parameter given the non-numeric value x makes the whole update report success
        // false.
        assertEquals(false, postJson("update/multiple", JSON.readTree("[{\"parameterKey\":\"" + port
                + "\",\"value\":\"x\"}]")).get("success").asBoolean());

        // The combo parameter was created as not removable, so deleting it is refused with a
        // message.
        JsonNode notRemovable = json(post("/api/system/parameters/delete").param("parameterKey", "sp.combo"), "admin");
        assertEquals(MessageHelper.getMessage("Nie_mozna_usunac_parametru"), notRemovable.get("message").asText());
        assertTrue(json(post("/api/system/parameters/delete").param("parameterKey", port), "admin").get("success").asBoolean());
        assertNull(paramService.getParameter(port));
        // With the row deleted, SystemProperties reads 25 instead of 2526, a value that no longer
        // comes from this table.
        assertEquals(25L, SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).longValue());
        // Deleting a key that is already gone is refused with the not-exists message.
        assertEquals(MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"),
                json(post("/api/system/parameters/delete").param("parameterKey", port), "admin").get("message").asText());
    }

    @Test
    public void exportedParametersAreImportedIntoAChangedState() throws Exception {
        create("spExp", "sp.exp.one", "STRING", "one", true);
        create("spExp", "sp.exp.pass", "PASSWORD", "secret", true);
        create("spExp", "sp.exp.list", "COMBOBOX", "y", true, "x", "y");
        MockHttpServletResponse export = perform(get("/api/system/parameters/export"), "admin").getResponse();
        // The export is sent as a file attachment named parameters.json; its bytes are replayed as
        // the import file below.
        assertEquals("attachment; filename=parameters.json", export.getHeader("Content-Disposition"));
        byte[] file = export.getContentAsByteArray();

        // After the export one value and one combo selection are changed and the PASSWORD
        // parameter is deleted, so the import has something to add and something to overwrite.
        postJson("update/multiple", JSON.readTree("[{\"parameterKey\":\"sp.exp.one\",\"value\":\"changed\"},"
                + "{\"parameterKey\":\"sp.exp.list\",\"value\":\"x\"}]"));
        json(post("/api/system/parameters/delete").param("parameterKey", "sp.exp.pass"), "admin");

        JsonNode result = json(multipart("/api/system/parameters/import").file(new MockMultipartFile("file", file)), "admin")
                .get("data");
        // The deleted key counts as added, the two changed keys as overwritten, listed by key in
        // alphabetical order, and all three values return to their exported state.
        assertEquals(Arrays.asList("sp.exp.pass"), texts(result.get("added"), "key"));
        assertEquals(Arrays.asList("sp.exp.list", "sp.exp.one"), texts(result.get("overwritten"), "key"));
        assertEquals("one", paramService.getParameter("sp.exp.one").getValue());
        assertEquals("y", paramService.getParameter("sp.exp.list").getValue());
        assertEquals("secret", paramService.getParameter("sp.exp.pass").getValue());

        // Changed again and hidden, the parameter is reported as notOverwritten when a user other
        // than admin imports, and keeps its changed value.
        postJson("update/multiple", JSON.readTree("[{\"parameterKey\":\"sp.exp.one\",\"value\":\"changed\"}]"));
        hide("sp.exp.one");
        result = json(multipart("/api/system/parameters/import").file(new MockMultipartFile("file", file)), "jan").get("data");
        assertTrue(texts(result.get("notOverwritten"), "key").contains("sp.exp.one"));
        assertEquals("changed", paramService.getParameter("sp.exp.one").getValue());
    }

    @Test
    public void passwordsAreStoredAndExportedEncryptedAndReadAsPlainText() throws Exception {
        DefinedSystemParameter password = DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD;
        String key = password.name();
        create("spPass", key, "PASSWORD", "Zaq1@wsx", true);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Read from the column directly to show the value is not stored as plain text.
        String stored = jdbc.queryForObject("select parameter_value from pm_systemparameters where parameter_key = ?", String.class, key);
        assertFalse(stored, stored.contains("Zaq1@wsx"));
        assertEquals("Zaq1@wsx", SystemProperties.getPassword(password));
        // Both SystemProperties and the category endpoint return the plain value, while the
        // export, like the column, does not contain it.
        assertEquals("Zaq1@wsx", json(get("/api/system/parameters/category").param("category", "spPass"), "admin").get(0).get("value").asText());
        MockMultipartFile file = new MockMultipartFile("file", perform(get("/api/system/parameters/export"), "admin").getResponse()
                .getContentAsByteArray());
        assertFalse(new String(file.getBytes(), StandardCharsets.UTF_8).contains("Zaq1@wsx"));

        // After a change, importing the earlier export restores the old password; a second import
        // of the same file overwrites nothing, since the stored value already matches.
        postJson("update/multiple", JSON.readTree("[{\"parameterKey\":\"" + key + "\",\"value\":\"Nowe1@haslo\"}]"));
        assertEquals("Nowe1@haslo", SystemProperties.getPassword(password));
        JsonNode result = json(multipart("/api/system/parameters/import").file(file), "admin").get("data");
        assertEquals(Arrays.asList(key), texts(result.get("overwritten"), "key"));
        assertEquals("Zaq1@wsx", SystemProperties.getPassword(password));
        assertEquals(0, json(multipart("/api/system/parameters/import").file(file), "admin").get("data").get("overwritten").size());

        // Writing plain text into the column leaves a value that cannot be decrypted: the endpoint
        // then returns an empty value plus an errorMessage naming the key instead of failing.
        jdbc.update("update pm_systemparameters set parameter_value = 'Zaq1@wsx' where parameter_key = ?", key);
        JsonNode unreadable = json(get("/api/system/parameters/category").param("category", "spPass"), "admin").get(0);
        assertEquals("", unreadable.get("value").asText());
        assertEquals(MessageHelper.getMessage("Problem_z_pobraniem_hasla", key), unreadable.get("errorMessage").asText());
    }

    @Test
    public void aFileThatIsNotJsonIsRefusedWithTheFormatMessage() throws Exception {
        // A plain text file is refused with success false and a format message rather than an
        // exception.
        MockMultipartFile file = new MockMultipartFile("file", "zakupy.txt", "text/plain",
                "Lista zakupow: mleko, chleb".getBytes(StandardCharsets.UTF_8));
        JsonNode result = json(multipart("/api/system/parameters/import").file(file), "admin");
        assertFalse(result.get("success").asBoolean());
        assertEquals("Plik ma nieprawidłowy format.", result.get("message").asText());
    }
}
