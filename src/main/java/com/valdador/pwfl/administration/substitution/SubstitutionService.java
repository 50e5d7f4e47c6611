/*
 * Reads the substitutions in which a given user, named by login, is substituted.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;

public interface SubstitutionService {

    List<Substitution> getSubstitutionsForSubstituted(String userName);
}
