/*
 * Collects type, params and outcome through chained calls, then build copies them into a new
 * AuditWrapper stamped with the current thread's name and the stop time.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Builds the audit of an operation, timed from getInstance() to build(); params are stored as k=v@AUDIT_PARAM@k=v. */
public class AuditBuilder {

    /**
     * Set when the builder is created, so the measured span starts at getInstance.
     */
    private final long started = System.currentTimeMillis();

    private AuditTypes type;

    /**
     * Insertion order is kept in the joined text; a key given twice keeps its later value but its
     * first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    private boolean success;

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditBuilder type(AuditTypes type) {
        this.type = type;
        return this;
    }

    public AuditBuilder params(Map<String, ?> params) {
        this.params.putAll(params);
        return this;
    }

    public AuditBuilder success(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * type must be set first, because type.toString() is called on it; success stays false unless
     * it is set.
     */
    public AuditWrapper build() {
        AuditWrapper wrapper = new AuditWrapper();
        wrapper.setAuditType(type.toString());
        wrapper.setAuditCategory(AuditCategories.getCategoryNameForAudit(type));
        wrapper.setThreadId(Thread.currentThread().getName());
        wrapper.setAuditStarted(started);
        wrapper.setAuditStopped(System.currentTimeMillis());
        wrapper.setAuditDuration(wrapper.getAuditStopped() - started);
        wrapper.setAuditSuccess(success);
        // For params a=1 and b=2 this gives a=1@AUDIT_PARAM@b=2; no params give an empty string,
        // and a null value shows as null.
        wrapper.setAuditParams(params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("@AUDIT_PARAM@")));
        return wrapper;
    }

    public AuditWrapper buildSuccess() {
        return success(true).build();
    }

    public AuditWrapper buildFailure() {
        return success(false).build();
    }
}
