/*
 * The one method takes the text of the params column and returns a list of AuditParam entries.
 */
package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.AuditParam;

import java.util.List;

/** Turns the stored parameter string of an audit into its named parameters. */
public interface AuditDetailsHandler {

    List<AuditParam> decompose(String auditParams);
}
