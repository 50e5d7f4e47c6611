/*
 * Turns one stored audit parameter string into an ordered list of named AuditParam entries, shaped
 * for the kind of audit event it came from. The audit type is given to the constructor, and the
 * constructor is the only code shown that sets it. decompose splits the raw string into key/value
 * pairs and picks a formatter from that type. The formatter rebuilds the map, and each entry of
 * its result is wrapped as an AuditParam with an "AUDIT_PARAM_" prefixed, upper-cased name. Some
 * related audit types, such as add and edit pairs, share one formatter class, and any type not
 * listed falls back to the base Formatter.
 */
package com.valdador.pwfl.audit.detail;

import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.form.AuditDetailsHandler;
import com.valdador.pwfl.audit.formatter.AcceptActivityFormatter;
import com.valdador.pwfl.audit.formatter.AcceptManyActivitiesFormatter;
import com.valdador.pwfl.audit.formatter.ActivateUserFormatter;
import com.valdador.pwfl.audit.formatter.ActivityDetailsFormatter;
import com.valdador.pwfl.audit.formatter.ActivityStateChangeFormatter;
import com.valdador.pwfl.audit.formatter.AddCommentToActivityFormatter;
import com.valdador.pwfl.audit.formatter.AddDelegationFormatter;
import com.valdador.pwfl.audit.formatter.AddDeleteModuleRightFormatter;
import com.valdador.pwfl.audit.formatter.AddDocClassFormatter;
import com.valdador.pwfl.audit.formatter.AddDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.AddLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.AddProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddRoleToPositionFormatter;
import com.valdador.pwfl.audit.formatter.AddScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.AddSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddViewSqlReportFormatter;
import com.valdador.pwfl.audit.formatter.ChangeSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.CheckInDocumentFormatter;
import com.valdador.pwfl.audit.formatter.CheckoutFileFromArchiveFormatter;
import com.valdador.pwfl.audit.formatter.CheckoutFileFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.CreateProcessFormatter;
import com.valdador.pwfl.audit.formatter.CreateSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.DeactivateUserFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteRoleFromPositionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteSearchedDocumentsFormatter;
import com.valdador.pwfl.audit.formatter.DeleteSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.EditDeactivatedUserFormatter;
import com.valdador.pwfl.audit.formatter.EditDocumentIndexesFormatter;
import com.valdador.pwfl.audit.formatter.EditUserNotificationsFormatter;
import com.valdador.pwfl.audit.formatter.Formatter;
import com.valdador.pwfl.audit.formatter.InstallModuleFormatter;
import com.valdador.pwfl.audit.formatter.ManageScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.OpenActivityFormatter;
import com.valdador.pwfl.audit.formatter.ProcessDetailsFormatter;
import com.valdador.pwfl.audit.formatter.ProcessStateChangeFormatter;
import com.valdador.pwfl.audit.formatter.RemoveSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.SaveActivityFormatter;
import com.valdador.pwfl.audit.formatter.SaveProcessSettingsFormatter;
import com.valdador.pwfl.audit.formatter.SaveViewFormatter;
import com.valdador.pwfl.audit.formatter.SearchDocClassFormatter;
import com.valdador.pwfl.audit.formatter.SearchLinkFormatter;
import com.valdador.pwfl.audit.formatter.SendEmailFormatter;
import com.valdador.pwfl.audit.formatter.StatsFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromArchiveFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertNotificationFormatter;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AuditDetailsHandler by choosing a formatter per call from the stored audit type. A
 * new formatter object is created on every decompose call, so no formatter state carries over
 * between calls.
 */
public class AuditDetails implements AuditDetailsHandler {

	/**
	 * Selects the formatter branch in decompose. If it is null, the switch on it throws
	 * NullPointerException as soon as decompose reaches it, after the input string has already
	 * been split.
	 */
	private AuditTypes auditType;

	/**
	 * Only stores the type. Nothing is checked here, so a null type fails later in decompose
	 * rather than at construction.
	 */
	public AuditDetails(AuditTypes auditType) {
		this.auditType = auditType;
	}

