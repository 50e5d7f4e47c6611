/*
 * SystemProperties looks each constant up by its name() as the parameter_key, so a constant must
 * be named exactly like its stored key.
 */
package com.valdador.pwfl.administration.configuration;

/** System parameters the program itself reads, with the value used while none is stored. */
public enum DefinedSystemParameter {

    AUTHORIZE_USER_FOR_FILE("true"),
    PASSWORD_RECOVERY_ENABLED("false"),
    EMPTY_TASK_USER_NAME(""),
    DEFAULTMAILMESSAGEHANDLER_MAILSERVER("localhost"),
    DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER("localhost"),
    DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO("25"),
    DEFAULTMAILMESSAGEHANDLER_SMTPUSER(""),
    DEFAULTMAILMESSAGEHANDLER_USER(""),
    DEFAULTMAILMESSAGEHANDLER_USERPASSWORD(""),
    DEFAULTMAILMESSAGEHANDLER_EMAIL(""),
    DEFAULTMAILMESSAGEHANDLER_SMTPAUTH("false"),
    DEFAULTMAILMESSAGEHANDLER_USESSL("false"),
    DEFAULTMAILMESSAGEHANDLER_USESTARTTLS("false");

    /**
     * Each default is text, read later as the type the caller asks for: "false" through
     * getBoolean, "25" through getLong.
     */
    private final String defaultValue;

    DefinedSystemParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
