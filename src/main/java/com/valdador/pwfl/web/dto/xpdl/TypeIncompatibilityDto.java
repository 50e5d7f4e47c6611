/*
 * Lombok-generated value object pairing a process definition id with a variable id; equality and
 * hash code use both fields.
 */
package com.valdador.pwfl.web.dto.xpdl;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class TypeIncompatibilityDto {

	private String processDefId;
	private String variableId;

}
