/*
 * Exercises the two audit exporters against in-memory streams. Each exporter takes an ExportConfig
 * built from a list of Audit records, a count and an output stream, and writes the export when
 * extract is called. The PDF output is checked only for its opening and closing markers. The XLS
 * output is read back with POI so single cells can be checked.
 */
package com.valdador.pwfl.audit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class AuditExtractorTest extends ContextTest {

    /**
     * Builds a log-in audit whose times agree: started 1000 and stopped 66000 give the 65000 ms
     * duration, which the Excel export renders as "1:05.000", one minute and five seconds.
     */
    private static Audit audit(String userId, boolean success) {
        Audit audit = new Audit(userId, AuditTypes.AUDIT_LOG_IN);
        audit.setAuditStarted(1000);
        audit.setAuditStopped(66000);
        audit.setAuditDuration(65000);
        audit.setAuditSuccess(success);
        return audit;
    }

    @Test
    public void exportsTheAuditsAsPdfAndAsXls() throws Exception {
        List<Audit> audits = Arrays.asList(audit("admin", true), audit("jan", false));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        PdfAuditExtractor pdfExtractor = new PdfAuditExtractor(new ExportConfig(audits, 2, pdf));
        pdfExtractor.extract();
        pdfExtractor.close();
        // ISO-8859-1 maps every byte to one char, so the binary PDF decodes without loss and its
        // markers can be matched as text.
        String pdfText = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdfText.startsWith("%PDF"));
        assertTrue(pdfText.trim().endsWith("%%EOF"));

        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        new ExcelAuditExtractor(new ExportConfig(audits, 2, xls)).extract();
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheetAt(0);
        assertEquals("Zdarzenia audytowe systemu", sheet.getSheetName());
        assertEquals("Lp.", sheet.getRow(0).getCell(0).getStringCellValue());
        // Row 0 holds the headers, so the second audit ("jan") is row 2; cell 1 carries its user,
        // cell 2 the label of its type and cell 5 the formatted duration.
        assertEquals("jan", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("Logowanie", sheet.getRow(2).getCell(2).getStringCellValue());
        assertEquals("1:05.000", sheet.getRow(2).getCell(5).getStringCellValue());
    }

    @Test
    public void exportsThousandsOfFailedAuditsAsXls() throws Exception {
        // nCopies repeats one Audit instance 4100 times; with the header in row 0, row 4100 is the
        // last data row, and its first cell holds the running number as the text "4100".
        List<Audit> audits = Collections.nCopies(4100, audit("jan", false));
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        new ExcelAuditExtractor(new ExportConfig(audits, audits.size(), xls)).extract();
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheetAt(0);
        assertEquals("4100", sheet.getRow(4100).getCell(0).getStringCellValue());
    }
}
