/*
 * Immutable pair of a process definition id and the id of the package that holds it.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A process definition as a row of the process administration list. */
@Getter
@AllArgsConstructor
public class ProcesType {

    private final String sProcTypeId;

    private final String sPackageId;
}
