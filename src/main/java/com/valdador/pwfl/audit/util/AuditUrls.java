/*
 * Maps the request names AuditFilter derives to audit types. getByUrl does a linear, exact-match
 * search over all constants and falls back to NONE. NONE's null audit type is how AuditCreator
 * recognises an unaudited request. Several names may share one audit type, as the two upload
 * endpoints do, so the mapping cannot be reversed.
 */
package com.valdador.pwfl.audit.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The audited addresses of the program, by the name AuditFilter derives from a request: the action of a
 * ".do" path, the path after "api/", or the class of a ".customServlet". NONE has no audit type.
 */
@Getter
@AllArgsConstructor
public enum AuditUrls {

    /**
     * Must keep a null audit type, because createAudit returns null exactly when getAuditType() is
     * null.
     */
    NONE("NONE", null),
    ADD_DOC_CLASS("AddDocClass", AuditTypes.AUDIT_ADD_DOCCLASS),
    CHANGE_ACTION("ChangeAction", AuditTypes.AUDIT_EDIT_DOC_CLASS_ACTION),
    SEARCH_DOC_CLASSES("SearchDocClasses", AuditTypes.AUDIT_SEARCH_DOCCLASS),
    ADD_DOCUMENT_TO_PROCESS("AddDocumentToProcess", AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE),
    SHOW_DETAIL_HISTORY("ShowDetailHistory", AuditTypes.AUDIT_ACTIVITY_DETAILS),
    SEARCH_POSITION("SearchPosition", AuditTypes.AUDIT_SEARCH_POSITION),
    ADD_PROCESS_PROTECTION("AddProcessProtection", AuditTypes.AUDIT_ADD_PROCESS_PROTECTION),
    DELETE_PROCESS_PROTECTION("DeleteProcessProtection", AuditTypes.AUDIT_DELETE_PROCESS_PROTECTION),
    SEARCH_VIEW_FROM_USER_VIEW("SearchViewFromUserView", AuditTypes.AUDIT_RUN_VIEW),
    STATS("Stats", AuditTypes.AUDIT_STATS),
    SAVE_REPORT("SaveReport", AuditTypes.AUDIT_ADD_VIEW_REPORT),
    JASPER_REPORT_CREATE("JasperReportCreate", AuditTypes.AUDIT_ADD_JASPER_REPORT),
    /**
     * Names are matched whole, not as prefixes, so form/documents/upload and
     * form/documents/upload/json are separate keys.
     */
    FORM_SAVE("form/save", AuditTypes.AUDIT_SAVE_ACTIVITY),
    FORM_ACCEPT("form/accept", AuditTypes.AUDIT_ACCEPT_ACTIVITY),
    FORM_DOCUMENTS_UPLOAD("form/documents/upload", AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS),
    FORM_DOCUMENTS_UPLOAD_JSON("form/documents/upload/json", AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS),
    FORM_DOCUMENTS_CHECK_OUT("form/documents/checkOut", AuditTypes.AUDIT_CHECKOUT_FILE_FROM_PROCESS),
    FORM_DOCUMENTS_CHECK_IN("form/documents/checkIn", AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY),
    SYSTEM_PARAMETERS_UPDATE("system/parameters/update/multiple", AuditTypes.AUDIT_SYSTEM_PARAMETER_CHANGED),
    SYSTEM_PARAMETERS_CREATE("system/parameters/create", AuditTypes.AUDIT_SYSTEM_PARAMETER_CREATED),
    SYSTEM_PARAMETERS_DELETE("system/parameters/delete", AuditTypes.AUDIT_SYSTEM_PARAMETER_REMOVED),
    PLUGINS_INSTALL("plugins/install", AuditTypes.AUDIT_INSTALL_PLUGIN),
    PLUGINS_UPDATE("plugins/update", AuditTypes.AUDIT_UPDATE_PLUGIN),
    PLUGINS_START("plugins/start", AuditTypes.AUDIT_START_PLUGIN),
    PLUGINS_STOP("plugins/stop", AuditTypes.AUDIT_STOP_PLUGIN),
    USER_DEACTIVATE("userdeactivation/deactivate", AuditTypes.AUDIT_DEACTIVATE_USER),
    USER_DEACTIVATION_CHANGE("userdeactivation/change", AuditTypes.AUDIT_EDIT_DEACTIVATED_USER),
    USER_ACTIVATE("userdeactivation/activate", AuditTypes.AUDIT_ACTIVATE_USER);

    /**
     * The lookup key; it is compared with equals, so case and any trailing slash must match
     * exactly.
     */
    private final String url;

    private final AuditTypes auditType;

    /** The address of this name; NONE when it is not audited. */
    public static AuditUrls getByUrl(String url) {
        // values() copies the constant array on each call and the search is linear. A null name
        // never equals a key and yields NONE.
        for (AuditUrls auditUrl : values()) {
            if (auditUrl.url.equals(url)) {
                return auditUrl;
            }
        }
        return NONE;
    }
}
