/*
 * Carries a full password policy assignment edit, with one row per group plus the global choice,
 * and renders it as audit parameters.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class PasswordPolicyProfileAssignmentsDto {
	private List<ProfileAssignmentDto> groupsAssignment;
	private ProfileAssignmentDto globalProfile;
	
	/**
	 * Builds an insertion-ordered map with the global profile key first, then the assigned groups
	 * as groupName->profileKey pairs joined by "</br>". Rows flagged notAssigned are left out.
	 */
	public Map<String, Object> getAuditParams()
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		params.put("globalProfileAssignments", globalProfile.getProfileKey());
		String groupsAssignmentParam = groupsAssignment.stream()
						 .filter(assignment -> !assignment.getNotAssigned())
						 .map(assignment -> assignment.getGroupName() + "->" + assignment.getProfileKey())
						 .collect(Collectors.joining("</br>"));
		params.put("groupsAssginments", groupsAssignmentParam);		
		return params;
	}
}
