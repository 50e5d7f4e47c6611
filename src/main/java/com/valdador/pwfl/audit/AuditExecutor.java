/*
 * Implementations receive a complete AuditWrapper and return nothing to the caller.
 */
package com.valdador.pwfl.audit;

/** Stores the audit of an operation that its caller timed and built itself. */
public interface AuditExecutor {

    void log(AuditWrapper wrapper);
}
