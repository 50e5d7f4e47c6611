// Stand-in for the component library's system mail settings (com.valdador.cuf): read from the program's system parameters.
package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

public class SystemMailConfiguration extends MailConfiguration {

    /** The settings as they are stored now (DEFAULTMAILMESSAGEHANDLER_* system parameters). */
    public static MailConfiguration getInstance() {
        SystemMailConfiguration cfg = new SystemMailConfiguration();
        cfg.host = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
        cfg.smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
        cfg.user = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        cfg.password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        cfg.sourceMail = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
        cfg.smtpAuthEnabled = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH);
        cfg.sslEnabled = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL);
        cfg.tlsEnabled = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS);
        return cfg;
    }
}
