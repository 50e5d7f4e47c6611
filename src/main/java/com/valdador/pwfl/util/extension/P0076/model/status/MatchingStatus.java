/*
 * Holds one matching status string, with a Lombok getter and setter.
 */
package com.valdador.pwfl.util.extension.P0076.model.status;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MatchingStatus {

	private String status;
}