	@Override
	public List<AuditParam> decompose(String auditParams) {
		List<AuditParam> decomposition = new ArrayList<AuditParam>();
		// The LinkedHashMap keeps keys in the order they appear in the string. If a key repeats,
		// the later value replaces the earlier one but the key keeps its first position.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		// The marker contains no regex metacharacters, so it is matched literally. With the
		// default limit, trailing empty segments are dropped. An empty input still yields one
		// empty segment, which becomes an entry with an empty key.
		String[] tab = auditParams.split("@AUDIT_PARAM@");
		for (String key : tab) {
			// The -1 limit keeps trailing empty pieces, so "name=" gives ["name", ""] and the
			// empty value is kept. The key is always the text before the first "=", and the whole
			// array goes to AuditTools.joinTabValue with "=" to build the value. For "a=b=c" the
			// array is ["a", "b", "c"]. A segment with no "=" gives a one-element array.
			String[] equalSplit = key.split("=", -1);
			map.put(equalSplit[0], AuditTools.joinTabValue(equalSplit, "="));
		}

		// Both start as null, and every branch of the switch, the default included, assigns
		// formattedMap before the loop below reads it.
		Formatter formatter = null;
		LinkedHashMap<String, String> formattedMap = null;

		// Each case builds its own formatter and hands it the parsed map. Case labels stacked
		// together share one formatter, so changing that formatter changes the output for every
		// label in the group.
		switch (auditType) {
		case AUDIT_OPEN_ACTIVITY:
			formatter = new OpenActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_ACTIVITY:
			formatter = new SaveActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACCEPT_ACTIVITY:
			formatter = new AcceptActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_DOCCLASS:
			formatter = new SearchDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_LINK:
			formatter = new SearchLinkFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_SYSTEM_PROTECTION:
			formatter = new AddSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_SYSTEM_PROTECTION:
			formatter = new DeleteSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DELEGATION:
			formatter = new AddDelegationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_STATS:
			formatter = new StatsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_PROCESS:
			formatter = new UploadFileFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_ARCHIVE:
			formatter = new UploadFileFromArchiveFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHECKOUT_FILE_FROM_ARCHIVE:
			formatter = new CheckoutFileFromArchiveFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHECKOUT_FILE_FROM_PROCESS:
			formatter = new CheckoutFileFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CREATE_PROCESS:
			formatter = new CreateProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCCLASS:
			formatter = new AddDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_ROLE_TO_POSITION:
			formatter = new AddRoleToPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_ROLE_FROM_POSITION:
			formatter = new DeleteRoleFromPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		// Add and edit notification events use the same upsert formatter, so their parameters are
		// expected to share one key layout.
		case AUDIT_ADD_NOTIFICATION:
		case AUDIT_EDIT_NOTIFICATION:
			formatter = new UpsertNotificationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCUMENT_TEMPLATE:
			formatter = new AddDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOCUMENT_TEMPLATE:
			formatter = new DeleteDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;
		// Add and update of a document-class index are formatted the same way.
		case AUDIT_ADD_DOC_CLASS_INDEX:
		case AUDIT_UPDATE_DOC_CLASS_INDEX:
			formatter = new UpsertDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOC_CLASS_INDEX:
			formatter = new DeleteDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOC_CLASS_ACTION:
		case AUDIT_EDIT_DOC_CLASS_ACTION:
			formatter = new UpsertDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOC_CLASS_ACTION:
			formatter = new DeleteDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_PROCESS_PROTECTION:
			formatter = new AddProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_PROCESS_PROTECTION:
			formatter = new DeleteProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_INSTALL_MODULE:
			formatter = new InstallModuleFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_COMMENT_TO_ACTIVITY:
			formatter = new AddCommentToActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOCUMENT_FROM_PROCESS:
			formatter = new DeleteDocumentFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_PROCESS_DETAILS:
			formatter = new ProcessDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACTIVITY_DETAILS:
			formatter = new ActivityDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		// Check-ins started from an activity and from the archive share one formatter.
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY:
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ARCHIVE:
			formatter = new CheckInDocumentFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_DOCUMENT_INDEXES:
			formatter = new EditDocumentIndexesFormatter();
			formattedMap = formatter.format(map);
			break;
		// Only aborting a process is routed to the process state-change formatter. Activity
		// suspend and abort use the separate activity state-change formatter below.
		case AUDIT_ABORT_PROCESS:
			formatter = new ProcessStateChangeFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SUSPEND_ACTIVITY:
		case AUDIT_ABORT_ACTIVITY:
			formatter = new ActivityStateChangeFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_VIEW:
			formatter = new SaveViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACCEPT_MANY_ACTIVITIES:
			formatter = new AcceptManyActivitiesFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCUMENT_VIEW:
		case AUDIT_EDIT_DOCUMENT_VIEW:
			formatter = new UpsertDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOCUMENT_VIEW:
			formatter = new DeleteDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_PROCESS_SETTINGS:
			formatter = new SaveProcessSettingsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOC_CLASS_PROTECTION:
		case AUDIT_EDIT_DOC_CLASS_PROTECTION:
			formatter = new UpsertDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOC_CLASS_PROTECTION:
			formatter = new DeleteDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_LINK_INDEX:
		case AUDIT_EDIT_LINK_INDEX:
			formatter = new UpsertLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_LINK_INDEX:
			formatter = new DeleteLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_LINK_CONNECTION:
			formatter = new AddLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_LINK_CONNECTION:
			formatter = new DeleteLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_LINK_PROTECTION:
		case AUDIT_EDIT_LINK_PROTECTION:
			formatter = new UpsertLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_LINK_PROTECTION:
			formatter = new DeleteLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_USER_NOTIFICATIONS:
			formatter = new EditUserNotificationsFormatter();
			formattedMap = formatter.format(map);
			break;
		// View reports and SQL query reports share one formatter.
		case AUDIT_ADD_VIEW_REPORT:
		case AUDIT_ADD_SQL_QUERY_REPORT:
			formatter = new AddViewSqlReportFormatter();
			formattedMap = formatter.format(map);
			break;
		// Adding and deleting a module right share one formatter.
		case AUDIT_ADD_MODULE_RIGHT:
		case AUDIT_DELETE_MODULE_RIGHT:
			formatter = new AddDeleteModuleRightFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_SCHEDULED_TASK:
			formatter = new AddScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		// Update, delete, run, manual run and stop of a scheduled task all go to one formatter,
		// while adding a task has its own.
		case AUDIT_UPDATE_SCHEDULED_TASK:
		case AUDIT_DELETE_SCHEDULED_TASK:
		case AUDIT_RUN_SCHEDULED_TASK:
		case AUDIT_MANUAL_RUN_SCHEDULED_TASK:
		case AUDIT_STOP_SCHEDULED_TASK:
			formatter = new ManageScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_SEARCHED_DOCUMENTS:
			formatter = new DeleteSearchedDocumentsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DEACTIVATE_USER:
			formatter = new DeactivateUserFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACTIVATE_USER:
			formatter = new ActivateUserFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_DEACTIVATED_USER:
			formatter = new EditDeactivatedUserFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SYSTEM_PARAMETER_CREATED:
			formatter = new CreateSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SYSTEM_PARAMETER_CHANGED:
			formatter = new ChangeSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SYSTEM_PARAMETER_REMOVED:
			formatter = new RemoveSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEND_EMAIL:
			formatter = new SendEmailFormatter();
			formattedMap = formatter.format(map);
			break;
		// Any audit type without a case, including values added to AuditTypes later, reaches this
		// branch and the base Formatter.
		default:
			formatter = new Formatter();
			// The base formatter's result is assigned back to map, replacing the parsed input,
			// before it is copied.
			map = formatter.format(map);
			// Copying into a new LinkedHashMap keeps the returned map's iteration order and gives
			// the loop below a separate map instance from the one the formatter returned.
			formattedMap = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				formattedMap.put(entry.getKey(), entry.getValue());
			}
			break;
		}

		// Output order follows the formatted map's key iteration order, not necessarily the order
		// in the raw string. An empty formatted map produces an empty list.
		for (String key : formattedMap.keySet()) {
			AuditParam param = new AuditParam();
			// The key is upper-cased and prefixed, so "docId" becomes "AUDIT_PARAM_DOCID".
			// toUpperCase() with no argument uses the JVM default locale, so the resulting name
			// depends on that setting. Two keys that differ only in case produce the same
			// parameter name.
			param.setParamName("AUDIT_PARAM_".concat(key.toUpperCase()));
			// The value is read back by key, so whatever the formatter stored for that key, null
			// included, is passed to setParamValue unchanged.
			param.setParamValue(formattedMap.get(key));
			decomposition.add(param);
		}

		// A new list is built on each call, and its order matches the formatted map.
		return decomposition;
	}

}
