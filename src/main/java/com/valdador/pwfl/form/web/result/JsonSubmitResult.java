/*
 * JSON answer that adds a json string to success and message.
 */
package com.valdador.pwfl.form.web.result;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JsonSubmitResult extends SubmitResult {

    private String json;
}
