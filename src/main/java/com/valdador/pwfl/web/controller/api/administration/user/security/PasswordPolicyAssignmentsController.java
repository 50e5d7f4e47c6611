/*
 * Reads and writes which password policy profile applies globally and to each user group. Reads
 * turn service entities into ProfileAssignmentDto rows: group rows come from user-defined and
 * built-in assignments, each group with no assignment gets a bare row, and the result is sorted by
 * group id. The update endpoint takes the whole edited set as one
 * PasswordPolicyProfileAssignmentsDto. It applies the group changes and then the global choice
 * inside a single Hibernate transaction, and stores an audit record on the request whether the
 * update succeeds or fails.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("password/policy")
public class PasswordPolicyAssignmentsController {
	
	private static final Logger log = LoggerFactory
			.getLogger(PasswordPolicyAssignmentsController.class);

	@Autowired
	private PasswordPolicyService passwordPolicyService;
	
	@Autowired
	private UserGroupFinder groupFinder;
	
	@ResponseBody
	@RequestMapping(value = "assignments/global", method = RequestMethod.GET)
	public ProfileAssignmentDto getGlobalAssignment() {
		GlobalPasswordPolicyProfile globalProfile = passwordPolicyService.getGlobalProfile();
		ProfileAssignmentDto result = new ProfileAssignmentDto();
		
		// There are three outcomes: no global profile gives a row flagged notAssigned; a built-in
		// default profile gives defaultProfile true with its key and name; otherwise the
		// user-defined profile is described by its id and a name looked up from its profile key.
		if (globalProfile != null) {
			if (globalProfile.getDefaultProfile() != null) {
				result.setDefaultProfile(true);
				result.setProfileKey(globalProfile.getDefaultProfile().getProfile().getProfileKey());
				result.setProfileName(globalProfile.getDefaultProfile().getProfile().getName());
			} else {
				// For a user-defined global profile only the id is set, not profileKey, so clients
				// have to match it by id.
				result.setProfileId(globalProfile.getUserProfile().getId());
				result.setProfileName(PasswordPolicyProfile.getName(globalProfile.getUserProfile().getProfileKey()));
			}
		} else result.setNotAssigned(true);
			
		return result;
	}
	
	/**
	 * The steps run in this order because fillGroups checks the rows already collected, so the
	 * real assignments must be gathered first. The sort runs last so that the padding rows fall
	 * into place among them.
	 */
	@ResponseBody
	@RequestMapping(value = "assignments", method = RequestMethod.GET)
	public List<ProfileAssignmentDto> getAllAssignments() {
		List<ProfileAssignmentDto> assignmentsListDto = getUserAndDefaultProfileAssignments();
		fillGroups(assignmentsListDto);
		// Rows are ordered by ascending group id; for example, group ids 5, 2, 9 come back as 2,
		// 5, 9.
		assignmentsListDto.sort((c1, c2) -> Long.compare(c1.getGroupId(), c2.getGroupId()));
		return assignmentsListDto;
    }
	
	/**
	 * Adds a row holding only groupId and groupName for each group from groupFinder that no
	 * existing row references, so that every group appears. The list is changed in place, so it
	 * must be mutable. The search is linear for each group, giving groups times rows comparisons.
	 */
	public void fillGroups(List<ProfileAssignmentDto> assignmentsListDto) {
		groupFinder.getAll().forEach(group -> {
			Optional<ProfileAssignmentDto> foundAssignment = assignmentsListDto.stream()
					.filter(assignment -> assignment.getGroupId().equals(group.getObjectId())).findFirst();
			if (!foundAssignment.isPresent())
			{
				assignmentsListDto.add(ProfileAssignmentDto.builder()
						.groupId(group.getObjectId())
						.groupName(group.getName())
						.build());
			}
		});
	}
	
    /**
     * User-defined assignments are added first and built-in ones after, and the defaultProfile
     * flag tells them apart. Built-in rows carry no profileId, while user-defined rows carry both
     * profileId and profileKey.
     */
    private List<ProfileAssignmentDto> getUserAndDefaultProfileAssignments() {
		List<UserPasswordPolicyProfileAssignment> userProfilesAssignments = passwordPolicyService.getAllUserAssignments();
		List<DefaultPasswordPolicyProfileAssignment> defaultAssignments = passwordPolicyService.getAllDefaultAssignments();
		List<ProfileAssignmentDto> result = new LinkedList<>();
		
		result.addAll(userProfilesAssignments.stream().map(assignmentEntity -> {
			Long id = assignmentEntity.getId();
			UserGroup group = assignmentEntity.getGroup();
			UserPasswordPolicyProfile policyProfile = assignmentEntity.getUserProfile();	
			return ProfileAssignmentDto.builder()
					.id(id)
					.defaultProfile(false)
					.profileName(PasswordPolicyProfile.getName(policyProfile.getProfileKey()))
					.groupId(group.getObjectId())
					.groupName(group.getName())
					.profileId(policyProfile.getId())
					.profileKey(policyProfile.getProfileKey())
					.build();
		}).collect(Collectors.toList()));
		
		result.addAll(defaultAssignments.stream().map(defaultAssignmentEntity -> {
			Long id = defaultAssignmentEntity.getId();
			UserGroup group = defaultAssignmentEntity.getGroup();
			DefaultPasswordPolicyProfile defaultProfile = defaultAssignmentEntity.getDefaultProfile();	
			return ProfileAssignmentDto.builder()
					.id(id)
					.defaultProfile(true)
					.profileName(defaultProfile.getProfile().getName())
					.groupId(group.getObjectId())
					.groupName(group.getName())
					.profileKey(defaultProfile.getProfile().getProfileKey())
					.build();
		}).collect(Collectors.toList()));	
		return result;
	}
    
    /**
     * Group and global changes run in one transaction, so an exception from either one rolls back
     * the whole set. The audit record is placed in the request attribute "audit" in both outcomes,
     * and on failure the exception is then rethrown.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value="assignments/update", method = RequestMethod.POST)
    public void updateAssignments(HttpServletRequest request, @RequestBody PasswordPolicyProfileAssignmentsDto profileAssignments) {
    	// The audit params are computed from the request body before any change is made, so they
    	// describe the requested state.
    	final AuditBuilder profilesAssignedAudit = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_PASSWORD_PROFILES_ASSIGNED)
				.params(profileAssignments.getAuditParams());
    	
    	try {
    		TransactionTemplate template = new TransactionTemplate(
					TransactionManagerFactory.getHibernateTransactionManager());
			template.execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(
						TransactionStatus status) {
					// Group assignments are applied before the global one, and both share the
					// transaction opened above.
					updateGroupsAssignments(profileAssignments.getGroupsAssignment());
					updateGlobalAssignment(profileAssignments.getGlobalProfile());
				}

			});
    		request.setAttribute("audit", profilesAssignedAudit.success(true).build());
    	} catch(Exception ex) {
    		log.error(ex.getMessage(), ex);
    		request.setAttribute("audit", profilesAssignedAudit.success(false).build());
    		throw ex;
    	}
    }

	/**
	 * Applies group rows in three passes. Rows flagged notAssigned are removed first. Built-in
	 * profiles are then assigned, resolved by enum name from profileKey. Finally user-defined
	 * profiles are assigned by profileId. Each row matches exactly one of the three filters. If a
	 * profileKey names no DefaultPasswordPolicyProfile constant, valueOf throws
	 * IllegalArgumentException, which aborts the transaction.
	 */
	private void updateGroupsAssignments(List<ProfileAssignmentDto> groupsAssignments) {
		groupsAssignments.stream()
						 .filter(assignment -> assignment.getNotAssigned())
						 .forEach(assignment ->	{
							passwordPolicyService.removeProfileForGroup(assignment.getGroupId());		
					});

		groupsAssignments.stream()
		 .filter(assignment -> !assignment.getNotAssigned())
		 .filter(assignment -> assignment.getDefaultProfile())
		 .forEach(assignment ->	{
			 passwordPolicyService.assignDefaultProfileForGroup(assignment.getGroupId(),
					 DefaultPasswordPolicyProfile.valueOf(assignment.getProfileKey()));
	});
		
		groupsAssignments.stream()
		 .filter(assignment -> !assignment.getNotAssigned())
		 .filter(assignment -> !assignment.getDefaultProfile())
		 .forEach(assignment ->	{
			 passwordPolicyService.assignUserProfileForGroup(assignment.getGroupId(),
					 assignment.getProfileId());
	});
	}

	/**
	 * Either removes the global profile, or assigns one profile and passes null for the other: a
	 * built-in profile found by its profileKey enum name, or a user-defined profile loaded by
	 * profileId.
	 */
	private void updateGlobalAssignment(ProfileAssignmentDto global) {
		if (global.getNotAssigned())
		{
			passwordPolicyService.removeGlobalProfile();
		}
		else 
		{
			DefaultPasswordPolicyProfile defaultProfile = null;
			UserPasswordPolicyProfile userProfile = null;
			
			if (global.getDefaultProfile())
				defaultProfile = DefaultPasswordPolicyProfile.valueOf(global.getProfileKey());
			else
				userProfile = passwordPolicyService.get(global.getProfileId());
			
			passwordPolicyService.assignGlobalProfile(
					defaultProfile, userProfile);
		}
	}

}
