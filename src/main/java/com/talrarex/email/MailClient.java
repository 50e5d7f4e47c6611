/*
 * Builds one JavaMail Session in the constructor from the SMTP settings and reuses it for every
 * message. sendMessage builds a MIME message with a UTF-8 subject and body, then sends it up to
 * tryCount times in a row, logging each failure and rethrowing the last one.
 */
package com.talrarex.email;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** Sends mail over SMTP with the system's mail settings. */
public class MailClient {

    private static final Logger log = Logger.getLogger(MailClient.class);

    private final Session session;

    private final String fromEmail;

    /**
     * The number of send attempts; a value of 1 or less gives a single attempt, because the first
     * failure already meets attempt >= tryCount.
     */
    private int tryCount = 3;

    /** The mailbox user and the incoming mail server are not needed for sending; debug traces the SMTP session. */
    public MailClient(String user, String smtpUser, String password, String mailServer, String smtpMailServer,
            String smtpPort, String smtpAuth, boolean debug, String fromEmail, String useSSL, String useStartTls) {
        // Boolean.parseBoolean turns auth on only for "true" in any letter case; null or any other
        // text leaves it off.
        this.session = createSession(smtpMailServer, smtpPort, Boolean.parseBoolean(smtpAuth), useSSL, useStartTls, smtpUser, password);
        this.session.setDebug(debug);
        this.fromEmail = fromEmail;
    }

    /** An SMTP session; it authenticates with the user and password only when auth is on. */
    public static Session createSession(String host, String port, boolean auth, String useSSL, String useStartTls,
            String user, String password) {
        Properties props = new Properties();
        // Properties rejects null values, so host, port, useSSL and useStartTls must all be
        // non-null or this throws NullPointerException.
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.ssl.enable", useSSL);
        props.put("mail.smtp.starttls.enable", useStartTls);
        return Session.getInstance(props, !auth ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public void sendMessage(String recipient, String subject, String content, boolean html) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        if (StringUtils.isNotBlank(fromEmail)) {
            message.setFrom(new InternetAddress(fromEmail));
        } else {
            // With no sender configured, JavaMail takes the From address from the session's
            // properties or the local host.
            message.setFrom();
        }
        // parse accepts a comma-separated list, so one call can address several recipients, and a
        // malformed address throws before any send is tried.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        if (html) {
            message.setContent(content, "text/html; charset=UTF-8");
        } else {
            message.setText(content, "UTF-8");
        }
        // The same message is resent at once with no pause; with tryCount 3, failures on attempts
        // 1 and 2 are logged and the third failure is thrown.
        for (int attempt = 1; ; attempt++) {
            try {
                Transport.send(message);
                return;
            } catch (MessagingException e) {
                log.warn("Sending mail to " + recipient + " failed (attempt " + attempt + " of " + tryCount + ")", e);
                if (attempt >= tryCount) {
                    throw e;
                }
            }
        }
    }
}
