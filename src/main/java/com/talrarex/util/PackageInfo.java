/*
 * Immutable one-field row carrying only the package id.
 */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A loaded XPDL package as a row of the packages list. */
@Getter
@AllArgsConstructor
public class PackageInfo {

    private final String id;
}
