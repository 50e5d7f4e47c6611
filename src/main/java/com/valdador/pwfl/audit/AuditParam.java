/*
 * Plain Lombok bean; getters and setters are generated for both fields.
 */
package com.valdador.pwfl.audit;

import lombok.Getter;
import lombok.Setter;

/** One decoded parameter of an audit: its message key and its value. */
@Getter
@Setter
public class AuditParam {

    private String paramName;

    private String paramValue;
}
