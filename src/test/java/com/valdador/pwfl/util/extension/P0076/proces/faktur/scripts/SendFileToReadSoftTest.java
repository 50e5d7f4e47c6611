/*
 * Checks that attaching a document to an invoice process runs the SendFileToReadSoft script
 * configured on the document's class, and that the script writes the document's content as one
 * file into the folder named by the engine property ReadSoftPathForEInvoices. A
 * pm_docclass_actions row wires in the script. The property points at a temporary folder only for
 * the attach call, and the test then reads that folder back.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.scripts;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.action.ArchiveTestSupport;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A document class whose "add to process" action is SendFileToReadSoft, for invoice processes. */
public class SendFileToReadSoftTest extends ArchiveTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private ProcessService processService;

    @Test
    public void anEInvoiceAttachedToAnInvoiceProcessIsCopiedToTheReadSoftFolder() throws Exception {
        DocumentClass documentClass = documentClass(false, "Numer");
        // The row ties the class's add-to-process event to a script handler. The value column
        // holds the process definition st_faktury, and value2 holds the class name of the script
        // to run.
        new JdbcTemplate(dataSource).update("INSERT INTO pm_docclass_actions (docclass_id, name, source, type, value, value2)"
                + " VALUES (?, ?, ?, ?, 'st_faktury', ?)", documentClass.getId(), DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS,
                DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, DocumentHandlerTypes.SCRIPT, SendFileToReadSoft.class.getName());
        WfDocument document = document(documentClass, "<Faktura>FV/1</Faktura>", "Numer", "FV/1");
        String invoice = processService.createProcess(new ProcessBuilderDefinition("st_faktury", "admin", null, "stelmet_fakt", new HashMap<>()));
        File readSoft = new File(folder.getRoot(), "einvoices");
        Properties properties = Shark.getInstance().getProperties();
        String previous = properties.getProperty("ReadSoftPathForEInvoices");
        // The property lives in the engine's shared Properties, so it is set only around the
        // attach call. The finally block puts the old value back even if the attach throws, so
        // other tests keep their own path.
        properties.setProperty("ReadSoftPathForEInvoices", readSoft.getPath());
        try {
            ServiceFactory.getDocumentService().attachDocumentToProcess(document, "admin", invoice, "a1");
        } finally {
            properties.setProperty("ReadSoftPathForEInvoices", previous);
        }

        // The test never creates the einvoices subfolder, so listFiles returning a one-element
        // array shows that the script made the folder and copied exactly one file with the
        // document's bytes.
        File[] copied = readSoft.listFiles();
        assertEquals(1, copied.length);
        assertEquals("<Faktura>FV/1</Faktura>", new String(Files.readAllBytes(copied[0].toPath()), StandardCharsets.UTF_8));
    }
}
