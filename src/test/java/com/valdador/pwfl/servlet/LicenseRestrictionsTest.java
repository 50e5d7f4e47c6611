/*
 * Calls the LicenseRestrictions servlet's doGet directly, with a mock request and response and no
 * dispatcher. With no licence installed in the test context, it expects an empty data array.
 */
package com.valdador.pwfl.servlet;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.ContextTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LicenseRestrictionsTest extends ContextTest {

    @Test
    public void withNoLicenceInstalledThereAreNoRestrictions() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LicenseRestrictions().doGet(new MockHttpServletRequest("GET", "/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet"), response);
        // This is an exact string match, so any extra field or whitespace in the response would
        // fail it.
        assertEquals("{\"data\":[]}", response.getContentAsString());
    }
}
