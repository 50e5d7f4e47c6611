/*
 * Carries the audits, their total count and an output stream together as one all-arguments value;
 * Lombok gives getters but no setters.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.Audit;

import java.io.OutputStream;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The audits an export writes, the number of all that match, and where the file goes. */
@Getter
@AllArgsConstructor
public class ExportConfig {

    private List<Audit> audits;

    private long count;

    private OutputStream outputStream;
}
