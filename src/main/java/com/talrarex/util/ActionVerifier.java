/*
 * Validates an action form inside its constructor: the checks run in order (name present, name
 * unique within the document class, then a valid handler class for a script action), and the first
 * failure clears success and stores the translated message. Callers read isSuccess and
 * getErrorMessage right after construction; an instance checks one form only.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

/**
 * Checks a document class's action from the form: it has a name that no other action of its class has (unless
 * it keeps its current name), and a script action names a DocumentEventHandler made with the process id.
 */
@Getter
public class ActionVerifier {

    /**
     * Starts true; only fail ever clears it.
     */
    private boolean success = true;

    private String errorMessage;

    public ActionVerifier(AddActionForm form, I18N i18n, String currentName, boolean newAction) {
        String name = form.getActionName();
        if (StringUtils.isBlank(name)) {
            fail(i18n, "Prosze_podac_nazwe_akcji");
        } else if ((newAction || !name.equals(currentName)) && isNameTaken(form.getActionId(), name)) {
            fail(i18n, "Akcja_o_podanej_nazwie_juz_istnieje");
        } else if (DocumentHandlerTypes.SCRIPT.equals(form.getActionType()) && !isHandler(form.getValues())) {
            fail(i18n, "Niepoprawna_klasa_obslugi_zdarzenia");
        }
    }

    private void fail(I18N i18n, String key) {
        success = false;
        errorMessage = i18n.getString(key);
    }

    private static boolean isNameTaken(String actionId, String name) {
        // Without an action id there is no class to look up, so a name never counts as taken then.
        if (StringUtils.isBlank(actionId)) {
            return false;
        }
        DBManagement dbm = new DBManagement();
        ActionTable action = dbm.getAction(actionId);
        // Loads the action by id to find its document class, then compares the name with every
        // other action of that class; the action itself is excluded so its own name never counts.
        return dbm.GetActions(String.valueOf(action.getDocclassId())).stream()
                .anyMatch(other -> !other.getId().equals(action.getId()) && name.equals(other.getActionName()));
    }

    private static boolean isHandler(String className) {
        try {
            // The trimmed name must load, have a public constructor taking one String, and
            // implement DocumentEventHandler; a null or blank name trims to empty and fails the
            // lookup.
            Class<?> handler = Class.forName(StringUtils.trimToEmpty(className));
            handler.getConstructor(String.class);
            return DocumentEventHandler.class.isAssignableFrom(handler);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    }
}
