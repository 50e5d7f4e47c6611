/*
 * Spring MVC endpoints under "password" check a candidate password against a user's history,
 * change a password given the current one, change it through a recovery uuid, and request a
 * recovery email. The session attribute "changePasswordUser" links them. A successful recovery
 * request sets it, the availability check accepts it in place of "username", and a successful
 * change by either route removes it. Each handler except the availability check stores a built
 * audit record in the request attribute "audit".
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.services.PasswordRecoveryService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("password")
public class UserPasswordController {

	private static final Logger log = LoggerFactory.getLogger(UserPasswordController.class);

	@Autowired
	private UserPasswordHistoryService passwordHistoryService;
	@Autowired
	private UserService userService;
	@Autowired
	private PasswordRecoveryService passwordRecoveryService;

	/**
	 * Hashes the candidate with the same hashPassword used for stored passwords and looks for
	 * history entries with that hash. If the hash matches an earlier entry, the list is non-empty
	 * and the result is newPasswordAvailable false.
	 */
	@ResponseBody
	@RequestMapping(value = "available", method = RequestMethod.POST)
	public Map<String, Object> isPasswordAvailable(HttpSession session, @RequestParam("username") String username,
			@RequestParam("password") String password) {
		User user = userService.getUser(username, "groups");
		// Spring's Assert throws IllegalArgumentException for an unknown user, or when the
		// username is neither the logged-in user nor the one who requested recovery in this
		// session.
		Assert.notNull(user);
		Assert.isTrue(username.equals(session.getAttribute("username"))
				|| username.equals(session.getAttribute("changePasswordUser")));

		List<UserPasswordHistory> historyPasswords = passwordHistoryService.findPasswords(user,
				userService.hashPassword(password));

		return ImmutableMap.of("newPasswordAvailable", historyPasswords.isEmpty());
	}

	@ResponseBody
	@RequestMapping(value = "change", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> changePassword(HttpServletRequest request, HttpSession session,
			@RequestParam("username") String username, @RequestParam("currentPassword") String currentPassword,
			@RequestParam("password") String newPassword) {

		// Null when no one is logged in. username.equals(null) is then false, so the stored
		// session password is left alone.
		final String loggedUser = (String) session.getAttribute("username");

		// Built before the check so that both outcomes are audited with the username.
		AuditBuilder changePasswordAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CHANGE_PASSWORD)
				.params(ImmutableMap.of("username", username));

		User user = userService.getUser(username);
		Assert.notNull(user);
		String databaseEncryptedCurrentPassword = user.getPassword();
		String encryptedCurrentPassword = userService.hashPassword(currentPassword);

		// Compares the stored hash with the hash of the supplied current password. On a mismatch
		// nothing is changed and the reply is 406 with incorrectCurrentPassword.
		if (databaseEncryptedCurrentPassword.equals(encryptedCurrentPassword)) {
			userService.changeUserPassword(username, newPassword);

			if (username.equals(loggedUser)) {
				// Keeps the session copy of the password in step only when users change their own
				// account.
				session.setAttribute("password", newPassword);
			}

			session.removeAttribute("changePasswordUser");
			request.setAttribute("audit", changePasswordAudit.success(true).build());
			return new ResponseEntity<>(HttpStatus.OK);
		} else {
			request.setAttribute("audit", changePasswordAudit.success(false).build());
			return new ResponseEntity<>(ImmutableMap.of("incorrectCurrentPassword", true), HttpStatus.NOT_ACCEPTABLE);
		}
	}

	@ResponseBody
	@RequestMapping(value = "change/recovery", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> changePasswordByRecovery(HttpServletRequest request, HttpSession session,
			@RequestParam("uuid") String uuidText, @RequestParam("password") String newPassword) {

		// No username parameter is added until the uuid resolves, so a failed lookup is audited
		// without one.
		AuditBuilder changePasswordAudit = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_USER_CHANGE_PASSWORD_RECOVERY);

		// Either assertion throws before any lookup when recovery is disabled or the uuid is
		// empty.
		Assert.isTrue(SystemProperties.getBoolean(DefinedSystemParameter.PASSWORD_RECOVERY_ENABLED));
		Assert.isTrue(StringUtils.isNotEmpty(uuidText));

		Optional<String> optionalUsername = passwordRecoveryService.findForUser(uuidText);

		if (optionalUsername.isPresent()) {
			String username = optionalUsername.get();
			changePasswordAudit.params(ImmutableMap.of("username", username));

			User user = userService.getUser(username);
			Assert.notNull(user);

			userService.changeUserPassword(username, newPassword);

			session.removeAttribute("changePasswordUser");
			// Called only after changeUserPassword returns, so an exception there leaves the
			// recovery state for the user untouched.
			passwordRecoveryService.invalidateForUser(username);

			request.setAttribute("audit", changePasswordAudit.success(true).build());

			return new ResponseEntity<>(HttpStatus.OK);
		} else {
			request.setAttribute("audit", changePasswordAudit.success(false).build());

			return new ResponseEntity<>(ImmutableMap.of("incorrectUuid", true), HttpStatus.NOT_ACCEPTABLE);
		}
	}

	@ResponseBody
	@RequestMapping(value = "recovery/request", method = RequestMethod.POST)
	public ResponseEntity<?> requestPasswordRecovery(HttpServletRequest request, HttpSession session,
			@RequestParam("username") String username, @RequestParam("email") String email) {

		// Starts as a failure so that every early return builds a failed record. Only a sent email
		// flips it to success.
		AuditBuilder requestPasswordRecoveryAudit = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_USER_REQUEST_PASSWORD_RECOVERY)
				.params(ImmutableMap.of("username", username, "useremail", email)).success(false);

		// A disabled feature is the only refusal reported to the caller, with a 406.
		if (!SystemProperties.getBoolean(DefinedSystemParameter.PASSWORD_RECOVERY_ENABLED)) {
			log.warn("Password recovery is not available");

			request.setAttribute("audit", requestPasswordRecoveryAudit.build());
			return new ResponseEntity<>(ImmutableMap.of("passwordRecoveryUnavailable", true), HttpStatus.NOT_ACCEPTABLE);
		}

		User user = userService.getUser(username);

		// An unknown user, a missing address and a wrong address all return 200 with no body, like
		// a real success. Only the log and the audit show which check stopped the request.
		if (user == null) {
			log.warn("User {} not found", username);

			request.setAttribute("audit", requestPasswordRecoveryAudit.build());
			return new ResponseEntity<>(HttpStatus.OK);
		}

		if (!passwordRecoveryService.hasEmailAddress(user)) {
			log.warn("Password recovery for user {} is not available cause of empty email address", username);

			request.setAttribute("audit", requestPasswordRecoveryAudit.build());
			return new ResponseEntity<>(HttpStatus.OK);
		}

		// Exact, case-sensitive String.equals against the stored address.
		if (!email.equals(user.getEmail())) {
			log.warn("Email {} doesn't match for user {}", email, username);

			request.setAttribute("audit", requestPasswordRecoveryAudit.build());
			return new ResponseEntity<>(HttpStatus.OK);
		}

		try {
			passwordRecoveryService.sendPasswordRecoveryEmail(user);

			// Set only after the send returns, so the availability check accepts this username for
			// the session only when the email went out.
			session.setAttribute("changePasswordUser", username);
			request.setAttribute("audit", requestPasswordRecoveryAudit.success(true).build());
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (Exception ex) {
			// Any exception from sending gives a 500 with a failed audit, and the session marker
			// stays unset.
			log.error(ex.getMessage(), ex);

			request.setAttribute("audit", requestPasswordRecoveryAudit.build());
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
