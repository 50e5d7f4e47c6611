/*
 * Parses XPDL text into a Package by delegating to Package.parse.
 */
package com.valdador.pwfl.form.util;

import org.enhydra.shark.xpdl.elements.Package;

/** XPDL packages from their text. */
public class PackageUtils {

    public static Package buildPackage(String xpdl) {
        return Package.parse(xpdl);
    }
}
