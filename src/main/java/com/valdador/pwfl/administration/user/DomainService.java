/*
 * Looks up a login domain by its id.
 */
package com.valdador.pwfl.administration.user;

public interface DomainService {

    Domain getDomain(Long id);
}
