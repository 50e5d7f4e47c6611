/*
 * Lombok bean filled by AuditBuilder.build, which sets every field except userId and ipAddress.
 */
package com.valdador.pwfl.audit;

import lombok.Getter;
import lombok.Setter;

/** The audit of one operation as a handler leaves it in the request attribute "audit" for the audit filter. */
@Getter
@Setter
public class AuditWrapper {

    private String userId;

    private String ipAddress;

    private String threadId;

    private String auditType;

    /**
     * Epoch milliseconds; auditDuration is auditStopped minus this value.
     */
    private long auditStarted;

    private long auditStopped;

    private long auditDuration;

    private boolean auditSuccess;

    private String auditParams;

    private String auditCategory;
}
