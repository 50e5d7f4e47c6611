/*
 * Renders the action cells of DisplayTag tables: each public getter reads the row being rendered
 * through getCurrentRowObject, casts it to the one row type its table holds, and returns an HTML
 * fragment. Most fragments are anchors joined by " | " whose onclick runs confirm dialogs and
 * AjaxJspTag.PreFunctionUpdateInvoke requests against Struts .do actions; the hidden getters and
 * getPluginLink return bare query strings instead. DisplayTag calls init before any row getter,
 * and init swaps in a request-bound I18N that every getter uses for labels and confirm questions.
 * The bLeft flag is shared across rows: each document-viewer getter writes its value into the
 * Viewer call and then flips it, so consecutive rows alternate. Text placed in JavaScript strings
 * inside single-quoted attributes goes through escapeJsInHtmlAttribute, escapeTipText or
 * orgUnitQuoteEscape, and the protection and plugin getters build anchors through
 * generateAjaxActionLink, which derives the .do path from an Action class name.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.action.DeleteDocClassConditionalProtectionAction;
import com.talrarex.struts.action.DeleteDocClassProtectionAction;
import com.talrarex.struts.action.EditDocClassProtectionAction;
import com.talrarex.struts.action.plugins.DeletePluginRightAction;
import com.talrarex.struts.action.plugins.PluginConfigurationAction;
import com.talrarex.struts.action.plugins.UninstallPluginAction;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Kontroleer obslugi tabel
 *
 *
 */
public class TableDecoratorWrapper extends TableDecorator {

    /**
     * Czy wyswietlic do lewa czy w prawo
     */
    private boolean bLeft = false;

    /**
     * Shared by all instances; getMapLink writes debug lines to it and getPluginRightsLink logs
     * the database and encoding failures it catches.
     */
    public static Logger log = Logger.getLogger(TableDecoratorWrapper.class);
    /**
     * Handler do komunikatow internacjonalizacyjnych
     */
    private I18N oMessage = new I18N();

    /**
     * DisplayTag creates decorators from their class name through this public no-argument
     * constructor, so per-request state such as the request-bound I18N can only be set later, in
     * init.
     */
    public TableDecoratorWrapper() {
        super();
    }

    @Override
    public void init(PageContext pageContext, Object decorated, TableModel tableModel) {
        // super.init must run first because it stores the page context and table model that
        // getPageContext and getCurrentRowObject read in every getter below.
        super.init(pageContext, decorated, tableModel);
        // Replaces the default I18N built by the field initializer with one bound to this request;
        // a getter run before init would still use the default instance.
        oMessage = new I18N((HttpServletRequest) pageContext.getRequest());
    }

    /**
     * Link
     */
    public String getLink1() throws Exception {
        // getLink1 expects StrutsWfAssignment rows, and any other row type makes this cast throw
        // ClassCastException; every getter below has the same rule for the one row type it names.
        StrutsWfAssignment lObject = (StrutsWfAssignment) this.getCurrentRowObject();
        String sReturn;
        // Plain navigation anchor, not AJAX: clicking leaves the page for ProcesActivity.do with
        // the row's activity key and process key, and the label is the localized text for key
        // Wykonaj.
        sReturn = "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
        return sReturn;
    }

    public String gethiddenLink() throws Exception {
        // Returns only a query string with no markup. The parameters are joined with &amp;, the
        // HTML-escaped ampersand, so for activity 12 in process 7 the result is
        // activityId=12&amp;processKey=7, ready to be written into an HTML attribute.
        ActivityAssignment assignment = (ActivityAssignment) this.getCurrentRowObject();
        return "activityId="
                + assignment.getActivityId()
                + "&amp;processKey=" + assignment.getProcessId();
    }

    public String gethiddenDocClassLink() throws Exception {
        DocumentClass lObject = (DocumentClass) this.getCurrentRowObject();
        String sReturn;
        // Single parameter, so no separator is needed; the class id is written as a plain number,
        // not Base64 like the file links.
        sReturn = "docclassId=" + lObject.getId();
        return sReturn;
    }

    public String gethiddenDocumentLink() throws Exception {
        DocumentData lObject = (DocumentData) this.getCurrentRowObject();
        String sReturn;
        // The numeric file id is turned into decimal text and passed through
        // Tools.encodeStringBase64, the same treatment every ShowFile.do link in this class gives
        // fileName, so id 42 is encoded as the text 42.
        sReturn = "fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()));
        return sReturn;
    }

