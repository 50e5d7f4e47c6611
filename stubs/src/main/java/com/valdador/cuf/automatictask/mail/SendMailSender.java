// Stand-in for the component library's mail sender of automatic tasks (com.valdador.cuf): HTML mail with the system mail settings.
package com.valdador.cuf.automatictask.mail;

import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.SystemMailConfiguration;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

public class SendMailSender {

    private static final SendMailSender INSTANCE = new SendMailSender();

    public static SendMailSender getInstance() {
        return INSTANCE;
    }

    public void send(String recipient, String subject, String content, List<String> attachments)
            throws IOException, MessagingException {
        new MailSender().send(SystemMailConfiguration.getInstance(), recipient, subject, content, attachments);
    }
}
