/*
 * Immutable pair of application id and package id, built by Lombok's constructor and read through
 * generated getters.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An application of a package mapped to a tool, as a row of the applications list. */
@Getter
@AllArgsConstructor
public class ApplicationInfo {

    private final String applicationId;

    private final String pakageId;
}
