/*
 * Holds only the shared UNKNOWN placeholder text as a public constant.
 */
package com.valdador.pwfl.audit.builder;

/** What a manual audit records for an address or user that the request does not give. */
public class ManualAuditBuilder {

    public static final String UNKNOWN = "UNKNOWN";
}
