/*
 * Holds the title, message, no and validator of one confirmation question, set through the
 * generated setters.
 */
package com.valdador.pwfl.form.util.object;

import lombok.Data;

/** A question the user confirms before the activity is accepted; validator is the class that asked. */
@Data
public class Confirmation {

    private String title;

    private String message;

    private String no;

    private String validator;
}
