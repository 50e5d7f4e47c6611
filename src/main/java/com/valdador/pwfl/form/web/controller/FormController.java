/*
 * Serves the /form endpoints that save an activity's form, accept it (for real or as a preview)
 * and validate its combo boxes. Each endpoint reads the locale and the session user, delegates to
 * FormService, and maps the service outcome into a JSON result object. Before doing anything else,
 * both accept paths check whether the process definition requires a password on acceptance. If it
 * does, the submitted password must authenticate the user against the session's domain, through
 * either a default-domain authenticator or an LDAP one. Both accept paths then share
 * finalizeActivityAcceptance, so their success and failure fields are filled the same way.
 */
package com.valdador.pwfl.form.web.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.form.web.result.AcceptActivityResult;
import com.valdador.pwfl.form.web.result.ComboBoxesValidationResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/form")
public class FormController {
	
	public static final Logger log = Logger.getLogger( FormController.class );
	
	/**
	 * Shared across requests; here it only parses the confirmed-validators JSON into a Set of
	 * strings.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private FormService formService;

	@Autowired
	private FormTranslator formTranslator;
	
	/**
	 * Session attribute holding the user's domain id; the value "plusworkflow" selects the default
	 * domain, and any other value is parsed as a numeric domain id.
	 */
	private static final String DOMAIN_ID_ATTR_NAME = "domain";
	/**
	 * Separator between domain prefix and user name in a login, e.g. "dom/user" becomes "user".
	 */
	private static final String USER_DOMAIN_SPLIT_SIGN = "/";
	
	/**
	 * Stores the submitted parameters without completing the activity; only the success branch
	 * sets the auditSuccess request attribute, and the failure branch leaves it unset.
	 */
	@RequestMapping(value="/save", method = RequestMethod.POST)
    public @ResponseBody SubmitResult save(HttpServletRequest request, @RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		SubmitResult result = new SubmitResult();
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		boolean success = formService.save(processId, activityId, userId, request.getParameterMap(), locale); 
		if(success) {
			result.setMessage(formTranslator.translateMessage(locale, "Formularz_zostal_zapisany"));
			result.setSuccess(true);
			request.setAttribute("auditSuccess", true);
		} else {
			result.setMessage(formTranslator.translateMessage(locale, "Wystapil_blad_podczas_zapisywania_formularza"));
			result.setSuccess(false);
		}
		return result;
    }
	
	/**
	 * The password parameter feeds only the authorization check, while the service receives the
	 * password stored in the session. When authorization fails, the method returns early with
	 * resetPassword true and the service is never called. In every other path, auditSuccess is
	 * copied onto the request.
	 */
	@RequestMapping(value="/accept", method = RequestMethod.POST)
    public @ResponseBody AcceptActivityResult accept(HttpServletRequest request, 	@RequestParam("processId") String processId, 
																					@RequestParam("activityId") String activityId, 
																					@RequestParam("actionName") String actionName,
																					@RequestParam(value="password",required=false) String password,
																					@RequestParam(value="#skipConfirmations", required=false) boolean skipConfirmations,
																					@RequestParam(value="#redirect", required=false) String redirect,
																					@RequestParam("#processDefId") String processDefId,
																					@RequestParam(value = "#confirmedValidators", required=false) String confirmedValidatorsJson)
																					throws Exception {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String userPassword = FormUtils.getUserPasswordFromSession(request);
		
		if (shouldBuildValidationExceptionResult(processDefId, userId, password, request.getSession(false))) {
			return buildValidationExceptionResult(buildAuthorizationFailedMessage(locale), true);
		}
		
		ActivityAcceptance activityAcceptance = new ActivityAcceptance();
		
		try {
			// Blank or missing JSON yields an empty set; otherwise the value must be a JSON array
			// of strings such as ["a","b"], and a value that cannot be parsed lands in the catch
			// below.
			Set<String> confirmedValidators = StringUtils.isBlank(confirmedValidatorsJson) ? Sets.<String>newHashSet() : mapper.readValue(confirmedValidatorsJson, new TypeReference<Set<String>>() {});
			formService.accept(activityAcceptance, processId, activityId, actionName, userId, userPassword, request.getParameterMap(), skipConfirmations, locale, redirect, confirmedValidators);
		} catch(Exception e) {
			// The service fills activityAcceptance in place, so after an exception it may hold
			// partial data; forcing success false routes it to the error branch of
			// finalizeActivityAcceptance.
			activityAcceptance.setAuditSuccess(false);
			activityAcceptance.setSuccess(false);
			log.error(e.getMessage(), e);
		}
		AcceptActivityResult result = finalizeActivityAcceptance(activityAcceptance);
		request.setAttribute("auditSuccess", activityAcceptance.getAuditSuccess());
		return result;
    }
	
