package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.files.ExtendedDocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SearchDocClassesActionTest extends ArchiveTestSupport {

    private MockHttpServletRequest search(DocumentClass documentClass, String number, String phrase) {
        MockHttpServletRequest request = request("/SearchDocClasses.do", "admin");
        request.setParameter("source", "search");
        request.setParameter("lines[0].varName", "DocClassId");
        request.setParameter("lines[0].varValue", String.valueOf(documentClass.getId()));
        // Index lines name the index by its numeric id, while the other lines use the fixed names
        // DocClassId and owner.
        request.setParameter("lines[1].varName", String.valueOf(indexId(documentClass, "Numer")));
        request.setParameter("lines[1].varValue", number);
        request.setParameter("lines[1].varShow", "on");
        request.setParameter("lines[2].varName", "owner");
        request.setParameter("lines[2].varShow", "on");
        if (phrase != null) {
            // When phrase is null the parameter is left out entirely rather than sent empty.
            request.setParameter("searchPhrase", phrase);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    private List<ExtendedDocumentData> found(MockHttpServletRequest request) throws Exception {
        assertEquals("/WEB-INF/jsp/archive/searchResults.jsp", perform(request).getForwardedUrl());
        return (List<ExtendedDocumentData>) request.getAttribute("alDocuments");
    }

    @Test
    public void findsAStoredDocumentByAnIndexValue() throws Exception {
        DocumentClass documentClass = documentClass(false, "Numer");
        WfDocument wanted = document(documentClass, "a", "Numer", "FV/1/2024");
        document(documentClass, "b", "Numer", "FV/2/2024");

        MockHttpServletRequest request = search(documentClass, "FV/1/2024", null);
        List<ExtendedDocumentData> documents = found(request);
        assertEquals(1, documents.size());
        // The first index of the single result holds the value that was searched for.
        assertEquals(wanted.getId().longValue(), documents.get(0).getLDocumentId());
        assertEquals("FV/1/2024", documents.get(0).getAlIndecies().get(0).getValue());
        assertEquals("TRUE", request.getAttribute("canDelete"));

        assertEquals(2, found(search(documentClass, "fv/*", null)).size());
    }

    @Test
    public void aPhraseKeepsTheDocumentsWhoseContentHasIt() throws Exception {
        DocumentClass documentClass = documentClass(true, "Numer");
        WfDocument wanted = document(documentClass, "umowa na transport drewna", "Numer", "U/1");
        document(documentClass, "faktura za paliwo", "Numer", "U/2");

        // An empty index value with a phrase keeps only the document whose content holds the word,
        // gives it a positive score and sets contentSearch.
        MockHttpServletRequest request = search(documentClass, "", "transport");
        List<ExtendedDocumentData> documents = found(request);
        assertEquals(1, documents.size());
        assertEquals(wanted.getId().longValue(), documents.get(0).getLDocumentId());
        assertTrue(documents.get(0).getIndexScore() > 0);
        assertEquals(true, request.getAttribute("contentSearch"));
    }

    @Test
    public void excelExportWritesEveryFoundDocument() throws Exception {
        DocumentClass documentClass = documentClass(false, "Numer");
        document(documentClass, "a", "Numer", "E/1");
        document(documentClass, "b", "Numer", "E/2");
        // The export is switched on through a Shark property and removed in finally, even if
        // perform throws, so later tests run without it.
        Shark.getInstance().getProperties().setProperty("UseSystemArchiveExcelExport", "true");
        MockHttpServletRequest request = search(documentClass, "E/*", null);
        // ParamEncoder gives displaytag's encoded export parameter for the table with id task,
        // which sends the action down the export path.
        request.setParameter(new ParamEncoder("task").encodeParameterName("e"), "2");

        MockHttpServletResponse response;
        try {
            response = perform(request);
        } finally {
            Shark.getInstance().getProperties().remove("UseSystemArchiveExcelExport");
        }
        // Nothing is forwarded; the workbook bytes are the response body.
        assertNull(response.getForwardedUrl());
        XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(response.getContentAsByteArray()));
        // Three rows: one before the two documents and one per document, with the first document's
        // Numer value, E/1, in cell 1 of row 1.
        assertEquals(3, workbook.getSheetAt(0).getPhysicalNumberOfRows());
        assertEquals("E/1", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
    }
}
