/*
 * Drives the plugin API at /api/plugins through MockMvc: installing jars built in memory, listing,
 * reading, starting, updating, stopping and deleting them, and the refusals for a jar without
 * descriptor, unresolved dependencies, a key conflict on update and deleting a plugin another one
 * still needs. Each jar holds only a plugin.properties descriptor whose key is made unique with
 * System.nanoTime. OpenUrl is the module class a descriptor lists, and counting OpenUrl objects
 * among the UnauthorizedUrl modules of ModuleAccessor shows whether a plugin's modules are
 * registered. Requests run as admin and their bodies are parsed as JSON.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.plugin.modules.UnauthorizedUrl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class PluginControllerTest extends ContextTest {

    /**
     * Named in descriptors by its fully qualified class name; being a public static nested class
     * it can be created without an outer instance.
     */
    public static class OpenUrl implements UnauthorizedUrl {
        @Override
        public String getUnauthorizedUrl() {
            return "/plugin/open/";
        }
    }

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ModuleAccessor moduleAccessor;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    private JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        // Adds servletPath /api and the admin session attribute to every request, and decodes the
        // body as UTF-8 explicitly rather than relying on the mock response's default charset.
        return new ObjectMapper().readTree(mvc.perform(request.servletPath("/api").sessionAttr("username", "admin"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Builds a jar in memory whose only entry is plugin.properties, written as ISO-8859-1, the
     * encoding java.util.Properties uses for byte streams; a null descriptor gives a jar with no
     * entries.
     */
    private static MockMultipartFile jar(String descriptor) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar stream must be closed before reading the bytes, since closing writes the zip
        // central directory.
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            if (descriptor != null) {
                jar.putNextEntry(new ZipEntry("plugin.properties"));
                jar.write(descriptor.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return new MockMultipartFile("file", "plugin.jar", "application/java-archive", bytes.toByteArray());
    }

    private long openUrls() {
        // Counts by instanceof OpenUrl so that other UnauthorizedUrl modules do not affect the
        // number.
        return moduleAccessor.getModules(UnauthorizedUrl.class).stream().filter(module -> module.getObject() instanceof OpenUrl).count();
    }

    @Test
    public void installsListsStartsUpdatesStopsAndDeletesAPlugin() throws Exception {
        String key = "lifecycle" + System.nanoTime();
        // The leading newline puts the modules line after whatever line precedes it in the
        // descriptor.
        String modules = "\nmodules=" + OpenUrl.class.getName();
        // A baseline is taken because OpenUrl modules from other plugins may already be
        // registered.
        long before = openUrls();

        JsonNode installed = json(multipart("/api/plugins/install").file(jar("key=" + key + "\nversion=1.0" + modules)));
        assertTrue(installed.get("success").asBoolean());
        assertFalse(installed.get("alreadyInstalled").asBoolean());
        assertEquals(key, installed.get("entity").get("key").asText());
        // Installing the same key again only reports alreadyInstalled: the version read back below
        // stays 1.0, not 1.5.
        assertTrue(json(multipart("/api/plugins/install").file(jar("key=" + key + "\nversion=1.5"))).get("alreadyInstalled").asBoolean());
        assertTrue(json(get("/api/plugins")).findValuesAsText("key").contains(key));
        assertEquals("1.0", json(get("/api/plugins/" + key)).get("version").asText());

        assertTrue(json(post("/api/plugins/" + key + "/start")).get("success").asBoolean());
        // Installing alone registers nothing; only starting adds exactly one OpenUrl module.
        assertEquals(before + 1, openUrls());

        // Updating a started plugin keeps it started at version 2.0 and the count stays at before
        // + 1, so the old module is replaced rather than added to.
        JsonNode updated = json(multipart("/api/plugins/" + key + "/update").file(jar("key=" + key + "\nversion=2.0" + modules)));
        assertEquals("2.0", updated.get("entity").get("version").asText());
        assertTrue(updated.get("entity").get("started").asBoolean());
        assertEquals(before + 1, openUrls());

        assertTrue(json(post("/api/plugins/" + key + "/stop")).get("success").asBoolean());
        // Stopping unregisters the module, and after deletion a GET returns 404, checked by status
        // instead of by parsing a body.
        assertEquals(before, openUrls());
        assertTrue(json(delete("/api/plugins/" + key)).get("success").asBoolean());
        assertEquals(404, mvc.perform(get("/api/plugins/" + key).servletPath("/api")).andReturn().getResponse().getStatus());
    }

    @Test
    public void refusesAJarWithoutDescriptorAConflictingUpdateAndUnresolvedDependencies() throws Exception {
        String base = "base" + System.nanoTime();
        String addon = "addon" + System.nanoTime();
        // A jar with no entries is refused with a message instead of an exception.
        JsonNode invalid = json(multipart("/api/plugins/install").file(jar(null)));
        assertFalse(invalid.get("success").asBoolean());
        assertEquals("The plugin has no plugin.properties", invalid.get("message").asText());

        json(multipart("/api/plugins/install").file(jar("key=" + base)));
        // Both plugins are installed but not started; addon lists base as a dependency.
        json(multipart("/api/plugins/install").file(jar("key=" + addon + "\ndependencies=" + base)));
        // Starting addon while base is stopped fails with a message naming base; after base
        // starts, addon starts too.
        JsonNode unresolved = json(post("/api/plugins/" + addon + "/start"));
        assertFalse(unresolved.get("success").asBoolean());
        assertTrue(unresolved.get("message").asText().contains(base));
        assertTrue(json(post("/api/plugins/" + base + "/start")).get("success").asBoolean());
        assertTrue(json(post("/api/plugins/" + addon + "/start")).get("success").asBoolean());

        // Updating base with a jar that carries addon's key is refused as a key conflict.
        JsonNode conflict = json(multipart("/api/plugins/" + base + "/update").file(jar("key=" + addon)));
        assertFalse(conflict.get("success").asBoolean());
        assertEquals("Plugin key " + addon + " conflicts with key " + base, conflict.get("message").asText());

        // Deleting base while the started addon depends on it is refused, and base stays started.
        JsonNode stillNeeded = json(delete("/api/plugins/" + base));
        assertFalse(stillNeeded.get("success").asBoolean());
        assertEquals("Wtyczka ma nierozwiązane zależności.", stillNeeded.get("message").asText());
        assertTrue(json(get("/api/plugins/" + base)).get("started").asBoolean());

        // Deleting in dependency order, addon first, lets base be deleted afterwards.
        assertTrue(json(delete("/api/plugins/" + addon)).get("success").asBoolean());
        assertTrue(json(delete("/api/plugins/" + base)).get("success").asBoolean());
    }
}
