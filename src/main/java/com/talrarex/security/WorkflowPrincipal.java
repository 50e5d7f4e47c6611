/*
 * Immutable login data; the two-argument constructor leaves domainId and domainName null for a
 * user with no domain.
 */
package com.talrarex.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Who logs in: login and password, and for a domain (LDAP) user the domain's id and name. */
@Getter
@AllArgsConstructor
public class WorkflowPrincipal {

    private final String login;

    private final String password;

    private final String domainId;

    private final String domainName;

    public WorkflowPrincipal(String login, String password) {
        this(login, password, null, null);
    }
}