	/**
	 * Runs acceptance against a context map and XPDL sent by the client, behind the same
	 * authorization gate as accept. Unlike accept, exceptions here, including JSON parse errors,
	 * propagate out of the method, and no auditSuccess attribute is set.
	 */
	@RequestMapping(value="/acceptPreview", method = RequestMethod.POST)
    public @ResponseBody AcceptActivityResult acceptPreview(	HttpServletRequest request, 
																@RequestParam("processId") String processId, 
																@RequestParam("activityId") String activityId, 
																@RequestParam("actionName") String actionName,
																@RequestParam(value="password",required=false) String password,
																@RequestParam(value="#skipConfirmations", required=false) boolean skipConfirmations,
																@RequestParam("#contextMap") String contextMap, 
																@RequestParam("#xpdl") String xpdl, 
																@RequestParam("#processDefId") String processDefId, 
																@RequestParam("#activityDefId") String activityDefId,
																@RequestParam(value="#confirmedValidators", required=false) String confirmedValidatorsJson) 
																throws Exception {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String userPassword = FormUtils.getUserPasswordFromSession(request);
		
		if (shouldBuildValidationExceptionResult(processDefId, userId, password, request.getSession(false))) {
			return buildValidationExceptionResult(buildAuthorizationFailedMessage(locale), true);
		}
		
		Set<String> confirmedValidators = StringUtils.isBlank(confirmedValidatorsJson) ? Sets.<String>newHashSet() : mapper.readValue(confirmedValidatorsJson, new TypeReference<Set<String>>() {});
		ActivityAcceptance activityAcceptance = formService.acceptPreview(contextMap, xpdl, processDefId, activityDefId, actionName, userId, userPassword, request.getParameterMap(), skipConfirmations, locale, confirmedValidators);
		AcceptActivityResult result = finalizeActivityAcceptance(activityAcceptance);
		
		return result;
    }
	
	/**
	 * Because of the && short-circuit, no authenticator is built unless the process definition
	 * demands password acceptance.
	 */
	private boolean shouldBuildValidationExceptionResult(String processDefId, String userId, String password, HttpSession session) {
		return FormUtils.shouldAcceptTaskWithPassword(processDefId) && isUserUnauthorized(userId, password, session);
	}
	
	/**
	 * Builds a failure carrying a single message; errors, error cells and callback validators stay
	 * unset.
	 */
	private AcceptActivityResult buildValidationExceptionResult(String message, boolean resetPassword) {
		AcceptActivityResult result = new AcceptActivityResult();
		
		result.setSuccess(false);
		result.setResetPassword(resetPassword);
		result.setMessages(buildValidationExceptionMessages(message));
		
		return result;
	}
	
	private List<String> buildValidationExceptionMessages(String message) {
		List<String> messages = new ArrayList<String>();
		
		messages.add(message);
		
		return messages;
	}
	
	/**
	 * A missing domain attribute becomes an empty string, so only an exact "plusworkflow" match
	 * takes the default branch.
	 */
	private boolean isUserUnauthorized(String login, String password, HttpSession session) {
		Authenticator authenticator = null;
		String domainId = StringUtils.defaultString((String)session.getAttribute(DOMAIN_ID_ATTR_NAME));
    	
    	if(domainId.compareTo("plusworkflow") == 0) {
    		authenticator = buildDefaultDomainAuthenticator(login, password, session);
    	}
    	else {
    		authenticator = buildDomainAuthenticator(domainId, login, password, session);
    	}
    	
    	return !authenticator.authenticate();
	}
	
