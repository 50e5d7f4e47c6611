/*
 * Copies the wrapped request's parameters into its own ordered map when it is built, then answers
 * every parameter lookup from that map. Parameters added later therefore override or extend the
 * originals.
 */
package com.valdador.pwfl.web.jsonp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A request with parameters added to (and taking precedence over) the wrapped request's own. */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    public RequestWrapper(HttpServletRequest request) {
        super(request);
        parameters.putAll(request.getParameterMap());
    }

    public void addParameter(String name, String value) {
        // Replaces every earlier value of the name with the single new one; e.g. a=1&a=2 followed
        // by addParameter("a", "3") gives [3].
        parameters.put(name, new String[]{value});
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // Gives null for an unknown name or an empty value array.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view; changes go through addParameter only.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
