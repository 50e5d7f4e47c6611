// Stand-in for the component library's mail sender (com.valdador.cuf): sends HTML mail with attachments over SMTP (javax.mail).
package com.valdador.cuf.mail;

import com.talrarex.email.MailClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

public class MailSender {

    /** One message to each recipient, its body the template with the variables filled in. */
    public void send(MailConfiguration cfg, TemplateMailContent content, List<String> recipients)
            throws IOException, MessagingException {
        String body = new String(Files.readAllBytes(Paths.get(content.getTemplatePath())), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> variable : content.getVariables().entrySet()) {
            body = StringUtils.replace(body, "@" + variable.getKey() + "@", StringUtils.defaultString(variable.getValue()));
        }
        for (String recipient : recipients) {
            send(cfg, recipient, content.getSubject(), body, content.getAttachments());
        }
    }

    /** An HTML message with the files of the given paths attached. */
    public void send(MailConfiguration cfg, String recipient, String subject, String body, List<String> attachments)
            throws IOException, MessagingException {
        Session session = MailClient.createSession(cfg.getHost(), cfg.getSmtpPort(), cfg.isSmtpAuthEnabled(),
                String.valueOf(cfg.isSslEnabled()), String.valueOf(cfg.isTlsEnabled()), cfg.getUser(), cfg.getPassword());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(cfg.getSourceMail()));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtils.defaultString(recipient)));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(body, "text/html; charset=UTF-8");
        multipart.addBodyPart(text);
        if (attachments != null) {
            for (String path : attachments) {
                MimeBodyPart file = new MimeBodyPart();
                file.attachFile(new File(path));
                multipart.addBodyPart(file);
            }
        }
        message.setContent(multipart);
        Transport.send(message);
    }
}
