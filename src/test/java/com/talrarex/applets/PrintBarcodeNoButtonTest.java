/*
 * Checks that printCode writes the ZPL text as a job file into the folder under the pwfl.printers
 * root whose name contains the given printer name. A name that matches no folder produces no job.
 */
package com.talrarex.applets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintBarcodeNoButtonTest {

    @Rule
    public TemporaryFolder printers = new TemporaryFolder();

    @Test
    public void sendsTheZplToThePrinterWhoseNameHoldsTheGivenName() throws Exception {
        File zebra = printers.newFolder("Zebra ZT410");
        File office = printers.newFolder("Biuro");
        // The printer root is taken from this system property, which is cleared in finally so
        // other tests do not see it.
        System.setProperty("pwfl.printers", printers.getRoot().getPath());
        try {
            PrintBarcodeNoButton.printCode("ZT410", "^XA^FDET000001^FS^XZ");
            // "Magazyn" matches neither folder, so only the one job from the first call may
            // appear.
            PrintBarcodeNoButton.printCode("Magazyn", "^XA^FDET000002^FS^XZ");
        } finally {
            System.clearProperty("pwfl.printers");
        }

        File[] jobs = zebra.listFiles();
        assertEquals(1, jobs.length);
        assertEquals("^XA^FDET000001^FS^XZ", new String(Files.readAllBytes(jobs[0].toPath())));
        assertEquals(0, office.listFiles().length);
    }
}
