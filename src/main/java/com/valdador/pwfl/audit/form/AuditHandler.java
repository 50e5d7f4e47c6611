package com.valdador.pwfl.audit.form;

/** An audit record as the audit filter and the audit service time and log it. */
public interface AuditHandler {
}
