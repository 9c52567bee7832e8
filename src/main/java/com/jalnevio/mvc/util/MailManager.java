/*
 * Sends a mail with an optional file attachment over authenticated SMTP with SSL, without waiting
 * for a result. The settings are read from system properties once, when the class loads, into
 * static constants. sendMailWithFile checks them and then starts a new thread that builds the
 * session and the MIME message and hands them to Transport. Any failure in that thread is
 * swallowed, so callers never see an error.
 */
package com.jalnevio.mvc.util;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 发送带附件的邮件（崩溃日志）。通过JavaMail以SMTP over SSL登录邮件服务器，在后台线程发送.
 * 服务器、端口、账号、密码和收件人由系统属性 mvc.mail.host/port/user/password/to 设置（只读一次）；没有配置时不发送.
 */
public class MailManager {
    /** SMTP服务器，例如 smtp.example.com；为空时不发送 */
    private static final String SMTP_HOST = System.getProperty("mvc.mail.host", "");
    /**
     * Integer.getInteger falls back to 465 when the property is missing or is not a valid integer.
     */
    private static final int SMTP_PORT = Integer.getInteger("mvc.mail.port", 465);
    private static final String SMTP_USER = System.getProperty("mvc.mail.user", "");
    private static final String SMTP_PASSWORD = System.getProperty("mvc.mail.password", "");
    /** 收件人 */
    private static final String MAIL_TO = System.getProperty("mvc.mail.to", "");
    /**
     * Held as a string because JavaMail properties are set as strings; the 20000 ms applies to
     * connecting and to each socket read.
     */
    private static final String TIMEOUT_MS = "20000";

    private static MailManager instance;

    private MailManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MailManager getInstance() {
        if (instance == null) {
            instance = new MailManager();
        }
        return instance;
    }

    /**
     * 在后台线程发送邮件：subject为主题，content为正文，filePath的文件作为附件（不存在时只发正文）.
     */
    public void sendMailWithFile(final String subject, final String content, final String filePath) {
        if (SMTP_HOST.isEmpty() || SMTP_USER.isEmpty() || MAIL_TO.isEmpty()) {
            return;
        }
        // Each call starts its own thread, so the caller never blocks on the network and several
        // mails can be in flight at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(subject, content, filePath);
                } catch (Exception ignored) {
                    // 发送失败不影响程序，日志仍保存在本地
                }
            }
        }).start();
    }

    private void send(String subject, String content, String filePath) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_HOST);
        props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
        props.put("mail.smtp.ssl.enable", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.put("mail.smtp.timeout", TIMEOUT_MS);
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(SMTP_USER));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(MAIL_TO));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        // The body is always multipart: one text part, plus a second part only when filePath names
        // an existing regular file.
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // A null content becomes an empty body.
        text.setText(content == null ? "" : content, "UTF-8");
        multipart.addBodyPart(text);
        File file = filePath == null ? null : new File(filePath);
        if (file != null && file.isFile()) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(file);
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);
        // This overload of Transport.send connects with the given user and password, sends the
        // message, and closes the connection.
        Transport.send(message, SMTP_USER, SMTP_PASSWORD);
    }
}
