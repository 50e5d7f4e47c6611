/*
 * Carries a substitution's id and a flag saying whether it may be deleted.
 */
package com.valdador.pwfl.administration.substitution;

import lombok.Data;

/** A substitution as a row of the delegations list. */
@Data
public class SubstitutionDto {

    private Long id;

    private boolean deletable;
}
