/*
 * Holds one LicenseData for the whole program; getInstance always returns the same object, and
 * LicenseData has no setters.
 */
package com.valdador.pwfl.license;

/**
 * The licence the program runs under. Licences are issued and signed by the maker and installed
 * through its licence tools, which this program does not contain; none is installed.
 */
public class LicenseAccessor {

    private static final LicenseData INSTANCE = new LicenseData();

    public static LicenseData getInstance() {
        return INSTANCE;
    }
}
