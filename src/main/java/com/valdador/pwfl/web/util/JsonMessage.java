/*
 * Answer of an API call. success is true unless set otherwise, so a default instance reports
 * success with no message or data.
 */
package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.Setter;

/** The JSON answer of an API call: success, a message when it failed, and data when it carries some. */
@Getter
@Setter
public class JsonMessage {

    private boolean success = true;

    private String message;

    private Object data;

    public JsonMessage() {
    }

    public JsonMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