    /**
     * Link
     */
    public String getHiddenSearchViewFromUserLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
        String sReturn;
        // Query fragment for a saved search view row; the id is written as getId returns it.
        sReturn = "viewId=" + lObject.getId();
        return sReturn;
    }

    public String getHiddenUseReportsLink() throws Exception {
        // Query fragment for a report row, built the same way as the search view fragment above.
        ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
        String sReturn;
        sReturn = "reportId=" + lObject.getId();
        return sReturn;
    }

    public String getReportLink() {
        // Every report row gets an HTML link; only rows whose report type compares equal to
        // ReportsTable.REPORT_TYPE_JASPER also get pdf and xls links.
        ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();

        StringBuilder sbLink = new StringBuilder();
        sbLink.append("<a href=\"CreateSavedReport.do?reportId=");
        // getId is dereferenced with toString, so a row with a null id throws NullPointerException
        // here.
        sbLink.append(lObject.getId().toString());
        sbLink.append("&reportType=html\">");
        sbLink.append(oMessage.getString("Wejdz"));
        sbLink.append("</a>");
        // The null test comes first so compareTo is never called on a null report type; a null
        // type yields just the HTML link.
        if (lObject.getReportType() != null && lObject.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) == 0) {

            sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
            sbLink.append(lObject.getId().toString());
            // The pdf and xls anchors are plain downloads, so the page is masked on click and
            // unmasked by a timer 2000 ms later, whether or not the download has finished by then.
            sbLink.append("&reportType=pdf\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
            sbLink.append("pdf");
            sbLink.append("</a>");

            sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
            sbLink.append(lObject.getId().toString());
            sbLink.append("&reportType=xls\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
            sbLink.append("xls");
            sbLink.append("</a>");
        }

        String link = sbLink.toString();

        return link;
    }

    public String getDocumentActionLink() throws Exception {
        ExtendedDocumentData lObject = (ExtendedDocumentData) this.getCurrentRowObject();

        // The viewer anchor embeds the current bLeft value as Viewer's second argument and ends
        // its onclick with return false so the # href does not jump the page.
        String sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + "); return false;\"> " + oMessage.getString("Pokaz") + "</a>";
        // Flipping right after use makes consecutive rows pass true and false alternately; another
        // viewer getter in the same row also flips it, so the pattern follows the total number of
        // calls.
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        // Two-bit fields are taken from the row's rights value and 1 is subtracted, so a field
        // equal to 1 becomes 0 and every test below compares against 0.
        long lRight = lObject.getLDocumentRights();

        // bits 0-1: delete right, bits 2-3: modify right; a value of 1 grants the right
        long lDeleteRight = (lRight & 3L) - 1;
        // Worked example: rights 5 (binary 0101) gives 5 & 3 = 1, minus 1 = 0, so delete is
        // offered, and 5 & 12 = 4, divided by 4 = 1, minus 1 = 0, so modify is offered. Rights 6
        // (0110) gives 2 - 1 = 1, hiding delete, while modify stays 0. Field values 0, 2 and 3 all
        // give non-zero and hide the link.
        long lModifyRight = ((lRight & 0xCL) / 4) - 1;

        // A row without version data counts as not checked out: state and checkout user stay null,
        // STATE_EDIT is false, and the check-out link appears whenever the modify right is
        // present.
        FileVersions fileVersions = lObject.getFileVersions();
        String state = fileVersions == null ? null : fileVersions.getState();
        String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();
        // STATE_EDIT holds only when the stored state equals
        // FileVersions.State.STATE_EDIT.toString() exactly; this comparison is case-sensitive,
        // unlike the user comparison further down.
        boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());
        boolean IS_NEWEST = lObject.isNewest();

        // Editing needs both the modify right and the newest version, so older versions never get
        // this link. FreezeScreen runs on click before the request is created, the request targets
        // the element with id documents, and evalScripts is set on it.
        if (lModifyRight == 0 && IS_NEWEST) {
            sLink += " | <a href=\"javascript://nop/\" "
                    + "onclick='FreezeScreen(); "
                    + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                    + "docClassId=" + lObject.getLDocClassId() + "\",\t"
                    + "id: \"documents\", "
                    + "evalScripts: true, "
                    + "postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien")
                    + "</a>";
        }

        // Deletion needs only the delete right, not the newest version; the question text is built
        // first so it can be extended for older versions.
        if (lDeleteRight == 0) {
            String question = oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?";

            // For a non-newest row a second sentence is appended. The Java literal " \\n " puts a
            // backslash and n into the generated script, which the JavaScript string turns into a
            // line break in the confirm dialog.
            if (!IS_NEWEST) {
                question += " \\n " + oMessage.getString("Usuniete_zostana_rowniez_nowsze_wersje_dokumentu") + ".";
            }
            // The delete request also carries fileId, so the server is told which version row was
            // clicked. When confirm returns false the ternary yields false and no request is
            // created.
            sLink += " | <a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + question + "\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                    + "docClassId=" + lObject.getLDocClassId() + "&"
                    + "fileId=" + lObject.getLFileId() + "\",\t"
                    + "id: \"documents\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
        }
        // Check-out is offered when the file is not in edit state and the user holds the modify
        // right; it does not require the newest version.
        if (!STATE_EDIT && lModifyRight == 0) {
            // The onclick first creates the CheckOutFile.do AJAX request and then, in the same
            // click, opens ShowFile.do with applet=true in a new window, using the same Base64
            // file id as the viewer link.
            String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&applet=true\");";
            String path = "CheckOutFile.do?fileId=" + lObject.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path + "\", "
                    + " id: \"documents\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() });" + newWindow;

            // String.format places the assembled onclick script between the single quotes of the
            // attribute.
            sLink += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Pobierz_do_zmiany")
                    + "</a>", onclick);
        }
        // Check-in and undo appear only for the user who checked the file out: edit state, modify
        // right, and a checkout user equal to getCurrentUser ignoring case, so jsmith and JSmith
        // match. A null checkout user is tested first and hides both links.
        if (lModifyRight == 0 && STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser()) == 0) {
            // CheckInFile.do is addressed by document id and class id, while the undo request
            // below is addressed by file id; both target the documents element with the freeze
            // screen around them.
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"CheckInFile.do?documentId=" + lObject.getLDocumentId() + "&"
                    + "classId=" + lObject.getLDocClassId() + "\", "
                    + " id: \"documents\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() })";
            String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"CheckOutFileUndo.do?fileId=" + lObject.getLFileId() + "\", "
                    + " id: \"documents\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() })";

            sLink += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Wyslij_zmiany")
                    + "</a>", onclick);
            sLink += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Anuluj_zmiany")
                    + "</a>", onclick2);
        }

        // The cell is a chain of anchors separated by " | "; with no rights at all only the viewer
        // link remains.
        return sLink;
    }

    public String getOldDocumentActionLink() throws Exception {
        // Serves tables whose rows may be DocumentData or ExtendedDocumentData. A DocumentData row
        // gets only view, edit and delete; any other row is cast to ExtendedDocumentData and gets
        // the version-aware set.
        Object object = this.getCurrentRowObject();

        if (object instanceof DocumentData) {
            DocumentData lObject = (DocumentData) this.getCurrentRowObject();
            String sLink;
            // This viewer anchor puts the javascript: call straight into an unquoted href instead
            // of an onclick, and flips bLeft like the other viewer links, so it shares the same
            // row alternation.
            sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz") + "</A>";
            if (bLeft) {
                bLeft = false;
            } else {
                bLeft = true;
            }
            // Same rights decoding as in getDocumentActionLink: a two-bit field equal to 1 becomes
            // 0 and shows its link.
            long lRight = lObject.getLDocumentRights();

            long lDeleteRight = (lRight & 3L) - 1;
            long lModifyRight = ((lRight & 0xCL) / 4) - 1;

            // Without version data there is no newest-version test, so the modify right alone
            // shows the edit link.
            if (lModifyRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" "
                        + "onclick='FreezeScreen(); "
                        + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                        + "docClassId=" + lObject.getLDocClassId() + "\", "
                        + " id: \"documents\", "
                        + "postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien")
                        + "</a>";
            }

            // The delete request here carries no fileId, only the document and class ids.
            if (lDeleteRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" "
                        + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                        + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                        + "docClassId=" + lObject.getLDocClassId() + "\", "
                        + " id: \"documents\", "
                        + "preFunction:FreezeScreen(), "
                        + "postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
            }
            return sLink;
        } else {
            // Rows of any type other than DocumentData reach this cast, so a third row type throws
            // ClassCastException.
            ExtendedDocumentData lObject = (ExtendedDocumentData) this.getCurrentRowObject();
            String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz") + "</A>";
            if (bLeft) {
                bLeft = false;
            } else {
                bLeft = true;
            }
            long lRight = lObject.getLDocumentRights();

            long lDeleteRight = (lRight & 3L) - 1;
            long lModifyRight = ((lRight & 0xCL) / 4) - 1;

            FileVersions fileVersions = lObject.getFileVersions();
            String state = fileVersions == null ? null : fileVersions.getState();
            String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();
            boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());
            boolean IS_NEWEST = lObject.isNewest();

            // From here the branch matches getDocumentActionLink except that the edit request
            // omits evalScripts and the delete confirm never adds the warning about newer
            // versions.
            if (lModifyRight == 0 && IS_NEWEST) {
                sLink += " | <a href=\"javascript://nop/\" "
                        + "onclick='FreezeScreen(); "
                        + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                        + "docClassId=" + lObject.getLDocClassId() + "\", "
                        + " id: \"documents\", "
                        + "postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien")
                        + "</a>";
            }

            // Unlike the DocumentData branch, this delete request includes fileId.
            if (lDeleteRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" "
                        + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                        + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&"
                        + "docClassId=" + lObject.getLDocClassId() + "&"
                        + "fileId=" + lObject.getLFileId() + "\", "
                        + " id: \"documents\", "
                        + "preFunction:FreezeScreen(), "
                        + "postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
            }
            // Check-out again requires only that the file is not in edit state plus the modify
            // right, followed in the same click by the applet window.
            if (!STATE_EDIT && lModifyRight == 0) {
                String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&applet=true\");";
                String path = "CheckOutFile.do?fileId=" + lObject.getLFileId();
                String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path + "\", "
                        + " id: \"documents\", "
                        + "preFunction:FreezeScreen(), "
                        + "postFunction: FreezeScreenAndClose() });" + newWindow;

                sLink += String.format(" | <a href=\"javascript://nop/\" "
                        + "onclick='%s'>"
                        + oMessage.getString("Pobierz_do_zmiany")
                        + "</a>", onclick);
            }
            // Check-in and undo are shown only to the user who checked the file out, compared
            // ignoring case, with the same null guard as getDocumentActionLink.
            if (lModifyRight == 0 && STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser()) == 0) {
                String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"CheckInFile.do?documentId=" + lObject.getLDocumentId() + "&"
                        + "classId=" + lObject.getLDocClassId() + "\", "
                        + " id: \"documents\", "
                        + "preFunction:FreezeScreen(), "
                        + "postFunction: FreezeScreenAndClose() })";
                String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"CheckOutFileUndo.do?fileId=" + lObject.getLFileId() + "\", "
                        + " id: \"documents\", "
                        + "preFunction:FreezeScreen(), "
                        + "postFunction: FreezeScreenAndClose() })";

                sLink += String.format(" | <a href=\"javascript://nop/\" "
                        + "onclick='%s'>"
                        + oMessage.getString("Wyslij_zmiany")
                        + "</a>", onclick);
                sLink += String.format(" | <a href=\"javascript://nop/\" "
                        + "onclick='%s'>"
                        + oMessage.getString("Anuluj_zmiany")
                        + "</a>", onclick2);
            }

            return sLink;

        }

    }

    public String getDocumentInfoLink() throws Exception {
        Object currentRow = this.getCurrentRowObject();
        // The column serves two row types: an ExtendedDocumentData row is used directly, and any
        // other row is cast to ActivityVariable and its attached document is used instead.
        ExtendedDocumentData lObject = currentRow instanceof ExtendedDocumentData
                ? (ExtendedDocumentData) currentRow
                : ((ActivityVariable) currentRow).getExtendedDocumentData();

        // The popup URL carries the file id in Base64, like the viewer links, but the class id as
        // a plain number.
        String url = "ShowDocumentInformation.do?fileId=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&"
                + "docClassId=" + lObject.getLDocClassId();
        // showPopup receives the click's pageX and pageY from the event object, and return false
        // keeps the # href from navigating.
        String script = "showPopup('" + url + "', '" + oMessage.getString("Informacje_o_dokumencie") + "', event.pageX, event.pageY); return false;";
        String sRet = "<a href=\"#\"" + " onclick=\"" + script + "\">"
                + "<img src=\"pages/images/inf.gif\" /></a>";
        return sRet;
    }

    public String gethiddenProcessDocumentLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        String sReturn;
        // Unlike gethiddenDocumentLink, this fragment writes the file id as getFileId returns it,
        // without Base64 encoding.
        sReturn = "fileName=" + lObject.getFileId();
        return sReturn;
    }

    /**
     * Link
     */
    public String getDocumentLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        String sLink;
        // Same alternation as the other viewer links: the current bLeft value goes into the call
        // and is flipped after, so it carries over from whichever viewer getter ran before.
        sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz_obraz") + "</A>";
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        return sLink;
    }

    public String getProcessViewLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        String sReturn;
        // Three plain anchors for history, abort and delete. Only delete asks first, and its
        // onclick returns the confirm result, so cancelling stops the browser from following the
        // href.
        sReturn = "<a href=\"ShowProcessHistory.do?ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Historia") + "</a> | <a href=\"AbortProcess.do?ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Anuluj") + "</a> | <a onclick=\"javascript:return confirm('" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?')\" href=\"DeleteProcess.do?ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) this.getCurrentRowObject();
        String sReturn;
        // Rows the user may execute link to the activity form; all others link to the history
        // details, whose parameters are named histActivityId and ProcessId instead of activityId
        // and processKey.
        if (lObject.isBCanUserExecute()) {
            sReturn = "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
        } else {
            sReturn = "<a href=\"ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Szczegoly") + "</a>";
        }
        return sReturn;
    }

    public String getTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        String sReturn;
        // Same choice as getTaskLink, made for SearchProcessVariable rows.
        if (lObject.isBCanUserExecute()) {
            sReturn = "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
        } else {
            sReturn = "<a href=\"ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Szczegoly") + "</a>";
        }
        return sReturn;
    }

    public String getHiddenTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) this.getCurrentRowObject();
        String sReturn;
        if (lObject.isBCanUserExecute()) {
            // Returns the bare target URL of getTaskVariableLink with plain & separators and no
            // markup.
            sReturn = "ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey();
        } else {
            sReturn = "ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey();
        }
        return sReturn;
    }

    public String getHiddenTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) this.getCurrentRowObject();
        String sReturn;
        // Query fragment for the history details, joined with &amp; like gethiddenLink.
        sReturn = "histActivityId=" + lObject.getActivityKey() + "&amp;ProcessId=" + lObject.getProcessKey();
        return sReturn;
    }

    public String getPackageLink() throws Exception {
        PackageInfo lObject = (PackageInfo) this.getCurrentRowObject();
        String sReturn;
        // The surrounding quotes are part of url, so it can be spliced straight into the href
        // option; divId is reused so the refresh and delete requests both target tabContent1.
        String url = "\"UpdatePackage.do?pkgId=" + lObject.getId() + "\"";
        String idValue = "tabContent1";
        String divId = "id: \"" + idValue + "\"";
        sReturn = "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + url + ",\t"
                + divId
                + " }); return false;'>"
                + oMessage.getString("Odswiez")
                + "</a>";
        // The header refresh sends the same package id with actionType=packageHeader and also
        // targets tabContent1.
        sReturn += " | <a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"UpdatePackage.do?pkgId=" + lObject.getId() + "&actionType=packageHeader\", "
                + " id: \"tabContent1\""
                + " }); return false;'>"
                + oMessage.getString("Odswiez_naglowek")
                + "</a>";

        // Deletion is the only package action behind a confirm dialog; cancelling makes the
        // ternary yield false and no request is created.
        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeletePackage.do?pkgId=" + lObject.getId() + "\",\t"
                + divId + " })):(false)'>" + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getGroupUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        // In these UserInfo rows the special value carries the group name. Both names are
        // URL-encoded as UTF-8, so John Smith becomes John+Smith, and confirmDeleteGroupFromUser
        // receives them in that encoded form; a null name makes URLEncoder throw
        // NullPointerException.
        String userName = java.net.URLEncoder.encode(lObject.getM_sUserName(), "UTF-8");
        String groupName = java.net.URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
        sReturn = "<a href=\"javascript://nop/\" onclick='javascript:"
                + "return confirmDeleteGroupFromUser(\"" + userName + "\", \"" + groupName + "\", \"DeleteUserFromGroup.do\", \"groupusers\")"
                + "' >"
                + oMessage.getString("Usun_z_grupy") + "</a>";
        return sReturn;
    }

    /**
     * Link
     */
    public String getUserGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        String sReturn;
        // Mirror of getGroupUserLink for GroupInfo rows: here the special value carries the user
        // name, and the request goes to DeleteGroupFromUser.do with target usergroups.
        String userName = java.net.URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
        String groupName = java.net.URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:"
                + "return confirmDeleteGroupFromUser(\"" + userName + "\", \"" + groupName + "\", \"DeleteGroupFromUser.do\", \"usergroups\")"
                + "' >"
                + oMessage.getString("Usun_grupe") + "</a>";
        return sReturn;
    }

    public String getGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        String sReturn;
        // The group name is used in two forms: URL-encoded for the EditGroup.do query string, and
        // escaped for JavaScript and HTML for confirmDeleteGroup, whose argument is a string
        // literal inside a single-quoted attribute rather than part of a URL.
        String groupName = lObject.getM_sGroupName();
        String encodedGroupName = java.net.URLEncoder.encode(groupName, "UTF-8");

        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditGroup.do?groupId=" + encodedGroupName + "\", "
                + "postFunction: CloseFreezeScreen(), "
                + "id: \"groups\" "
                + "}); return false;'>"
                + oMessage.getString("Zmien")
                + "</a>";

        // The delete link leaves confirmation and the request itself to the page function
        // confirmDeleteGroup, passing the escaped raw name and the target groups.
        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:"
                + "return confirmDeleteGroup(\"" + escapeJsInHtmlAttribute(groupName) + "\", \"groups\")"
                + "'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        // Active users get edit and deactivate links; inactive users get activate, a second
        // deactivation-panel link and delete.
        if (lObject.getActive()) {
            // The user name is escaped for the attribute and the JavaScript string, and
            // encodeURIComponent then runs in the browser on the decoded name, so URL encoding
            // happens client-side. The postFunction is an inline function that closes the freeze
            // screen and then calls disableOrEnablePasswordsDependOnDomains.
            sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='"
                    + "FreezeScreen(); "
                    + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"EditUser.do?userId=\"+encodeURIComponent(\"" + escapeJsInHtmlAttribute(lObject.getM_sUserName()) + "\"), "
                    + "postFunction: function(){ CloseFreezeScreen(); disableOrEnablePasswordsDependOnDomains(); }, "
                    + "id: \"tabContent\" "
                    + "}); return false;'>"
                    + oMessage.getString("Zmien")
                    + "</a>";

            // initDeactivatePanel is called with false for active users; the inactive branch below
            // calls it with true under the Edytuj label.
            sReturn += " | <a href=\"javascript://nop/\" "
                    + "onclick='"
                    + "FreezeScreen(); "
                    + "initDeactivatePanel(encodeURIComponent(\"" + escapeJsInHtmlAttribute(lObject.getM_sUserName()) + "\"), false)"
                    + "' >"
                    + oMessage.getString("Dezaktywuj")
                    + "</a>";

        } else {
            // initActivationPanel receives the URI-encoded name built in the browser, the same way
            // as the edit link above.
            sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='"
                    + "FreezeScreen(); "
                    + "initActivationPanel(encodeURIComponent(\"" + escapeJsInHtmlAttribute(lObject.getM_sUserName()) + "\"))'>"
                    + oMessage.getString("Aktywuj")
                    + "</a>";

            // The only difference from the deactivate link of active users is the second argument,
            // true instead of false.
            sReturn += " | <a href=\"javascript://nop/\" "
                    + "onclick='"
                    + "FreezeScreen(); "
                    + "initDeactivatePanel(encodeURIComponent(\"" + escapeJsInHtmlAttribute(lObject.getM_sUserName()) + "\"), true)"
                    + "' >"
                    + oMessage.getString("Edytuj")
                    + "</a>";

            // Only inactive users can be deleted from this table; the request targets the users
            // element, while the edit request of active users targets tabContent.
            sReturn += " | <a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + oMessage.getString("potwierdzenie_usuniecia_uzytkownika") + "\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"DeleteUser.do?userId=\"+encodeURIComponent(\"" + escapeJsInHtmlAttribute(lObject.getM_sUserName()) + "\"), "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: CloseFreezeScreen(), "
                    + "id: \"users\" "
                    + "})):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        }
        return sReturn;
    }

    public String getMapLink() throws Exception {
        MapInfo lObject = (MapInfo) this.getCurrentRowObject();
        log.debug("Ok1");
        String sUserName = lObject.getM_sUserName();
        // Spaces are replaced with %20 by hand, so John Smith becomes John%20Smith; the result is
        // then escaped because it sits in a double-quoted string inside a single-quoted attribute.
        // The package, process-definition and participant ids are written as returned.
        sUserName = sUserName.replaceAll("[ ]", "%20");
        log.debug("sUserName:" + sUserName);
        String sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteMap.do?pkgId=" + lObject.getM_sPkgId() + "&"
                + "procDefId=" + lObject.getM_sProcDefId() + "&"
                + "partId=" + lObject.getM_sParticipantId() + "&"
                + "userId=" + escapeJsInHtmlAttribute(sUserName) + "\","
                + "\tid: \"tabContent1\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    /**
     * Link
     */
    public String getProcessInfoLink() throws Exception {
        SearchProcessVariable searchProcessVar = (SearchProcessVariable) this.getCurrentRowObject();
        searchProcessVar.getProcessName();
        // Builds a tooltip table from five process fields. Each value goes through escapeTipText,
        // so markup in a process name shows as text and a quote cannot end the JavaScript string;
        // a null field shows as the text null because escapeTipText uses String.valueOf.
        String sToolTipText = "<table><TR><TD>" + oMessage.getString("Nazwa_procesu") + ":</TD><TD>" + escapeTipText(searchProcessVar.getProcessName()) + "</TD></TR>"
                + "<TR><TD>" + oMessage.getString("Opis_procesu") + ":</TD>"
                + "<TD>" + escapeTipText(searchProcessVar.getProcessDescription()) + "</TD></TR>"
                + "<TR><TD>" + oMessage.getString("Inicjator") + ":</TD>"
                + "<TD>" + escapeTipText(searchProcessVar.getProcessInitiator()) + "</TD></TR>"
                + "<TR><TD>" + oMessage.getString("Data_rozpoczecia") + ":</TD>"
                + "<TD>" + escapeTipText(searchProcessVar.getProcessStartTime()) + "</TD></TR>"
                + "<TR><TD>" + oMessage.getString("Data_zakonczenia") + ":</TD>"
                + "<TD>" + escapeTipText(searchProcessVar.getProcessFinishTime()) + "</TD></TR></TABLE>";
        // The tooltip HTML becomes a single-quoted JavaScript argument inside the double-quoted
        // onmouseover attribute, followed by option-name and value pairs for Tip: CLOSEBTN,
        // CLOSEBTNCOLORS, STICKY and TITLE.
        String sRet = "<a href=\"#\" onmouseover=\"Tip('"
                + sToolTipText
                + "',CLOSEBTN, true,CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'],"
                + " STICKY, true,"
                + "TITLE, '" + oMessage.getString("Informacje_o_procesie") + "'"
                + ")\">"
                + "<img src=\"pages/images/inf.gif\" /></a>";
        return sRet;

    }

    public String getRightsActionLink() throws Exception {
        MainRightsTable lObject = (MainRightsTable) this.getCurrentRowObject();
        String sReturn;
        // Plain navigation link; module, submodule and element id are written into the query
        // string as returned.
        sReturn = "<a href=\"ShowDetailRights.do?moduleName=" + lObject.getM_sModuleName() + "&subModuleName=" + lObject.getM_sSubModuleName() + "&elementId=" + lObject.getM_sElementId() + "\">" + oMessage.getString("Pokaz_uprawnienia") + "</a>";
        return sReturn;
    }

    public String getEditActivityLink() throws Exception {
        ActivityVariable lObject = (ActivityVariable) this.getCurrentRowObject();
        String sReturn;
        // The activityId parameter is filled from getM_sVariableName and procTypeId from
        // getSProcessId; the edit form is requested into tabContent1.
        sReturn = "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditActivity.do?activityId=" + lObject.getM_sVariableName() + "&procTypeId=" + lObject.getSProcessId() + "\","
                + "\tid: \"tabContent1\" "
                + "}); return false;'>" + oMessage.getString("Edytuj") + "</a>";
        return sReturn;
    }

    public String getDetailRightsActionLink() throws Exception {
        // Always returns the empty string, so a column bound to this property renders empty.
        return "";
    }

    public String getDelegationLink() throws Exception {

        SubstitutionDto delegation = (SubstitutionDto) this.getCurrentRowObject();
        // Only deletable delegations get a link; others render an empty cell. The labels come from
        // the static MessageHelper rather than the request-bound oMessage set in init.
        if (delegation.isDeletable()) {
            String sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"DeleteDelegation.do?delegationId=" + delegation.getId() + "\","
                    + "  id: \"userDelegation\" "
                    + "})):(false)'>"
                    + MessageHelper.getMessage("Usun") + "</a>";
            return sReturn;
        }

        return "";
    }

    public String getDeviceLink() throws Exception {
        Device lObject = (Device) this.getCurrentRowObject();
        String sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDevice.do?deviceId=" + lObject.getId() + "\","
                + "\tid: \"devices\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getDirectoryLink() throws Exception {
        Directory lObject = (Directory) this.getCurrentRowObject();
        // Same delete-only pattern as getDeviceLink, targeting the directories element.
        String sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDirectory.do?directoryId=" + lObject.getId() + "\","
                + "\tid: \"directories\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getDocClassLink() throws Exception {
        DocumentClass lObject = (DocumentClass) this.getCurrentRowObject();
        String sReturn;
        // Three actions per document class: delete behind confirm with the freeze screen around
        // the request, edit requested into tabContent1, and a ^ link for moving up.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDocClass.do?docClassId=" + lObject.getId() + "\", "
                + "preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen(), "
                + "id: \"docclasses\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        // Edit opens the freeze screen itself before creating the request, instead of passing it
        // as preFunction.
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditDocClass.do?docClassId=" + lObject.getId() + "\","
                + "\tpostFunction: CloseFreezeScreen(), "
                + "id: \"tabContent1\" "
                + "}); return false;'>" + oMessage.getString("Edytuj")
                + "</a>";
        // Move-up targets docclasses, the same element as delete, so both update the class list.
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"MoveUpDocClass.do?docClassId=" + lObject.getId() + "\","
                + "\tpostFunction: CloseFreezeScreen(), "
                + "id: \"docclasses\" "
                + "}); return false;'>^</a>";
        return sReturn;
    }

    public String getIndexLink() throws Exception {
        IndexTable lObject = (IndexTable) this.getCurrentRowObject();
        String sReturn;
        // Delete and move-up target indecies-table while edit targets indecies; every request
        // carries both the index id and its document class id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteIndex.do?indexId=" + lObject.getId() + "&"
                + "docclassId=" + lObject.getDocclassId() + "\", "
                + "preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen(),"
                + "id: \"indecies-table\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        // Edit freezes the screen on click and passes CloseFreezeScreen as postFunction, like the
        // document class edit.
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen();"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditIndex.do?indexId=" + lObject.getId() + "&"
                + "docclassId=" + lObject.getDocclassId() + "\","
                + "\tpostFunction: CloseFreezeScreen(),"
                + "id: \"indecies\" "
                + "}); return false;'>" + oMessage.getString("Edytuj")
                + "</a>";
        sReturn += " |  <a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"MoveUpIndex.do?indexId=" + lObject.getId() + "&"
                + "docclassId=" + lObject.getDocclassId() + "\","
                + " postFunction: CloseFreezeScreen(), "
                + "id: \"indecies-table\" "
                + "}); return false;'>^</a>";
        return sReturn;
    }

    public String getActionLink() throws Exception {
        ActionTable lObject = (ActionTable) this.getCurrentRowObject();
        String sReturn;
        // Delete targets actions while edit loads into actionSection; neither uses the freeze
        // screen.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteAction.do?actionId=" + lObject.getId() + "&"
                + "docclassId=" + lObject.getDocclassId() + "\","
                + "\tid: \"actions\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        // Edit uses the Zmien label rather than Edytuj, and carries both the action id and the
        // class id.
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditAction.do?actionId=" + lObject.getId() + "&"
                + "docclassId=" + lObject.getDocclassId() + "\","
                + "\tid: \"actionSection\" "
                + "}); return false;'>" + oMessage.getString("Zmien")
                + "</a>";
        return sReturn;
    }

    public String getLinkLink() throws Exception {
        LinkTable lObject = (LinkTable) this.getCurrentRowObject();
        String sReturn;
        // Delete targets links while edit loads into tabContent1; both take only the link id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteLink.do?linkId=" + lObject.getId() + "\","
                + "\tid: \"links\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditLink.do?linkId=" + lObject.getId() + "\","
                + "\tid: \"tabContent1\" "
                + "}); return false;'>" + oMessage.getString("Edytuj")
                + "</a>";
        return sReturn;
    }

    public String getIndexLinksLink() throws Exception {
        LinkIndexTable lObject = (LinkIndexTable) this.getCurrentRowObject();
        String sReturn;
        // Delete and move-up send both the index id and the link id, while edit sends only the
        // index id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteLinkIndex.do?indexId=" + lObject.getId() + "&"
                + "linkId=" + lObject.getLinkId() + "\","
                + "\tid: \"indecies\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        sReturn += " | <a href=\"javascript://nop/\" onclick='"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditLinkIndex.do?indexId=" + lObject.getId() + "\","
                + "\tid: \"indecies\" "
                + "}); return false;'>" + oMessage.getString("Edytuj")
                + "</a>";
        // Move-up closes with CloseFreezeScreen1 rather than CloseFreezeScreen.
        sReturn += " |  <a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"MoveUpLinkIndex.do?indexId=" + lObject.getId() + "&"
                + "linkId=" + lObject.getLinkId() + "\","
                + " postFunction: CloseFreezeScreen1(), "
                + "id: \"indecies\" "
                + "}); return false;'>^</a>";
        return sReturn;
    }

    public String getLinkConnectionLink() throws Exception {
        LinkConnectionTable lObject = (LinkConnectionTable) this.getCurrentRowObject();
        String sReturn;
        // Delete-only cell for link connections; the request carries the connection id and its
        // link id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteLinkConnection.do?connectionId=" + lObject.getId() + "&"
                + "linkId=" + lObject.getLinkId() + "\","
                + "\tid: \"connections\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sReturn;
    }

    public String gethiddenArchiveLinkLink() throws Exception {
        LinkTable lObject = (LinkTable) this.getCurrentRowObject();
        String sReturn;
        // Query fragment holding only the link id.
        sReturn = "linkId=" + lObject.getId();
        return sReturn;
    }

    public String getEditProcessLink() throws Exception {
        ProcesType lObject = (ProcesType) this.getCurrentRowObject();
        String sReturn;
        // procTypeId and processPackageId are built once and appended after EditProcess.do?, with
        // the ids written as returned.
        String params = "procTypeId=" + lObject.getSProcTypeId() + "&"
                + "processPackageId=" + lObject.getSPackageId();
        sReturn = "<a href=\"javascript://nop/\" onclick='"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditProcess.do?" + params + "\","
                + "\tid: \"tabContent1\" "
                + "}); return false;'>" + oMessage.getString("Edytuj")
                + "</a>";
        return sReturn;
    }

    public String getEmailNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) this.getCurrentRowObject();
        String sReturn;
        // procTypeId is filled from getSProcessTypeName, so the request carries the process type
        // name under that parameter.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteEmailNotification.do?emailNotifId=" + lObject.getId() + "&"
                + "procTypeId=" + lObject.getSProcessTypeName() + "\","
                + "\tid: \"processEmailNotifications\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sReturn;
    }

    public String getEmailTaskNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) this.getCurrentRowObject();
        String sReturn;
        // Task-level variant of getEmailNotificationLink: the request differs only by the added
        // activityId, filled from getSTaskName.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteEmailNotification.do?emailNotifId=" + lObject.getId() + "&"
                + "procTypeId=" + lObject.getSProcessTypeName() + "&"
                + "activityId=" + lObject.getSTaskName() + "\","
                + " id: \"processEmailNotifications\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sReturn;
    }

    public String getDocumentTemplateLink() throws Exception {
        DocumentTemplateTable lObject = (DocumentTemplateTable) this.getCurrentRowObject();
        String sReturn;
        // Delete-only cell for document templates; the request carries the template id and its
        // process id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDocumentTemplate.do?docTemplateId=" + lObject.getId() + "&"
                + "processId=" + lObject.getProcessId() + "\","
                + "\tid: \"documenttemplates\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sReturn;
    }

    public String getShowDocumentLink() throws Exception {
        HttpServletRequest request = (HttpServletRequest) getPageContext().getRequest();
        // Two request attributes decide how the detach link behaves: bRewriteIdxFromDocToProcess,
        // a Boolean flag, and rewriteIdxDocIds, a comma-separated list of file ids.
        Boolean refresh = (Boolean) request.getAttribute("bRewriteIdxFromDocToProcess");
        String rewriteIdxDocIds = (String) request.getAttribute("rewriteIdxDocIds");
        List<String> rewriteIdxDocIdsList = new ArrayList<String>();
        // A missing or empty list leaves an empty list, so contains below is false. For "1,5,9"
        // the list is 1, 5 and 9 as strings, so a value written with a space such as " 5" would
        // not match 5.
        if (!Tools.isNullOrEmpty(rewriteIdxDocIds)) {
            rewriteIdxDocIdsList = Arrays.asList(rewriteIdxDocIds.split(","));
        }

        ActivityVariable lObject = (ActivityVariable) this.getCurrentRowObject();
        String sRet;

        // The file id is kept as decimal text for the list lookup and the deletedDocumentId
        // assignment, and Base64-encoded separately for the viewer URL.
        String newestFileId = Long.toString(lObject.getExtendedDocumentData().getLFileId());
        String encodedFileId = Tools.encodeStringBase64(newestFileId);
        // The viewer URL also carries processId, unlike the archive document viewers.
        sRet = "<a href=\"javascript:Viewer('ShowFile.do?fileName=" + encodedFileId + "&"
                + "processId=" + lObject.getSProcessId() + "'," + bLeft + ")\">"
                + oMessage.getString("Pokaz_dokument") + "</a>";
        // The detach link appears only when the row's owner equals its performer exactly, by
        // case-sensitive compareTo; if either is null no detach link is shown.
        if (lObject.m_sOwner != null && lObject.getSPerformer() != null && lObject.m_sOwner.compareTo(lObject.getSPerformer()) == 0) {
            // Before the confirm, the click assigns the global JavaScript variable
            // deletedDocumentId the row's file id.
            sRet += " | <a href=\"javascript://nop/\" onclick='"
                    + "javascript:deletedDocumentId=" + newestFileId + "; ";
            // Used when the flag is true and this file id is in the list. After confirm it sends
            // the detach request, lays a fixed full-window div with z-index 20000 over the page
            // with an Ext.LoadMask, and after 2000 ms goes to ProcesActivity.do under the context
            // path, e.g. /app/ProcesActivity.do?activityId=12&processKey=7. Cancelling skips all
            // of it.
            if (refresh != null && refresh && rewriteIdxDocIdsList.contains(newestFileId)) {
                sRet += "var answer = confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_odlaczyc") + "?\"); "
                        + "if(answer) { "
                        + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"DeleteDocumentFromProcess.do?fileId=" + lObject.getIID() + "&"
                        + "processId=" + lObject.getSProcessId() + "&"
                        + "activityId=" + lObject.getSActivityId() + "\", "
                        + "preFunction:FreezeScreen, "
                        + "postFunction: deleteDocFromProcessPostFunction, "
                        + "id: \"documents\" "
                        + "});"
                        + "var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );"
                        + "maskDiv.setStyle( {\"position\":\"fixed\","
                        + "\"left\": 0,"
                        + "\"top\": 0,"
                        + "\"width\": \"100%\","
                        + "\"height\":\"100%\","
                        + "\"z-index\": 20000} );"
                        + "var mask = new Ext.LoadMask( maskDiv, { msg: \"" + oMessage.getString("Trwa_synchronizacja") + "\"} );"
                        + "mask.show(); "
                        + "window.setTimeout(function(){window.location=\"" + request.getContextPath()
                        + "/ProcesActivity.do?activityId=" + lObject.getSActivityId() + "&processKey=" + lObject.getSProcessId() + "\";}, 2000);"
                        + "}'>";
            } else {
                // Otherwise the link is the usual confirm ternary and the page stays where it is
                // after the request.
                sRet += "return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_odlaczyc") + "?\"))?"
                        + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                        + "\"DeleteDocumentFromProcess.do?fileId=" + lObject.getIID() + "&"
                        + "processId=" + lObject.getSProcessId() + "&"
                        + "activityId=" + lObject.getSActivityId() + "\", "
                        + "preFunction:FreezeScreen, "
                        + "postFunction: deleteDocFromProcessPostFunction, "
                        + "id: \"documents\" "
                        + "})):(false)'>";
            }

            // Both branches leave the anchor tag open, and the label and closing tag are added
            // here.
            sRet += oMessage.getString("Odlacz") + "</a>";
        }
        ExtendedDocumentData document = lObject.getExtendedDocumentData();
        // Check-out state is read from the row's document; with no FileVersions the state is null
        // and only the check-out link can appear.
        FileVersions fileVersions = document.getFileVersions();

        String state = fileVersions == null ? null : fileVersions.getState();
        String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();

        boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());

        // Unlike the archive document links, check-out here depends only on the file state, not on
        // any rights value.
        if (!STATE_EDIT) {
            String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(document.getLFileId())) + "&applet=true\");";
            // CheckOutFile.do receives forward=showDocuments plus the process and activity ids in
            // addition to the file id; the applet window follows in the same click.
            String path = "CheckOutFile.do?forward=showDocuments&"
                    + "processId=" + document.getSProcessId() + "&"
                    + "activityId=" + document.getSActivityId() + "&"
                    + "fileId=" + document.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path + "\", "
                    + " id: \"documents\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() });" + newWindow;

            sRet += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Pobierz_do_zmiany")
                    + "</a>", onclick);
        }
        // Check-in and undo require edit state and a checkout user equal to getCurrentUser
        // ignoring case.
        if (STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(document.getCurrentUser()) == 0) {
            // Check-in adds forward=task and targets tabContentClose instead of documents.
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"CheckInFile.do?documentId=" + document.getLDocumentId() + "&"
                    + "classId=" + document.getLDocClassId() + "&"
                    + "forward=task\", "
                    + " id: \"tabContentClose\", "
                    + "preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() });";

            // Undo adds forward=showDocuments with the process and activity ids and targets
            // documents.
            String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"CheckOutFileUndo.do?forward=showDocuments&"
                    + "processId=" + document.getSProcessId() + "&"
                    + "activityId=" + document.getSActivityId() + "&"
                    + "fileId=" + document.getLFileId() + "\", "
                    + " id: \"documents\", preFunction:FreezeScreen(), "
                    + "postFunction: FreezeScreenAndClose() })";

            sRet += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Wyslij_zmiany")
                    + "</a>", onclick);
            sRet += String.format(" | <a href=\"javascript://nop/\" "
                    + "onclick='%s'>"
                    + oMessage.getString("Anuluj_zmiany")
                    + "</a>", onclick2);
        }

        // bLeft is flipped at the end here rather than right after the viewer anchor; nothing in
        // between reads it, so the alternation is the same.
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        return sRet;
    }

    public String getDocumentForTaskLink() throws Exception {
        HttpServletRequest request = (HttpServletRequest) getPageContext().getRequest();

        DocumentData lObject = (DocumentData) this.getCurrentRowObject();
        String sLink;
        Boolean refresh = true;

        // The viewer link and the start of the attach link are built together; the onclick opened
        // here is completed by the code below, which closes the attribute and the anchor.
        sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + "); return false;\"> "
                + oMessage.getString("Pokaz_obraz") + "</a>"
                + " | <a href=\"javascript://nop/\" "
                + "onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"AddDocumentToProcess.do?fileId=" + lObject.getLFileId() + "&"
                + "docclassId=" + lObject.getLDocClassId() + "&"
                + "processId=" + lObject.getSProcessId() + "&"
                + "activityId=" + lObject.getSActivityId() + "\","
                + "   id: \"documents\" "
                + "}); ";
        if (refresh != null && refresh) {
            sLink += "var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );"
                    + "maskDiv.setStyle( {\"position\":\"fixed\","
                    + "\"left\": 0,"
                    + "\"top\": 0,"
                    + "\"width\": \"100%\","
                    + "\"height\":\"100%\","
                    + "\"z-index\": 20000} );"
                    + "var mask = new Ext.LoadMask( maskDiv, { msg: \"" + oMessage.getString("Trwa_synchronizacja") + "\"} );"
                    + "mask.show(); "
                    + "window.setTimeout(function(){"
                    + "var url = [ document.location.protocol, \"//\", document.location.host, document.location.pathname ].join( \"\" );"
                    + "var lastSymbol = url.lastIndexOf( \"/\" );"
                    + "if ( lastSymbol != 0 && lastSymbol != -1 ) {"
                    + "url = url.substring( 0, lastSymbol );"
                    + "}"
                    + "document.location.href=url+\"/ProcesActivity.do?activityId=" + lObject.getSActivityId() + "&processKey=" + lObject.getSProcessId() + "\";}, 2000);'>"
                    + oMessage.getString("Dolacz") + "</a>";
        } else {
            sLink += "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SearchDocClasses.do?"
                    + "docclassId=" + lObject.getLDocClassId() + "&"
                    + "processId=" + lObject.getSProcessId() + "&"
                    + "activityId=" + lObject.getSActivityId() + "&"
                    + "source=task\" , "
                    + "id: \"searchedDocuments\" "
                    + "});   return false;'>"
                    + oMessage.getString("Dolacz") + "</a>";
        }

        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        return sLink;
    }

    /**
     * Link
     */
    public String getDocClassProtectionLink() throws Exception {
        DocClassProtection lObject = (DocClassProtection) this.getCurrentRowObject();
        String sReturn;
        String groupUserName = lObject.getUserName();
        // The name is URL-encoded here because generateAjaxActionLink copies parameter values into
        // the href without encoding them itself.
        groupUserName = java.net.URLEncoder.encode(groupUserName, "UTF-8");

        // Four archive rights are checked for the protected user or group, passing the group flag
        // and its negation as the last two arguments.
        int nReadRight = Authorization.CheckRight("System.Archive.DocClasses.read", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight("System.Archive.DocClasses.modify", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight("System.Archive.DocClasses.delete", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nReleaseRight = Authorization.CheckRight("System.Archive.DocClasses.release", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));

        new DBManagement();

        // Conditional protections are fetched for the same user or group and document class; only
        // whether the list is empty matters below. Long.valueOf throws NumberFormatException if
        // the row's class id is not a number.
        List<DocumentProtection> conditionRights = CoreServiceFactory.getDocumentProtectionService().
                getDocumentProtectionForUser(lObject.getUserName(), Boolean.valueOf(lObject.getIsGroupVar()), Long.valueOf(lObject.getDocclassId()));

        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("userId", groupUserName);
        parametersMap.put("isGroup", lObject.getIsGroupVar());
        parametersMap.put("docclassId", lObject.getDocclassId());

        // When every right check returns non-zero the cell gets delete and edit links; otherwise,
        // if conditional protections exist, only an edit link; otherwise plain text.
        if (nReadRight != 0 && nModifyRight != 0 && nDeleteRight != 0 && nDeleteRight != 0 && nReleaseRight != 0) {
            sReturn = generateAjaxActionLink(DeleteDocClassProtectionAction.class, parametersMap, "protections-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"))
                    + " | "
                    + generateAjaxActionLink(EditDocClassProtectionAction.class, parametersMap, "protections", oMessage.getString("Zmien"), null);
        } else if (false == conditionRights.isEmpty()) {
            // The flag is added to the same map after the rights test has failed, so the edit
            // request differs from the full-rights one only by conditionalEditOnly=true.
            parametersMap.put("conditionalEditOnly", Boolean.TRUE.toString());
            sReturn = generateAjaxActionLink(EditDocClassProtectionAction.class, parametersMap, "protections", oMessage.getString("Zmien"), null);
        } else {
            // Plain text joining the localized Administracja and Uprawnienia texts with -> and no
            // link.
            sReturn = oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
        }
        return sReturn;
    }

    /**
     * Link
     */
    public String getLinkProtectionLink() throws Exception {
        LinkProtection lObject = (LinkProtection) this.getCurrentRowObject();
        String sReturn;
        String groupUserName = lObject.getUserName();
        // Link protections encode the name with Tools.encodeJavaUTF8String instead of URLEncoder
        // and build the anchor by hand rather than through generateAjaxActionLink.
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);


        int nReadRight = Authorization.CheckRight("System.Archive.Links.read", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight("System.Archive.Links.modify", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight("System.Archive.Links.delete", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));


        // Three right checks decide between a delete link and the Administracja->Uprawnienia text;
        // there is no conditional-protection branch here.
        if (nReadRight != 0 && nModifyRight != 0 && nDeleteRight != 0 && nDeleteRight != 0) {
            sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"DeleteLinkProtection.do?userId=" + groupUserName + "&"
                    + "isGroup=" + lObject.getIsGroupVar() + "&"
                    + "linkId=" + lObject.getLinkId() + "\", "
                    + "id: \"protections\" "
                    + "})):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        } else {
            sReturn = oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
        }

        return sReturn;
    }

    /**
     * Link
     */
    public String getProcessProtectionLink() throws Exception {
        ProcessProtection lObject = (ProcessProtection) this.getCurrentRowObject();
        String sReturn;
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);


        // Only non-global process protections can be removed here; global ones show the same text
        // as the other protection links.
        if (lObject.isGlobal() == false) {
            sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                    + "\"DeleteProcessProtection.do?userId=" + groupUserName + "&"
                    + "isGroup=" + lObject.getIsGroupVar() + "&"
                    + "procTypeId=" + lObject.getProcTypeId() + "\","
                    + "\tid: \"protections\" "
                    + "})):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        } else {
            sReturn = oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
        }


        return sReturn;
    }

    /**
     * Link
     */
    public String getSystemProtectionLink() throws Exception {
        SystemProtection lObject = (SystemProtection) this.getCurrentRowObject();
        String sReturn;
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);

        // System protections are always removable from this table, with no right check; moduleId
        // is filled from getModuleName.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteSystemProtection.do?userId=" + groupUserName + "&"
                + "isGroup=" + lObject.getIsGroupVar() + "&"
                + "moduleId=" + lObject.getModuleName() + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + "id: \"protections\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";

        return sReturn;
    }

    /**
     * Link
     */
    public String getFlatSystemProtectionLink() throws Exception {
        SystemProtectionFlat lObject = (SystemProtectionFlat) this.getCurrentRowObject();
        String sReturn;
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);

        // Deletion of flat rights is left to the page function onFlatRightDeleteBtnClick. The
        // group flag is written as a bare JavaScript token, so getIsGroupVar must yield text such
        // as true or false for the script to parse.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='onFlatRightDeleteBtnClick(\"" + groupUserName + "\"," + lObject.getIsGroupVar() + ")'>"
                + oMessage.getString("Usun") + "</a>";

        return sReturn;
    }

    public String getShortUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        String sUserName = lObject.getM_sUserName();
        // Spaces become %20 before escaping, so SetUser receives John%20Smith for John Smith; its
        // first two arguments are the constants userName and user.
        sUserName = sUserName.replaceAll("[ ]", "%20");
        sReturn = "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"user\",\"" + escapeJsInHtmlAttribute(sUserName) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getShortTaskUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        String sDest = lObject.getM_sSpecialValue();
        String sUserName = lObject.getM_sUserName();
        // Here the destination comes from the row's special value instead of a constant, and the
        // user name is passed without the %20 replacement done in getShortUserLink.
        sReturn = "<a href=\"javascript://nop/\" onclick='SetUser(\"" + escapeJsInHtmlAttribute(sDest) + "\",\"user\",\"" + escapeJsInHtmlAttribute(sUserName) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getShortTaskGroupUserLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        String groupName = lObject.getM_sSpecialValue();
        // The group name from the special value and the user name both pass through
        // Tools.encodeJavaUTF8String before entering the AddUserToGroup.do query.
        groupName = Tools.encodeJavaUTF8String(groupName);
        String sUserName = lObject.getM_sUserName();
        sUserName = Tools.encodeJavaUTF8String(sUserName);


        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"AddUserToGroup.do?groupId=" + groupName + "&"
                + "userId=" + sUserName + "\", "
                + "id: \"groupusers\" "
                + "}); return false;'>"
                + oMessage.getString("Dolacz")
                + "</a>";
        return sReturn;
    }

    public String getShortGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        String sReturn;
        String sUserName = lObject.getM_sGroupName();
        // Group counterpart of getShortUserLink: the second SetUser argument is group and the name
        // gets no %20 replacement.
        sReturn = "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"group\",\"" + escapeJsInHtmlAttribute(sUserName) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getShortGroupsLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        String sReturn;
        String sGroupName = lObject.getM_sGroupName();
        String sUserType = (String) getPageContext().getRequest().getAttribute("userType");

        // The request attribute userType picks which field SetUser fills: only the exact value
        // ldapUserGroupName selects ldapUserGroupName, while a missing attribute or any other
        // value selects userGroupName.
        if (sUserType != null && sUserType.compareTo("ldapUserGroupName") == 0) {
            sReturn = "<a href=\"javascript://nop/\" onclick='SetUser(\"ldapUserGroupName\",\"\",\"" + escapeJsInHtmlAttribute(sGroupName) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        } else {
            sReturn = "<a href=\"javascript://nop/\" onclick='SetUser(\"userGroupName\",\"\",\"" + escapeJsInHtmlAttribute(sGroupName) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        }

        return sReturn;
    }

    /**
     * Link
     */
    public String getShortGroupUsersLink() throws Exception {
        UserInfo lObject = (UserInfo) this.getCurrentRowObject();
        String sReturn;
        String groupName = lObject.getM_sSpecialValue();
        groupName = Tools.encodeJavaUTF8String(groupName);
        String sUserName = lObject.getM_sUserName();

        sUserName = Tools.encodeJavaUTF8String(sUserName);

        // Same AddUserToGroup.do request and target as getShortTaskGroupUserLink; only the
        // whitespace in the options differs.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"AddUserToGroup.do?groupId=" + groupName + "&"
                + "userId=" + sUserName + "\","
                + "\tid: \"groupusers\" "
                + "}); return false;'>"
                + oMessage.getString("Dolacz")
                + "</a>";
        return sReturn;
    }

    /**
     * Link
     */
    public String getShortAddGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
        String sReturn;
        // The group name is URL-encoded first and then passed through Tools.encodeJavaUTF8String,
        // while the user name is only URL-encoded.
        String groupName = URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
        groupName = Tools.encodeJavaUTF8String(groupName);
        String userName = URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");

        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"AddGroupToUser.do?groupId=" + groupName + "&"
                + "userId=" + userName + "\", "
                + " id: \"usergroups\" "
                + "}); return false;'>"
                + oMessage.getString("Dolacz")
                + "</a>";
        return sReturn;
    }

    public String getShowCommentLink() throws Exception {
        CommentsTable lObject = (CommentsTable) this.getCurrentRowObject();

        String sReturn = "";
        // Deletion goes through the page function deleteComment with the comment id.
        if (lObject.isBCanDelete()) {
            sReturn = "<a href=\"javascript://nop/\" "
                    + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(deleteComment(" + lObject.getId() + ")):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        } else {
            // When the row may not be deleted, the cell still shows the label, as plain text with
            // no link.
            sReturn = oMessage.getString("Usun");
        }

        return sReturn;
    }

    public String getShortUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
        String sReturn;
        // Two plain navigation links, one applying the view's variables and one searching with it;
        // both take only the view id.
        sReturn = "<a href=\"UseUserSearchViewVariables.do?"
                + "viewId=" + lObject.getId() + "\">"
                + oMessage.getString("Uzyj") + "</a>";

        sReturn += " | <a href=\"SearchViewFromUserView.do?"
                + "viewId=" + lObject.getId() + "\">"
                + oMessage.getString("Wyszukaj") + "</a>";

        return sReturn;
    }

    public String getShortReportLink() throws Exception {
        ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
        String sReturn;
        // Display requests the report variables into addreports via AJAX.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"UseReportVariables.do?"
                + "reportId=" + lObject.getId() + "\","
                + "\tid: \"addreports\" }); return false;'>"
                + oMessage.getString("Wyswietl") + "</a>";

        // This link navigates to CreateSavedReport.do without a reportType parameter, unlike
        // getReportLink.
        sReturn += " |<a href=\"CreateSavedReport.do?"
                + "reportId=" + lObject.getId() + "\">"
                + oMessage.getString("Utworz_raport") + "</a>";

        return sReturn;
    }

    public String getUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) this.getCurrentRowObject();
        String sReturn;
        String sLink = "";

        // Configuration requests the view's protection settings into userViews and calls
        // InitPageControls 2500 ms after the click, timed from the click and not from the
        // response.
        sLink = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"ProtectionUserViews.do?"
                + "viewId=" + lObject.getId() + "\","
                + "\tpostFunction: FreezeScreenAndClose(), "
                + "id: \"userViews\" "
                + "}); setTimeout(\"InitPageControls()\",2500); return false;'>"
                + oMessage.getString("Konfiguracja") + "</a>";
        sLink += " | ";

        sReturn = sLink;

        sReturn += "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteUserViews.do?"
                + "viewId=" + lObject.getId() + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + "id: \"userViews\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getReportsLink() throws Exception {
        ReportsTable lObject = (ReportsTable) this.getCurrentRowObject();
        // The id is turned into text once and reused by the edit, share and delete links; the view
        // link writes getId directly.
        String reportid = lObject.getId().toString();
        String sReturn;
        String sLink = "";
        sLink += "<a href=\"CreateSavedReport.do?reportId=" + lObject.getId() + "\">" + oMessage.getString("Wyswietl") + "</a>"
                + " | ";
        // Edit and share both target the reports element and use the same 2500 ms InitPageControls
        // timer as getUserViewsLink.
        sLink += "<a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditionReports.do?reportId=" + reportid + "\", "
                + " postFunction: FreezeScreenAndClose(), "
                + "id: \"reports\" "
                + "}); setTimeout(\"InitPageControls()\",2500); return false;'>"
                + oMessage.getString("Edytuj") + "</a>"
                + " | ";

        // Share requests ProtectionReports.do for the report, under the Udostepnij label.
        sLink += "<a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ProtectionReports.do?reportId=" + reportid + "\", "
                + " postFunction: FreezeScreenAndClose(), "
                + "id: \"reports\" "
                + "}); setTimeout(\"InitPageControls()\",2500); return false;'>"
                + oMessage.getString("Udostepnij") + "</a>"
                + " | ";

        sReturn = sLink;

        // Delete also targets reports, so the list is updated where the edit and share forms were
        // shown.
        sReturn += "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteReports.do?reportId=" + reportid + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + "id: \"reports\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getDomainLink() throws Exception {
        DomainTable lObject = (DomainTable) this.getCurrentRowObject();
        String sReturn;
        // Delete targets domains, while edit below loads into the ldap element.
        sReturn = "<a href=\"javascript://nop/\""
                + " onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDomain.do?domainId=" + lObject.getId() + "\", "
                + "preFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + "id: \"domains\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        // Edit freezes the screen on click and passes FreezeScreenAndClose as postFunction.
        sReturn += " | <a href=\"javascript://nop/\" onclick='FreezeScreen();"
                + " new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditDomain.do?domainId=" + lObject.getId() + "\","
                + "\tpostFunction: FreezeScreenAndClose(), "
                + "id: \"ldap\" "
                + "}); return false;'>" + oMessage.getString("Edytuj") + "</a>";
        return sReturn;
    }

    public String getUserCalendarShareLink() throws Exception {
        CalendarShareTable lObject = (CalendarShareTable) this.getCurrentRowObject();
        String sReturn;

        // Delete-only cell for calendar shares, keyed by the share id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteUserCalendarShare.do?"
                + "userCalendarShareId=" + lObject.getId() + "\", "
                + "preFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + " id: \"userCalendarShare\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getUserViewsShareLink() throws Exception {
        UserSearchViewProtectionTable lObject = (UserSearchViewProtectionTable) this.getCurrentRowObject();
        String sReturn;

        // The request carries both the parent view id and the share row id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteUserViewsShare.do?viewId=" + lObject.getViewId() + "&"
                + "userViewsShareId=" + lObject.getId() + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + " id: \"userViewsShare\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getReportsShareLink() throws Exception {
        ReportsProtectionTable lObject = (ReportsProtectionTable) this.getCurrentRowObject();
        String sReturn;

        // The request carries both the parent report id and the share row id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteReportsShare.do?reportId=" + lObject.getReportId() + "&"
                + "reportShareId=" + lObject.getId() + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: FreezeScreenAndClose(), "
                + " id: \"reportsShare\" "
                + "})):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getApplicationLink() throws Exception {
        ApplicationInfo lObject = (ApplicationInfo) this.getCurrentRowObject();
        String sReturn;

        // pakageId is the parameter name as sent; the request carries the application id and its
        // package id.
        sReturn = "<a href=\"javascript://nop/\""
                + " onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteApplicationMap.do?appId=" + lObject.getApplicationId() + "&"
                + "pakageId=" + lObject.getPakageId() + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction:CloseFreezeScreen1(), "
                + "id: \"applications\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";
        return sReturn;

    }

    public String getShortOrgUnitLink() throws Exception {
        OrganizationalUnit lObject = (OrganizationalUnit) this.getCurrentRowObject();
        String sReturn;
        // The id is written as a number, while the two display forms below go through
        // orgUnitQuoteEscape.
        String orgUnitId = String.valueOf(lObject.getId());
        // SetOrgUnitIdName receives symbol plus name, e.g. HR - Payroll, and the name alone.
        String orgUnitName = orgUnitQuoteEscape(lObject.getSymbol() + " - " + lObject.getName());
        String orgUnitNameNoSymbol = orgUnitQuoteEscape(lObject.getName());

        sReturn = "<a href=\"javascript://nop/\" onclick='SetOrgUnitIdName(\"" + orgUnitId + "\", \"" + orgUnitName + "\", \"" + orgUnitNameNoSymbol + "\"); " + "return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    /**
     * Escapes text for a double-quoted JavaScript string inside a single-quoted HTML attribute:
     * the entity for ' keeps the attribute open, the backslash before " keeps the string open. For
     * A"B's the steps give A"B&#39;s, then A\"B&#39;s; backslashes and other HTML characters are
     * left as they are.
     */
    private String orgUnitQuoteEscape(String input) {
        input = escapeHtmlSingleQuote(input);
        return escapeJsDoubleQuote(input);
    }

    /**
     * The entity is decoded by the browser before the script runs, so the JavaScript still sees a
     * plain apostrophe.
     */
    private String escapeHtmlSingleQuote(String input) {
        return input.replace("'", "&#39;");
    }

    /**
     * Each double quote gets a backslash so it stays inside the double-quoted JavaScript string.
     */
    private String escapeJsDoubleQuote(String input) {
        return input.replace("\"", "\\\"");
    }

    /**
     * Escapes text for a JavaScript string literal inside an HTML attribute. The JavaScript
     * escaping must come first so the backslashes it adds survive the HTML step; the browser then
     * decodes the HTML layer before running the script.
     */
    public static String escapeJsInHtmlAttribute(String input) {
        // A null input stays null, and string concatenation at the call sites then writes the text
        // null into the script.
        if (input == null) {
            return null;
        }
        // escapeHtml4 leaves the apostrophe alone, so it is replaced by hand for the single-quoted
        // attributes. O'Brien becomes O\'Brien, then O\&#39;Brien; the browser decodes that back
        // to O\'Brien, which the script reads as O'Brien.
        return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(input)).replace("'", "&#39;");
    }

    /**
     * Tooltip text is HTML-escaped twice: the first layer is removed when the browser decodes the
     * attribute, and the second still stands when Tip renders the text as HTML.
     */
    private static String escapeTipText(Object value) {
        // For a<b the steps give a&lt;b, unchanged by the JavaScript escaping, then a&amp;lt;b;
        // the attribute decodes to a&lt;b, which the tip shows as a<b.
        return escapeJsInHtmlAttribute(StringEscapeUtils.escapeHtml4(String.valueOf(value)));
    }

    public String getShortPositionLink() throws Exception {
        Position lObject = (Position) this.getCurrentRowObject();
        String sReturn;
        String realPositionName = lObject.getName();
        // Any exact, lowercase <br> in the stored name is removed; a null name stays null.
        if (realPositionName != null) {
            realPositionName = realPositionName.replaceAll("<br>", "");
        }
        String positionId = String.valueOf(lObject.getId());
        // A null name gives the text symbol - null here, and a null nameNoSymbol, which
        // escapeJsInHtmlAttribute returns as null.
        String positionName = lObject.getSymbol() + " - " + realPositionName;
        String positionNameNoSymbol = realPositionName;

        // Sends three values to SetPositionIdName, while getShortPositionAvailableLink sends only
        // id and symbol-plus-name.
        sReturn = "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\"" + positionId + "\", \"" + escapeJsInHtmlAttribute(positionName) + "\", \"" + escapeJsInHtmlAttribute(positionNameNoSymbol) + "\"); "
                + "return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getShortPositionTabLink() throws Exception {
        Position lObject = (Position) this.getCurrentRowObject();
        String sReturn;
        String positionId = String.valueOf(lObject.getId());

        // Only the id is sent; shadeClickedEl receives the anchor element itself through this.
        sReturn = "<a href=\"javascript://nop/\" onclick='SetPositionIdNameTab(\"" + positionId + "\"); "
                + "shadeClickedEl(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getShortPositionAvailableLink() throws Exception {
        Position lObject = (Position) this.getCurrentRowObject();
        String sReturn;
        String positionId = String.valueOf(lObject.getId());
        String positionName = lObject.getSymbol() + " - " + lObject.getName();

        // Two-argument SetPositionIdName call; the name keeps any <br> because no stripping is
        // done here.
        sReturn = "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\"" + positionId + "\", \"" + escapeJsInHtmlAttribute(positionName) + "\"); "
                + "return false;'>" + oMessage.getString("Wybierz") + "</a>";
        return sReturn;
    }

    public String getPositionLink() throws Exception {
        PositionInfo lObject = (PositionInfo) this.getCurrentRowObject();
        String sReturn;
        String positionId = lObject.getM_sPositionId();

        // Edit targets tabContentPositions; the position id is written as returned.
        sReturn = "<a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditPosition.do?positionId=" + positionId + "\","
                + " postFunction: CloseFreezeScreen(),"
                + "\tid: \"tabContentPositions\" "
                + "}); return false;'>"
                + oMessage.getString("Zmien")
                + "</a>";

        // Delete targets positions with evalScripts enabled, and passes FreezeScreen and
        // CloseFreezeScreen as function references without parentheses.
        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeletePosition.do?positionId=" + positionId + "\","
                + "\tpreFunction:FreezeScreen, "
                + "postFunction: CloseFreezeScreen, "
                + "id: \"positions\", "
                + "evalScripts: true "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getRoleLink() throws Exception {
        RoleIdNameList lObject = (RoleIdNameList) this.getCurrentRowObject();
        String sReturn;

        Long roleId = lObject.getId();
        // The role id goes to deletePositionRole in quotes, so the page function receives it as a
        // string.
        sReturn = "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(deletePositionRole(\"" + roleId + "\")):(false)'>" + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getOrgUnitLink() throws Exception {
        OrgUnitInfo lObject = (OrgUnitInfo) this.getCurrentRowObject();
        String sReturn;
        String orgUnitId = lObject.getM_sOrgUnitId();

        // Edit targets tabContentOrgUnits and delete targets orgUnits; both send only the unit id.
        sReturn = "<a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditOrgUnit.do?orgUnitId=" + orgUnitId + "\","
                + " postFunction: CloseFreezeScreen(),"
                + "\tid: \"tabContentOrgUnits\" "
                + "}); return false;'>"
                + oMessage.getString("Zmien")
                + "</a>";

        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteOrgUnit.do?orgUnitId=" + orgUnitId + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen(), "
                + "id: \"orgUnits\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getUserPositionLink() throws Exception {
        PositionInfo lObject = (PositionInfo) this.getCurrentRowObject();
        String sReturn;
        String positionId = lObject.getM_sPositionId();

        // Deletion goes through the page function deleteUserPosition with the position id, behind
        // confirm.
        sReturn = "<a href=\"javascript://nop/\" onclick='"
                + "javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(deleteUserPosition(\"" + positionId + "\")):(false)'>"
                + oMessage.getString("Usun") + "</a>";
        return sReturn;
    }

    public String getNotificationLink() throws Exception {
        NotificationInfo lObject = (NotificationInfo) this.getCurrentRowObject();
        String sReturn;
        String notificationDefId = lObject.getM_sNotificationDefId();

        // Edit and delete both target tabContent3 and close with CloseFreezeScreen1.
        sReturn = "<a href=\"javascript://nop/\" onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"EditNotification.do?notificationDefId=" + notificationDefId + "\","
                + " postFunction: CloseFreezeScreen1(),"
                + "\tid: \"tabContent3\" "
                + "}); return false;'>"
                + oMessage.getString("Zmien")
                + "</a>";

        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteNotification.do?notificationDefId=" + notificationDefId + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"tabContent3\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getNotificationRecipientLink() throws Exception {
        NotificationRecipientInfo lObject = (NotificationRecipientInfo) this.getCurrentRowObject();
        String sReturn;
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationRecipientId = lObject.getM_sNotificationRecipientId();

        // The request carries both the notification definition id and the recipient id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteNotificationRecipient.do?notificationDefId=" + notificationDefId + "&"
                + "notificationRecipientId=" + notificationRecipientId + "\","
                + " preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"notificationRecipients\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getNotificationActivityLink() throws Exception {
        NotificationActivityInfo lObject = (NotificationActivityInfo) this.getCurrentRowObject();
        String sReturn;
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationProcActDefId = lObject.getM_sNotificationProcActDefId();

        // The request carries the notification definition id and the process activity definition
        // id.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteNotificationActivity.do?notificationDefId=" + notificationDefId + "&"
                + "notificationProcActDefId=" + notificationProcActDefId + "\","
                + " preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"notificationActivities\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getAdvanceRowLink() throws Exception {
        AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();
        // The stored link is a full anchor, and splitting at double quotes leaves the href value
        // at index 1: for an anchor with href "X.do?id=3" the result is X.do?id=3. A link with no
        // double quote makes index 1 throw ArrayIndexOutOfBoundsException.
        String sSearchLink = lObject.getSearchLink();
        String asTemp[] = sSearchLink.split("\""); //wpisuje wartosc Linku do elementu tablicy asTemp[1]
        sSearchLink = asTemp[1];        //pobieram sam link i go przekazuje do sSearchLink

        return sSearchLink;
    }

    public String getCheckBoxForAcceptManyTasks() throws Exception {
        AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();
        String activityId = lObject.getActivityId();
        String processId = lObject.getProcessId();
        // Each checkbox carries processId;activityId as both its value and the argument to
        // updateSelectedTasks, and the shared name acceptManyTasksCheckBox puts every row's box
        // under one form field.
        String sCheckBox = "<input type=\"checkbox\" "
                + "onclick=\"updateSelectedTasks('" + processId + ";" + activityId + "');\" "
                + "name=\"acceptManyTasksCheckBox\" "
                + "value=\"" + processId + ";" + activityId + "\"" + "/>";

        return sCheckBox;
    }

    public String getScheduledTasksLink() throws Exception {
        ScheduledTasksTable rowObject_ScheduledTasksTable = (ScheduledTasksTable) this.getCurrentRowObject();
        String sReturn = "";
        // Edit requests the task form with source=EditScheduledTask into
        // scheduledTasksTabContentDiv.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"ShowScheduledTaskForm.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId()) + "&source=EditScheduledTask\","
                + " postFunction: CloseFreezeScreen1(),"
                + "\tid: \"scheduledTasksTabContentDiv\" "
                + "}); return false;'>" + oMessage.getString("Zmien") + "</a>";

        // Run has no confirm and targets scheduledTasksTableTag, the same element as delete.
        sReturn += " | <a href=\"javascript://nop/\""
                + " onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"RunScheduledTask.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId()) + "\","
                + "\tpostFunction: CloseFreezeScreen1(), "
                + "id: \"scheduledTasksTableTag\" "
                + "}); return false;'>"
                + oMessage.getString("Wykonaj")
                + "</a>";

        // Delete targets scheduledTasksTableTag, so the run and delete responses share that
        // element.
        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteScheduledTask.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId()) + "\","
                + "\tpreFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"scheduledTasksTableTag\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getDocumentViewsLink() throws Exception {
        DocumentViewsTable rowObject_DocumentViewsTable = (DocumentViewsTable) this.getCurrentRowObject();
        String sReturn = "";
        // Edit requests the view with source=EditDocumentView and the process definition id into
        // documentViewsTabContentDiv.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"ChangeDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=EditDocumentView&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id() + "\","
                + " postFunction: CloseFreezeScreen1(), "
                + "  id: \"documentViewsTabContentDiv\" "
                + "}); return false;'>" + oMessage.getString("Zmien") + "</a>";

        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id() + "\","
                + " preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"documentViewsDiv\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getUserDocumentViewsLink() throws Exception {
        DocumentViewsTable rowObject_DocumentViewsTable = (DocumentViewsTable) this.getCurrentRowObject();
        String sReturn = "";
        // The user variant uses source=EditUserDocumentView, enables evalScripts, and resets the
        // page variable selectActionAdded to false on click.
        sReturn = "<a href=\"javascript://nop/\" "
                + "onclick='"
                + "FreezeScreen(); "
                + "new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"ChangeDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=EditUserDocumentView&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id() + "\","
                + " evalScripts: true, "
                + "postFunction: CloseFreezeScreen1(), "
                + "  id: \"userViewsTabContentDiv\" "
                + "}); selectActionAdded=false; return false;'>" + oMessage.getString("Zmien") + "</a>";

        // Its delete adds source=userSettings, which the administrative delete in
        // getDocumentViewsLink does not send.
        sReturn += " | <a href=\"javascript://nop/\" "
                + "onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: "
                + "\"DeleteDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=userSettings&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id() + "\","
                + " preFunction:FreezeScreen(), "
                + "postFunction: CloseFreezeScreen1(), "
                + "id: \"documentViewsDiv\" "
                + "})):(false)'>"
                + oMessage.getString("Usun")
                + "</a>";

        return sReturn;
    }

    public String getDocClassConditionalProtectionLink() throws Exception {
        DocumentProtection dp = (DocumentProtection) this.getCurrentRowObject();

        // The map feeds generateAjaxActionLink, which writes its values unchanged and in HashMap
        // iteration order.
        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("protectionId", String.valueOf(dp.getId()));
        parametersMap.put("docclassId", String.valueOf(dp.getDocumentClass().getId()));
        // The user id is URL-encoded here because generateAjaxActionLink copies values verbatim.
        parametersMap.put("userId", URLEncoder.encode(dp.getUserId(), "UTF-8"));
        parametersMap.put("isGroup", String.valueOf(dp.getIsGroup()));
        return generateAjaxActionLink(DeleteDocClassConditionalProtectionAction.class, parametersMap, "conditionalProtections-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"));
    }

    public String getActivityStatusesLink() {
        ActivityStatusExtended activityStatusExtended = (ActivityStatusExtended) this.getCurrentRowObject();
        // Only FAILED and SUCCESSFUL statuses get links; other status types render an empty cell.
        // compareTo on enum constants returns 0 only for the same constant.
        String sReturn;
        // display some links only for Failed type
        if (activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.FAILED) == 0) {
            // Failed activities get an execute link to ProcesActivity.do plus a statuses window
            // for the process and activity.
            sReturn = "<a href=\"ProcesActivity.do?processKey=" + activityStatusExtended.getProcessId() + "&activityId=" + activityStatusExtended.getActivityId() + "\">" + oMessage.getString("Wykonaj") + "</a>";
            sReturn += " | <a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('" + activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">" + oMessage.getString("Statusy") + "</a>";
        } // display some links only for Successful type
        else if (activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.SUCCESSFUL) == 0) {
            // Successful activities get history details, the statuses window, and an assignments
            // window opened for the process.
            sReturn = "<a href=\"ShowDetailHistory.do?ProcessId=" + activityStatusExtended.getProcessId() + "&histActivityId=" + activityStatusExtended.getActivityId() + "\">" + oMessage.getString("Szczegoly") + "</a>";
            sReturn += " | <a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('" + activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">" + oMessage.getString("Statusy") + "</a>";
            sReturn += " | <a href=\"javascript://nop/\" onclick=\"showProcessAssignmentsWindow('" + activityStatusExtended.getProcessId() + "');\">" + oMessage.getString("Przypisania") + "</a>";
        } else {
            sReturn = "";
        }
        return sReturn;
    }

    public String getPluginsLink() {
        PluginConfiguration pluginConfiguration = (PluginConfiguration) this.getCurrentRowObject();

        // The same one-entry map feeds both links, so uninstall and configuration receive the same
        // pluginId.
        Map<String, String> parametersMap = new HashMap<String, String>(1, 1.0f);
        parametersMap.put("pluginId", String.valueOf(pluginConfiguration.getId()));
        // Uninstall asks first and targets plugins-table; configuration has no confirm and targets
        // plugins. The two anchors are joined by | without spaces.
        return generateAjaxActionLink(UninstallPluginAction.class, parametersMap, "plugins-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"))
                + "|" + generateAjaxActionLink(PluginConfigurationAction.class, parametersMap, "plugins", oMessage.getString("Konfiguracja"), null);
    }

    public String getPluginLink() {
        PluginConfiguration pluginConfiguration = (PluginConfiguration) this.getCurrentRowObject();
        // Query fragment with the plugin id under the name plugin_id.
        return ("plugin_id=" + String.valueOf(pluginConfiguration.getId()));
    }

    public String getPluginRightsLink() {
        PluginConfigurationAction.PluginRight pluginRight = (PluginConfigurationAction.PluginRight) this.getCurrentRowObject();

        try {
            // Uses Authorization.checkRight, not CheckRight as the protection links do, with the
            // module system.plugins and the right's resource; non-zero yields a delete link, zero
            // the Administracja->Uprawnienia text.
            if (0 != Authorization.checkRight("system.plugins", pluginRight.getResource(), pluginRight.isGroup(), false)) {
                Map<String, String> parametersMap = new HashMap<String, String>(3, 3.0f);
                parametersMap.put("pluginId", pluginRight.getPluginId());
                parametersMap.put("resource", URLEncoder.encode(pluginRight.getResource(), "UTF-8"));
                parametersMap.put("group", String.valueOf(pluginRight.isGroup()));
                return generateAjaxActionLink(DeletePluginRightAction.class, parametersMap, "plugin-rights-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"));
            } else {
                return oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
            }
        } catch (SQLException | java.io.UnsupportedEncodingException e) {
            // A database or encoding failure is logged with its stack trace and the cell is left
            // empty, so the table still renders its other rows.
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Builds an AJAX anchor from an Action class. Its values go into the URL as given, so callers
     * encode them first. Example: PluginConfigurationAction with pluginId=7, target plugins and no
     * confirm gives href PluginConfiguration.do?pluginId=7 and id plugins.
     */
    private static String generateAjaxActionLink(Class<? extends Action> cAction, Map<String, String> parametersMap,
            String sTargetDivId, String sLinkText, String sConfirmDialogText) {
        // The onclick always starts with return, so it returns either the request object or,
        // behind confirm, false when the user cancels.
        StringBuilder sbResult = new StringBuilder("<a href=\"javascript://nop/\" onclick='javascript:return ");
        // With a confirm text the request is wrapped in the ternary
        // (confirm("text?"))?(request):(false); a question mark is appended to the text here.
        if (sConfirmDialogText != null) {
            sbResult.append("(confirm(\"");
            sbResult.append(sConfirmDialogText);
            sbResult.append("?\"))?(");
        }
        sbResult.append("new AjaxJspTag.PreFunctionUpdateInvoke({href: \"");
        // Only a trailing Action is replaced, thanks to the $ anchor: DeletePluginRightAction
        // becomes DeletePluginRight.do, and a class named without that suffix just gets .do
        // appended.
        if (cAction.getSimpleName().endsWith("Action")) {
            sbResult.append(cAction.getSimpleName().replaceAll("Action$", ".do"));
        } else {
            sbResult.append(cAction.getSimpleName());
            sbResult.append(".do");
        }
        // With an empty map the path is written without ?; otherwise every pair is written as
        // name=value followed by &.
        if (!parametersMap.isEmpty()) {
            sbResult.append('?');
            for (String sParameterName : parametersMap.keySet()) {
                sbResult.append(sParameterName);
                sbResult.append('=');
                sbResult.append(parametersMap.get(sParameterName));
                sbResult.append('&');
            }
            // Removes the & after the last pair, so pluginId=7&resource=a ends without a trailing
            // separator.
            sbResult.deleteCharAt(sbResult.length() - 1);
        }
        // The target element id closes the options object and the request constructor call.
        sbResult.append("\", id: \"");
        sbResult.append(sTargetDivId);
        sbResult.append("\"})");
        // Closes the ternary opened for the confirm case, so both parentheses stay balanced.
        if (sConfirmDialogText != null) {
            sbResult.append("):(false)");
        }
        sbResult.append("'>");
        sbResult.append(sLinkText);
        sbResult.append("</a>");
        return sbResult.toString();
    }
}
