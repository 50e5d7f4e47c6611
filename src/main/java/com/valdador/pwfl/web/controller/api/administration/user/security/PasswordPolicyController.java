/*
 * Exposes password policy profiles over HTTP. It resolves the profile that applies to a user,
 * lists built-in and user-defined profiles together, creates, updates and deletes user-defined
 * profiles, and reorders their priorities. Built-in profiles come from the
 * DefaultPasswordPolicyProfile enum and are only read here. Every write goes through
 * PasswordPolicyService on UserPasswordPolicyProfile entities, with PasswordPolicyProfile as the
 * transfer shape. Each write stores an audit record, marked as success or failure, in the request
 * attribute "audit".
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.customform.ControllerResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("password/policy")
public class PasswordPolicyController {
	
	private static final Logger log = LoggerFactory.getLogger(PasswordPolicyController.class);

	@Autowired
	private PasswordPolicyService passwordPolicyService;
	
	@Autowired
	private PasswordPolicyResolverService resolverService;
	
	@Autowired
	private UserService userService;
	
	/**
	 * A missing user makes Assert.notNull throw IllegalArgumentException, which is not caught
	 * here. When the resolver finds no profile the response is still 200 OK, only with an empty
	 * body, so callers must read an empty body as no policy.
	 */
	@ResponseBody
	@RequestMapping(value = "profile", method = RequestMethod.GET)
    public ResponseEntity<PasswordPolicyProfile> getProfileForUser(@RequestParam("username") String username) {
    	
		User user = userService.getUser(username, new String[]{"groups"});
		Assert.notNull(user);
		
		Optional<PasswordPolicyProfile> profile = resolverService.getForUser(user);
		if (profile.isPresent())
			return new ResponseEntity<PasswordPolicyProfile>(profile.get(), HttpStatus.OK);

		return new ResponseEntity<PasswordPolicyProfile>(HttpStatus.OK);
	}

	/**
	 * Lists every built-in enum constant, then each stored user profile converted through
	 * PasswordPolicyProfile.create. Collections.sort then orders the combined list by
	 * PasswordPolicyProfile's natural ordering.
	 */
	@ResponseBody
	@RequestMapping(value = "profiles", method = RequestMethod.GET)
    public List<PasswordPolicyProfile> getAllProfiles() {
		List<PasswordPolicyProfile> result = new LinkedList<>();
		Arrays.asList(DefaultPasswordPolicyProfile.values())
		.forEach(defaultProfile -> {
			result.add(defaultProfile.getProfile());
		});
		passwordPolicyService.findAllUserProfiles().forEach(userProfile -> {
			result.add(PasswordPolicyProfile.create(userProfile));
		});
		
		Collections.sort(result);
		return result;
	}
	
    /**
     * Only an IllegalArgumentException becomes a 406 NOT_ACCEPTABLE response carrying the message
     * in ControllerResult. Any other exception leaves the method without setting an audit
     * attribute. Success answers 201 CREATED.
     */
    @ResponseBody
    @RequestMapping(value="profile/create", method = RequestMethod.POST)
    public ResponseEntity<ControllerResult> createProfile(HttpServletRequest request, @RequestBody PasswordPolicyProfile passwordProfileDto) {
    	final AuditBuilder profileCreatedAudit = AuditBuilder
    			.getInstance()
    			.type(AuditTypes.AUDIT_PASSWORD_PROFILE_CREATED)
    			.params(passwordProfileDto.getAuditParams());
    	try {
			 UserPasswordPolicyProfile profile = passwordProfileDto.toNewEntity();
			 passwordPolicyService.create(profile);
			 request.setAttribute("audit", profileCreatedAudit.success(true).build());
			 return new ResponseEntity<ControllerResult>(new ControllerResult(true), HttpStatus.CREATED);
   	 }
    	catch(IllegalArgumentException ex){
    		log.error(ex.getMessage(), ex);
    		request.setAttribute("audit", profileCreatedAudit.success(false).build());
    		return new ResponseEntity<ControllerResult>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
    	}
   }
    
    /**
     * Loads the stored entity, copies the DTO fields onto it with fillEntity, then saves it. An
     * unknown id fails the Assert with an IllegalArgumentException and takes the same 406 path as
     * a validation error, with a message such as "Profile 42 does not exist".
     */
    @ResponseBody
    @RequestMapping(value="profile/update", method = RequestMethod.POST)
    public ResponseEntity<ControllerResult> updateProfile(HttpServletRequest request, @RequestBody PasswordPolicyProfile passwordProfileDto) {
    	final AuditBuilder profileChangedAudit = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_PASSWORD_PROFILE_CHANGED)
				.params(passwordProfileDto.getAuditParams());
    	
    	try {
			 UserPasswordPolicyProfile profile = passwordPolicyService.get(passwordProfileDto.getId());
			 Assert.notNull(profile, "Profile " + passwordProfileDto.getId() + " does not exist");
			 passwordProfileDto.fillEntity(profile);
			 passwordPolicyService.update(profile);
			 request.setAttribute("audit", profileChangedAudit.success(true).build());
			 return new ResponseEntity<ControllerResult>(new ControllerResult(true), HttpStatus.OK);
    	}
    	catch(IllegalArgumentException ex) {
    		log.error(ex.getMessage(), ex);
    		request.setAttribute("audit", profileChangedAudit.success(false).build());
    		return new ResponseEntity<ControllerResult>(new ControllerResult(false, ex.getMessage()), HttpStatus.NOT_ACCEPTABLE);
    	}
   }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value="profile/{profileId}", method = RequestMethod.DELETE)
    public void deleteProfile(HttpServletRequest request, @PathVariable("profileId") Long profileId) {
    	// The audit starts with only the id so that a failure can still be recorded. After a
    	// successful removal, the removed profile's own audit params are added.
    	final AuditBuilder profileChangedAudit = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_PASSWORD_PROFILE_REMOVED)
				.params(ImmutableMap.of("passwordProfileId", profileId));
    	
    	try {
			 // The profile is read and converted before removal so that its details are still at
			 // hand for the audit afterwards.
			 PasswordPolicyProfile toRemove = PasswordPolicyProfile.create(passwordPolicyService.get(profileId));
			 passwordPolicyService.remove(toRemove.getId());
			 request.setAttribute("audit", profileChangedAudit.params(toRemove.getAuditParams()).success(true).build());
    	}
    	catch(Exception ex) {
    		log.error(ex.getMessage(), ex);
    		request.setAttribute("audit", profileChangedAudit.success(false).build());
    		// Rethrowing after the failed audit means the declared 200 status applies only when
    		// removal succeeds.
    		throw ex;
    	}
    }
    
    /**
     * The position of each id in the body becomes its priority. Only profiles whose stored
     * priority differs from their index are saved, and all of them are saved in one transaction.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value="profiles/priorities/update", method = RequestMethod.POST)
    public void updateProfilesPriority(HttpServletRequest request, @RequestBody List<Long> profileIds) {
    	final AuditBuilder prioritiesUpdatedAudit = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_PASSWORD_PROFILE_PRIORITY_CHANGED);
    	try {
    		TransactionTemplate template = new TransactionTemplate(
					TransactionManagerFactory.getHibernateTransactionManager());
			List<UserPasswordPolicyProfile> updated = template.execute(new TransactionCallback<List<UserPasswordPolicyProfile>>() {

				@Override
				public List<UserPasswordPolicyProfile> doInTransaction(
						TransactionStatus status) {
					//updates only if neccessary
					List<UserPasswordPolicyProfile> profilesList = profileIds.stream()
																			 .map(profileId -> passwordPolicyService.get(profileId))
																			 .collect(Collectors.toList());
					List<UserPasswordPolicyProfile> toUpdate = new LinkedList<>();
					// For example, ids [7, 3, 5] with stored priorities 0, 2, 1 leave 7 untouched,
					// set 3 to 1 and 5 to 2, so two profiles are saved.
					for (int i=0; i<profilesList.size(); ++i) {
						UserPasswordPolicyProfile profile = profilesList.get(i);
						if (profile.getPriority().intValue() != i){  
							profile.setPriority(new Long(i));
							toUpdate.add(profile);
						}
					}
					toUpdate.forEach(updatedProfile -> passwordPolicyService.update(updatedProfile));
					return toUpdate;
				}
				  
			});  
			
    		// The audit lists only changed profiles, as key->priority pairs joined by "</br>".
    		// When nothing changed the string is empty.
    		String prioritiesParam = updated.stream().map(profile -> profile.getProfileKey() + "->" + profile.getPriority())
    				.collect(Collectors.joining("</br>"));
			request.setAttribute("audit", prioritiesUpdatedAudit
					.params(ImmutableMap.of("changedPriorities", prioritiesParam))
					.success(true).build());
    	}
    	catch(Exception ex) { 
    		// The failure is recorded before rethrowing, so a rolled-back reorder is still
    		// audited.
    		request.setAttribute("audit", prioritiesUpdatedAudit.success(false).build());
    		log.error(ex.getMessage(), ex);
    		throw ex;
    	}
    }
}
