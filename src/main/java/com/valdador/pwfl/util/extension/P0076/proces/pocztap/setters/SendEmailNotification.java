/*
 * Sends a new-task email to the people a correspondence process is passed to, and to their
 * substitutes. set picks the targets by action: for sending back, the login in
 * przeslane_przez_login; for the forward and send actions, each login in the semicolon-separated
 * nazwisko_i_imie_login; any other action sends nothing. Every target, original or substitute,
 * must pass four checks: email enabled per isBlockedEmail, not the acting user, not in the
 * blocked-logins list, and not a member of the collective-notification group. Template, mail and
 * group errors are caught and logged, and the context is returned unchanged.
 */
package com.valdador.pwfl.util.extension.P0076.proces.pocztap.setters;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0076.GroupNotificationEmailSender;
import com.valdador.pwfl.util.extension.P0076.proces.pocztap.tools.NotificationEmailSender;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Setter wysyłający powiadomienia e-mail do odbiorców korespondencji.
 */
@Setter(description = "Wysyłanie powiadomień do listy odbiorców korespondencji.", parameters = {})
public class SendEmailNotification implements VariablesSetter {

	private static Logger log = LoggerFactory.getLogger(SendEmailNotification.class);

	@Override
	public Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... parameters) {
		String processId = form.getProcessId();
		String activityId = form.getActivityId();
		String actionName = form.getActionName();
		String userName = form.getUserId();
		Map<String, Object> context = form.getProcessContext();
		try {
			// loginy_osob_blokujacych must be present: a null value throws NullPointerException at
			// the first check. Only a whole blocked login counts as blocked.
			String blockedUsers = (String) form.getProcessContext().get("loginy_osob_blokujacych");
			// Split on semicolons, dropping empty tokens; only the forward and send branch reads
			// it.
			String[] receivers = StringUtils.split((String) context.get("nazwisko_i_imie_login"), ";");
			String sender = (String) context.get("przeslane_przez_login");
			// Loaded once per call and checked for every target. A missing group raises
			// GroupNotFoundException, which is caught below, and then no email goes out.
			Set<User> excludedUsers = GroupNotificationEmailSender.getUsersByGroups("UŻYTKOWNICY POWIADOMIEŃ ZBIORCZYCH");
			log.debug("Wykluczeni użytkownicy: " + excludedUsers);
			if (StringUtils.equals(actionName, "odeslij")) {
				// Substitutes are notified before the original person, and both pass the same
				// filters.
				Set<String> senderSubstitutions = getSubstitutedUserName(sender);
				if (senderSubstitutions.size() > 0) {
					for (String substitution : senderSubstitutions) {
						if (!isBlockedEmail(substitution) && !StringUtils.equals(substitution,userName) && !SetReceiversData.containsLogin(blockedUsers, substitution) && !isUserExcluded(substitution, excludedUsers)) {
							sendEmailNotification(processId, activityId, context, substitution);
						}
					}
				}
				if (!isBlockedEmail(sender) && !StringUtils.equals(sender,userName) && !SetReceiversData.containsLogin(blockedUsers, sender) && !isUserExcluded(sender, excludedUsers)) {
					sendEmailNotification(processId, activityId, context, sender);
				}
			} else if (StringUtils.equals(actionName, "przekaz") || StringUtils.equals(actionName, "przeslij")
					|| StringUtils.equals(actionName, "przekaz_do_realizacji")) {
				// Substitute sets are built per receiver, so a login that substitutes for two
				// receivers is notified once for each.
				for (String receiver : receivers) {
					Set<String> receiverSubstitutions = getSubstitutedUserName(receiver);
					if(receiverSubstitutions.size() > 0) {
						for (String substitution : receiverSubstitutions) {
							if (!isBlockedEmail(substitution) && !StringUtils.equals(substitution,userName) && !SetReceiversData.containsLogin(blockedUsers, substitution) && !isUserExcluded(substitution, excludedUsers)) {
								sendEmailNotification(processId, activityId, context, substitution);
							}
						}
					}
					if (!isBlockedEmail(receiver) && !StringUtils.equals(receiver,userName) && !SetReceiversData.containsLogin(blockedUsers, receiver) && !isUserExcluded(receiver, excludedUsers)) {
							sendEmailNotification(processId, activityId, context, receiver);
					}
				}
			}

		} catch (IOException e) {
			log.error("Wystąpił problem podczas odczytu szablonu wiaodmości email.");
			log.error(e.getMessage(), e);
		} catch (MessagingException e) {
			log.error("Wystąpił problem podczas wysyłania wiadomości email.");
			log.error(e.getMessage(), e);
		} catch (GroupNotFoundException e) {
			log.error("Wystąpił problem podczas wysyłania wiadomości email. Nie znaleziono grupy.");
			log.error(e.getMessage(), e);
		}

		return form.getProcessContext();
	}

	// Linear scan that compares exact user names.
	private boolean isUserExcluded(String userName, Set<User> excludedUsers) {
		for (User user : excludedUsers) {
			if (StringUtils.equals(userName, user.getUserName())) {
				return true;
			}
		}
		return false;
	}

	// Fills the template placeholders from context values and turns missing or blank ones into
	// empty strings. activityid and processtype are set directly, and processtype receives the
	// process id.
	public static void sendEmailNotification(String processId, String activityId, Map<String, Object> context,
			String receiver) throws IOException, MessagingException {

		Map<String, String> idsToReplace = new HashMap<>();
		idsToReplace.put("nazwa_lub_nazwisko_i_im", ifBlank((String) context.get("nazwa_lub_nazwisko_i_im")));
		idsToReplace.put("nip", ifBlank((String) context.get("nip")));
		idsToReplace.put("adres", ifBlank((String) context.get("adres")));
		idsToReplace.put("kod_pocztowy", ifBlank((String) context.get("kod_pocztowy")));
		idsToReplace.put("miejscowosc", ifBlank((String) context.get("miejscowosc")));
		idsToReplace.put("kraj", ifBlank((String) context.get("kraj")));
		idsToReplace.put("activityid", activityId);
		idsToReplace.put("processtype", processId);
		idsToReplace.put("id_dokumentu", ifBlank((String) context.get("id_dokumentu")));
		idsToReplace.put("typ_dokumentu", ifBlank((String) context.get("typ_dokumentu")));
		idsToReplace.put("opis_dokumentu", ifBlank((String) context.get("opis_dokumentu")));

		// NotificationEmailSender fills the template powiadomienie_kp_nowe_zadanie with
		// idsToReplace. Read and send failures reach the caller as IOException or
		// MessagingException.
		NotificationEmailSender sender = new NotificationEmailSender(idsToReplace, "powiadomienie_kp_nowe_zadanie");
		sender.sendNotification(receiver, "Nowe zadanie w procesie korespondencji przychodzącej");
	}

	// Null, empty and whitespace-only text, for example "  ", all become the empty string; any
	// other text is returned untrimmed.
	private static String ifBlank(String text) {
		if (StringUtils.isBlank(text)) {
			return "";
		}
		return text;
	}

	// Reads the user's emails setting from pm_userdata and uses only the first row. No row means
	// not blocked, and a value equal to "on" in any case also means not blocked. Any other value,
	// including null, counts as blocked.
	public static boolean isBlockedEmail(String userName) {
		// login przekazywany jest jako parametr zapytania
		String query = "select pud.userfieldvalue as emailstate from usertable ut join pm_userdata pud on ut.objectid=pud.userid where pud.userfieldname='emails' and ut.userid=:userid";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		builder.setParameter("userid", userName);
		builder.addScalar("emailstate", StandardBasicTypes.STRING);
		List<Map<String, Object>> data = finder.find(builder);
		if (data.size() == 0) {
			return false;
		}
		Map<String, Object> userData = data.get(0);
		String state = (String) userData.get("emailstate");
		if (StringUtils.equalsIgnoreCase(state, "on")) {
			return false;
		}
		return true;
	}

	// Asks the substitution service for substitutions of userId and keeps only those whose
	// substituted user name equals userId exactly, case included. The HashSet merges repeated
	// substitutes, and an empty set means there is no substitute.
	public static Set<String> getSubstitutedUserName(String userId) {
		Set<String> substitutionsSet = new HashSet<>();
		SubstitutionService ss = ServiceFactory.getSubstitutionService();
		List<Substitution> substitutions = ss.getSubstitutionsForSubstituted(userId);
		for (Substitution substitution : substitutions) {
			User substituted = substitution.getSubstituted();
			if (substituted.getUserName().equals(userId)) {
				User user = substitution.getSubstitute();
				substitutionsSet.add(user.getUserName());
			}
		}
		return substitutionsSet;
	}
}
