/*
 * Request/response bean pairing a group with a profile, carrying ids, names, key and the default
 * and not-assigned flags; Lombok generates accessors, constructors and builder.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ProfileAssignmentDto {

    private Long id;
    private Long groupId;
    private String groupName;
    private Long profileId;
    private String profileKey;
    private String profileName;
    private Boolean defaultProfile;
    private Boolean notAssigned;
}
