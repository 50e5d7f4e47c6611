// Stand-in for the component library's mail settings (com.valdador.cuf): the SMTP server, login and sender address.
package com.valdador.cuf.mail;

import lombok.Getter;

@Getter
public class MailConfiguration {

    protected String host;

    protected String smtpPort;

    protected String user;

    protected String password;

    protected String sourceMail;

    protected boolean smtpAuthEnabled;

    protected boolean sslEnabled;

    protected boolean tlsEnabled;
}
