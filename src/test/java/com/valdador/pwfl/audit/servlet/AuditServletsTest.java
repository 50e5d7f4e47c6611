/*
 * Calls the audit servlets GetAudits, GetAuditTypes and GetAuditDetails with mock requests and
 * checks their JSON. log stores audits for a user name unique to the test instance, with fixed
 * start times, a duration of 5 and raw params. answer builds a GET request from name/value pairs
 * and returns the response body. The tests cover paging, sorting and filtering of audits, the list
 * of audit types, and how the params of an audit with an unknown type are shown.
 */
package com.valdador.pwfl.audit.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.audit.AuditExecutor;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Collections;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AuditServletsTest extends ContextTest {

    @Autowired
    private AuditExecutor auditExecutor;

    @Autowired
    private AuditService auditService;

    /**
     * The nanoTime suffix keeps this instance's audits apart from any others stored under a
     * similar name.
     */
    private final String user = "audytor" + System.nanoTime();

    /**
     * Each audit stops 5 after it starts and has a duration of 5. The type, user, success flag and
     * params come from the caller.
     */
    private void log(String type, long started, boolean success, String params) {
        AuditWrapper wrapper = AuditBuilder.getInstance().type(AuditTypes.AUDIT_RUN_VIEW).success(success).build();
        wrapper.setAuditType(type);
        wrapper.setUserId(user);
        wrapper.setIpAddress("127.0.0.9");
        wrapper.setAuditStarted(started);
        wrapper.setAuditStopped(started + 5);
        wrapper.setAuditDuration(5);
        wrapper.setAuditParams(params);
        auditExecutor.log(wrapper);
    }

    /**
     * nameValues are read in pairs as name, value. An odd count would fail on the missing value,
     * and service dispatches the GET to the servlet's doGet.
     */
    private static String answer(HttpServlet servlet, String... nameValues) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/servlet");
        for (int i = 0; i < nameValues.length; i += 2) {
            request.setParameter(nameValues[i], nameValues[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getContentAsString();
    }

    @Test
    public void listsAPageOfTheFilteredAuditsInOrderWithTheirTotalAndTheTypes() throws Exception {
        log("AUDIT_RUN_VIEW", 3000, true, "viewId=3");
        log("AUDIT_RUN_VIEW", 1000, true, "viewId=1");
        log("AUDIT_STATS", 2000, false, "statType=procStat");

        // Sorted by start ascending, the audits run 1000, 2000, 3000. With start 1 and limit 1 the
        // page holds only the failed AUDIT_STATS audit at 2000, while total still counts all
        // three.
        JSONObject page = new JSONObject(answer(new GetAudits(), "start", "1", "limit", "1", "userId", user,
                "sort", "[{\"property\":\"auditStarted\",\"direction\":\"ASC\"}]"));
        assertEquals(3, page.getLong("total"));
        JSONObject audit = page.getJSONArray("audits").getJSONObject(0);
        assertEquals("Statystyki", audit.getString("auditType"));
        // The duration of 5 ms is shown in seconds as "0.005".
        assertEquals("0.005", audit.getString("auditDuration"));
        assertFalse(audit.getBoolean("auditSuccess"));
        assertEquals("127.0.0.9", audit.getString("ipAddress"));

        // Types are separated by a semicolon. Only one audit is failed, and its duration of 5
        // meets the lower bound, so the bound is included.
        JSONObject failed = new JSONObject(answer(new GetAudits(), "start", "0", "limit", "10", "userId", user,
                "auditType", "AUDIT_RUN_VIEW;AUDIT_STATS", "auditSuccess", "false", "auditDurationFrom", "5"));
        assertEquals(1, failed.getLong("total"));

        JSONArray types = new JSONArray(answer(new GetAuditTypes()));
        // The method returns as soon as AUDIT_RUN_VIEW is found with its display name, and fails
        // if the loop ends without finding it.
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("auditTypeId").equals("AUDIT_RUN_VIEW")) {
                assertEquals("Uruchomienie widoku", types.getJSONObject(i).getString("auditTypeName"));
                return;
            }
        }
        throw new AssertionError("AUDIT_RUN_VIEW not listed");
    }

    @Test
    public void showsTheRawParamsOfAnAuditOfAnUnknownTypeAndFailsWithoutAnAudit() throws Exception {
        // PLUGIN_EXPORT has no display name, so its type and param names are expected back as
        // stored.
        log("PLUGIN_EXPORT", 1000, true, "format=csv@AUDIT_PARAM@rows=12");
        // The audit's id is taken from the service, filtered to this user and type.
        long id = auditService.getAudits("auditId", false, 0, 1, filter()).getAudits().get(0).getId();

        JSONObject details = new JSONObject(answer(new GetAuditDetails(), "auditId", String.valueOf(id))).getJSONObject("auditDetails");
        assertEquals(user, details.getJSONObject("mainInfo").getString("userName"));
        assertEquals("PLUGIN_EXPORT", details.getJSONObject("mainInfo").getString("auditType"));
        JSONArray params = details.getJSONArray("detailsInfo");
        // "format=csv@AUDIT_PARAM@rows=12" splits into two name/value entries, and the second is
        // rows=12.
        assertEquals("rows", params.getJSONObject(1).getString("paramName"));
        assertEquals("12", params.getJSONObject(1).getString("paramValue"));

        // An id that matches no audit gives a response with success false instead of details.
        assertFalse(new JSONObject(answer(new GetAuditDetails(), "auditId", "-1")).getBoolean("success"));
    }

    private FilterConfig filter() {
        FilterConfig filterConfig = new FilterConfig();
        filterConfig.setUserId(user);
        filterConfig.setAuditTypes(Collections.singletonList("PLUGIN_EXPORT"));
        return filterConfig;
    }
}
