/*
 * Performs the check as one LDAP simple bind through JNDI: a bind that succeeds is the only sign
 * of a correct password, and the context is closed at once.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** Checks the password by binding as login@domain to the domain's LDAP server (ldap://domain). */
public class LdapAuthenticator extends Authenticator {

    private static final Logger log = Logger.getLogger(LdapAuthenticator.class);

    public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session);
    }

    @Override
    public boolean authenticate() {
        // An empty password is refused before binding, because a simple bind with no credentials
        // can succeed as an anonymous bind.
        if (StringUtils.isEmpty(principal.getPassword())) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + principal.getDomainName());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal.getLogin() + "@" + principal.getDomainName());
        env.put(Context.SECURITY_CREDENTIALS, principal.getPassword());
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (NamingException e) {
            log.info("Nieudana autoryzacja w domenie " + principal.getDomainName() + ": " + e.getMessage());
            return false;
        }
    }
}
