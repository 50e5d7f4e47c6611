/*
 * A form validator that requires a document of a named document class to be attached, either in
 * the current activity or anywhere in the process. validate reads the scope flag, the class name
 * and an optional message from parameter ids, then delegates to the static
 * validatorCheckAddingDocument. ValidateDocumentByCriteria reuses that method. When no document of
 * the class is found, a global error with the message is added.
 */
package com.valdador.util.extension.P0076.procesumow.validators;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator(
        description = "Walidacja wypełnienia odbiorcy zadania, zadanie zawiera następujące prametry 1. Ustawić na FALSE  gdy dokument mógł być dodany w innym zadaniu i TRUE gdy miał być dodany w tym zadaniu  2. Nazwa klasy dokumentów",
        parameters = { "inThisActiv", "docClass" ,"message" }
)
public class ValidateDocument implements CustomValdadorFormValidator{

    private static Logger log = Logger.getLogger(ValidateDocumentByCriteria.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu umów");
        String sInThisActiv = customParameters[0].getId();
        String sDocClass = customParameters[1].getId();
        // The text "null" marks a missing message; it stays when the third parameter is absent
        // because the exception from indexing is swallowed.
        String sAlert = "null";

        try {
            sAlert = customParameters[2].getId();
        } catch (Exception e) {}

        // Either a missing third parameter or a configured "null" produces a default message
        // naming the document class.
        if (sAlert.equalsIgnoreCase("null")){
            sAlert = "Należy dodać dokument do klasy dokumentów: " + sDocClass;
        }

        // "false", ignoring case, maps to an empty activity id, which makes the lookup search the
        // whole process. Any other value restricts it to the current activity.
        String sActivtyId = sInThisActiv.equalsIgnoreCase("false") ? "" : customActivityForm.getActivityId();

        if (!validatorCheckAddingDocument(customActivityForm.getProcessId(), sActivtyId, sDocClass )) {
            validationErrors.addGlobalError(sAlert);
        }
    }

    // Resolves the class name to its id, then loads documents either from one activity or from the
    // whole process. It returns true as soon as one document has that class id, and false
    // otherwise.
    public static boolean validatorCheckAddingDocument(String sProcessId, String sActivityId, String sDocClass ) {
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> documentList = new ArrayList<WfDocument>();

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        // getId returns a Long, so the later match uses equals, which compares values rather than
        // object identity.
        Long classId = documentClassService.getDocumentClass(sDocClass).getId();

        // Both a null and an empty activity id select the process-wide search.
        if (sActivityId != null && !sActivityId.isEmpty())
        {
            documentList = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId);

        } else {
            documentList = documentFinder.getDocumentsFromProcess(sProcessId);
        }

        // A null document list is treated like an empty one, giving false.
        if (documentList != null) {
            for (WfDocument inLoop : documentList) {
                if (inLoop.getDocumentClassId().equals(classId))
                    return true;
            }
        }
        return false;
    }
}
