/*
 * Plain holder with no checks: each setter stores its argument as given, and MailSender.send reads
 * every field when it builds the session and the message.
 */
package com.garrevan.base.domain;

/**
 * One mail to send through MailSender: the SMTP server and account, the addresses, the text and
 * the files to attach.
 */
public class MailMessage {
    private String mailServerHost;
    /**
     * Kept as text because MailSender puts it straight into the mail.smtp.port property; 25 stays
     * until setMailServerPort is called.
     */
    private String mailServerPort = "25";
    /**
     * With the default false, MailSender sets mail.smtp.auth to "false" and gives no
     * authenticator, so the server must take the mail without a login.
     */
    private boolean validate = false;
    /**
     * userName and password are read only when validate is true.
     */
    private String userName;
    private String password;
    /**
     * From and to are each a single address; MailSender parses them with InternetAddress, and a
     * malformed one makes send return false.
     */
    private String fromAddress;
    private String toAddress;
    private String subject;
    /**
     * A null content is sent as an empty text part.
     */
    private String content;
    /**
     * Full file paths; only each path's last element names the attachment, and null means no
     * attachments.
     */
    private String[] attachFileNames;

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    /** Whether the server wants a login (SMTP AUTH). */
    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String[] getAttachFileNames() {
        return attachFileNames;
    }

    public void setAttachFileNames(String[] attachFileNames) {
        this.attachFileNames = attachFileNames;
    }
}