	/**
	 * Authenticates the login exactly as entered, using the PLUSWORKFLOW login type.
	 */
	private Authenticator buildDefaultDomainAuthenticator(String login, String password, HttpSession session) {
		WorkflowPrincipal principal = new WorkflowPrincipal(login, password);
		return new SharkAuthenticator(principal, session, AuthenticationInterceptor.LoginType.PLUSWORKFLOW);
	}
	
	/**
	 * Looks up DomainService from the Spring context rather than by injection, then loads the
	 * domain by its numeric id. The principal carries the login stripped of its domain prefix,
	 * plus the domain id and name.
	 */
	private Authenticator buildDomainAuthenticator(String domainId, String login, String password, HttpSession session) {
		DomainService domainService = (DomainService) SpringContext.getBean(DomainService.class);
        Domain domain = domainService.getDomain(new Long(domainId));
        String loginWithoutDomain = getLoginWithoutDomain(login);

    	WorkflowPrincipal principal = new WorkflowPrincipal(loginWithoutDomain, password, domainId, domain.getDomainName());
        return new LdapAuthenticator(principal, session);
	}
	
	private String getLoginWithoutDomain(String login) {
		// The limit of 2 splits only at the first "/". For example, "dom/a/b" gives "a/b", and
		// "dom/" gives an empty string because the second element is "".
		String[] splittedLogin = login.split(USER_DOMAIN_SPLIT_SIGN, 2);
		if(splittedLogin.length == 2) {
			return splittedLogin[1];
		}
		
		return login;	
	}
	
	private String buildAuthorizationFailedMessage(Locale locale) {
		// The period is appended after translation, so the translated text itself carries no
		// trailing period.
		return formTranslator.translateMessage(locale, "Autoryzacja_zakonczona_niepomyslnie") + ".";
	}
	
	/**
	 * On success, only confirmations and the forward URL are copied. On failure, errors, messages,
	 * callback validators and error cells are copied instead, so the client reads one set or the
	 * other depending on the success flag.
	 */
	private AcceptActivityResult finalizeActivityAcceptance(ActivityAcceptance activityAcceptance) {
		AcceptActivityResult result = new AcceptActivityResult();
		
		if(activityAcceptance.isSuccess()) {
			result.setConfirmations(activityAcceptance.getConfirmations());
			result.setForwardUrl(activityAcceptance.getForwardUrl());
			result.setSuccess(true);
		}
		else {
			result.setSuccess(false);
			result.setErrors(activityAcceptance.getErrors());
			result.setMessages(activityAcceptance.getMessages());
			result.setCallbackValidators(activityAcceptance.getCallbackValidators());
			result.setErrorCells(activityAcceptance.getErrorCells());
		}
		
		return result;
	}
	
	/**
	 * When checkForm is absent, Spring binds the primitive boolean to false; skipConfirmations
	 * above is handled the same way.
	 */
	@RequestMapping(value="/validateComboBoxes", method = RequestMethod.POST)
    public @ResponseBody ComboBoxesValidationResult validateComboBoxes(HttpServletRequest request, 	@RequestParam("processId") String processId, 
																									@RequestParam("activityId") String activityId, 
																									@RequestParam(value = "checkForm", required=false) boolean checkForm) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		
		ComboBoxesValidation comboBoxesValidation = formService.validateComboBoxes(processId, activityId, userId, request.getParameterMap(), checkForm, locale);
		return finalizeComboBoxesValidation(comboBoxesValidation);
    }
	
	/**
	 * Mirrors finalizeActivityAcceptance: a success result carries only the flag, while a failure
	 * carries errors, messages and error cells.
	 */
	private ComboBoxesValidationResult finalizeComboBoxesValidation(ComboBoxesValidation comboBoxesValidation) {
		ComboBoxesValidationResult result = new ComboBoxesValidationResult();
		
		if(comboBoxesValidation.isSuccess()) {
			result.setSuccess(true);
		}
		else {
			result.setSuccess(false);
			result.setErrors(comboBoxesValidation.getErrors());
			result.setMessages(comboBoxesValidation.getMessages());
			result.setErrorCells(comboBoxesValidation.getErrorCells());
		}
		
		return result;
	}
}
