/*
 * Tests three automatic-task scripts against a box_umowy process started in setUp with the
 * variables nazwa_dokumentu and status already set. Document classes and documents come from the
 * documentClass and document helpers, and attach links documents to the process's first opened
 * activity. Each test calls one static script and reads the result back from the process context
 * or the document finder.
 */
package com.valdador.pwfl.util.extension.P0076.automatictasks;

import static org.junit.Assert.assertEquals;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.struts.action.ArchiveTestSupport;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessDocumentsScriptsTest extends ArchiveTestSupport {

    @Autowired
    private ProcessService processService;

    private String processId;

    private String activityId;

    @Before
    public void setUp() {
        // These starting values form the first table row. The third test expects this row kept
        // ahead of the appended ones, while the first test expects it gone.
        Map<String, Object> variables = new HashMap<>();
        variables.put("nazwa_dokumentu", "Istniejąca");
        variables.put("status", "X");
        processId = processService.createProcess(new ProcessBuilderDefinition("box_umowy", "admin", null, "stelmet_umowy", variables));
        activityId = FinderFactory.getActivityFinder().findOpenedActivities(processId).get(0).getActivityId();
    }

    private void attach(WfDocument... documents) {
        for (WfDocument document : documents) {
            ServiceFactory.getDocumentService().attachDocumentToProcess(document, "admin", processId, activityId);
        }
    }

    /**
     * Ids of all the process's documents as a set, so the order of attachment does not matter.
     */
    private Set<Long> processDocumentIds() {
        return FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId).stream().map(WfDocument::getId).collect(Collectors.toSet());
    }

    @Test
    public void attachmentInfoFillsOneTableRowPerDocumentOfTheNamedClasses() throws Exception {
        // Three classes with the same index. Document d of contracts has no Nazwa value, and the
        // other class is never named in the script spec.
        DocumentClass contracts = documentClass(false, "Nazwa");
        DocumentClass annexes = documentClass(false, "Nazwa");
        DocumentClass other = documentClass(false, "Nazwa");
        attach(document(contracts, "a", "Nazwa", "Umowa; główna"), document(annexes, "b", "Nazwa", "Aneks"),
                document(other, "c", "Nazwa", "Inny"), document(contracts, "d"));

        // Entries are separated by ';' and each reads class : index : variable, with surrounding
        // spaces trimmed. An empty index gives an empty value. Traced: contracts yields a row for
        // a and one for d, annexes yields a row for b with an empty name, and other yields none.
        AddAttachmentInfoToDynamicTable.fillInDynamicTable(" " + contracts.getName() + " : Nazwa : nazwa_dokumentu ;"
                + contracts.getName() + "::nazwa_klasy_dokumentu; " + annexes.getName() + " : : nazwa_klasy_dokumentu", processId);

        List<Map<String, String>> rows = DynamicTableFunctions.convertFromMapToListOfMaps(processService.getProcessContext(processId),
                "nazwa_dokumentu", "nazwa_klasy_dokumentu");
        // The semicolon in "Umowa; główna" is expected as a comma, because ';' separates table
        // rows. The starting Istniejąca row is absent, so the script replaces the table rather
        // than appending to it.
        Set<String> expected = new HashSet<>(Arrays.asList("Umowa, główna|" + contracts.getName(), "|" + annexes.getName(),
                "|" + contracts.getName()));
        assertEquals(expected, rows.stream().map(row -> row.get("nazwa_dokumentu") + "|" + row.get("nazwa_klasy_dokumentu"))
                .collect(Collectors.toSet()));
    }

    @Test
    public void documentsWhoseIndexIsTheValueWithOneOfThePrefixesAreAttachedOnce() throws Exception {
        DocumentClass invoices = documentClass(false, "Numer faktury");
        DocumentClass corrections = documentClass(false, "Numer");
        WfDocument attached = document(invoices, "a", "Numer faktury", "FV/123");
        WfDocument correction = document(corrections, "b", "Numer", "KOR/123");
        // FV/124 matches no prefix plus 123, so this document must stay unattached.
        document(invoices, "c", "Numer faktury", "FV/124");
        attach(attached);

        // Arguments are the classes joined by ';', then index name and value joined by ';', then
        // the prefixes. Prefix plus 123 gives FV/123 and KOR/123, matching a and b.
        AttachDocumentMatchingIndex.attachDocToProc(invoices.getName() + ";" + corrections.getName(), "Numer;123",
                new String[] {"FV/", "KOR/"}, processId, activityId, "admin");

        assertEquals(new HashSet<>(Arrays.asList(attached.getId(), correction.getId())), processDocumentIds());
        // a was already attached before the call, and must appear only once on the activity.
        assertEquals(1, FinderFactory.getDocumentFinder().getDocumentsFromActivity(processId, activityId).stream()
                .filter(document -> document.getId().equals(attached.getId())).count());
    }

    @Test
    public void descriptionsOfTheAttachedDocumentsAreAppendedAsTableRows() throws Exception {
        DocumentClass contracts = documentClass(false, "nazwa_dokumentu", "status");
        DocumentClass other = documentClass(false, "nazwa_dokumentu", "status");
        attach(document(contracts, "a", "nazwa_dokumentu", "Umowa"), document(other, "b", "nazwa_dokumentu", "Inny"),
                document(contracts, "c", "nazwa_dokumentu", "Aneks", "status", "BRAK"));

        // Appends one row per attached contracts document, taking the ';'-listed indexes as
        // columns; document b of the other class is skipped.
        GenerateTableWithDocDescriptions.getDocsAndInsertToTab(contracts.getName(), processId, "nazwa_dokumentu;status");

        Map<String, Object> context = processService.getProcessContext(processId);
        // The starting row comes first, then Umowa, then Aneks.
        assertEquals("Istniejąca;Umowa;Aneks", context.get("nazwa_dokumentu"));
        // The empty middle value is from the Umowa document, which has no status.
        assertEquals("X;;BRAK", context.get("status"));
    }
}
