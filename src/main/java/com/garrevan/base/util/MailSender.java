/*
 * send turns a MailMessage into JavaMail session properties, adds an authenticator only when
 * validation is on, builds a multipart message and hands it to Transport.send. Errors while
 * building or sending the message are logged and reported only as false, so callers learn nothing
 * more than the boolean.
 */
package com.garrevan.base.util;

import com.garrevan.base.domain.MailMessage;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a MailMessage over SMTP: the text as the first part, each attached file as a further part.
 */
public class MailSender {
    private static final String TAG = "MailSender";

    /** True when the server took the mail. */
    public static boolean send(MailMessage mail) {
        Properties props = new Properties();
        props.put("mail.smtp.host", mail.getMailServerHost());
        props.put("mail.smtp.port", mail.getMailServerPort());
        // The auth property and the authenticator both follow isValidate, so a login is tried only
        // when that flag is set.
        props.put("mail.smtp.auth", mail.isValidate() ? "true" : "false");
        MailAuthenticator authenticator = null;
        if (mail.isValidate()) {
            authenticator = new MailAuthenticator(mail.getUserName(), mail.getPassword());
        }
        // Session.getInstance makes a new session on each call, so settings of one mail never
        // carry over to the next.
        Session session = Session.getInstance(props, authenticator);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(mail.getFromAddress()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(mail.getToAddress()));
            // UTF-8 keeps a non-ASCII subject intact.
            message.setSubject(mail.getSubject(), "UTF-8");
            message.setSentDate(new Date());

            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // The text part is always added first, even when the content is null.
            text.setText(mail.getContent() == null ? "" : mail.getContent(), "UTF-8");
            multipart.addBodyPart(text);
            if (mail.getAttachFileNames() != null) {
                for (String name : mail.getAttachFileNames()) {
                    MimeBodyPart part = new MimeBodyPart();
                    // FileDataSource reads the path only when the message is written out, so a
                    // missing file fails inside the try and send returns false.
                    part.setDataHandler(new DataHandler(new FileDataSource(name)));
                    // For example, "/sdcard/log/app.txt" is attached as "app.txt".
                    part.setFileName(new File(name).getName());
                    multipart.addBodyPart(part);
                }
            }
            message.setContent(multipart);
            // true is returned only after Transport.send comes back without throwing, which means
            // the server took the mail.
            Transport.send(message);
            return true;
        } catch (Exception e) {
            LogUtil.logError(TAG, "send failed: " + e.getMessage());
            return false;
        }
    }
}
