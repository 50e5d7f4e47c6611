/*
 * Lombok supplies an all-fields constructor and getters but no setters, so the values are set at
 * construction.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.Audit;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One page of audits with the number of all audits that match the filters. */
@Getter
@AllArgsConstructor
public class AuditFetchResult {

    private List<Audit> audits;

    private long count;
}
