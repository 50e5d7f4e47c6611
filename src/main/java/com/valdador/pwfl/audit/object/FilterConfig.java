/*
 * Mutable holder of audit list filters, with Lombok getters and setters on every field; the boxed
 * Long and Boolean types let each bound stay null, and each range is split into a from field and a
 * to field.
 */
package com.valdador.pwfl.audit.object;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The filters of an audit list; a null or blank value filters nothing. Times are epoch milliseconds. */
@Getter
@Setter
public class FilterConfig {

    private String userId;

    private String ipAddress;

    private String threadId;

    private List<String> auditTypes;

    private Long auditStartedFrom;

    private Long auditStartedTo;

    private Long auditStoppedFrom;

    private Long auditStoppedTo;

    private Long auditDurationFrom;

    private Long auditDurationTo;

    private Boolean auditSuccess;
}
