package com.jalnevio.mvc.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * 发送带附件的邮件（崩溃日志）。通过SMTPS（SSL，AUTH LOGIN）直接连邮件服务器，在后台线程发送.
 * 服务器、端口、账号、密码和收件人由系统属性 mvc.mail.host/port/user/password/to 设置（只读一次）；没有配置时不发送.
 */
public class MailManager {
    /** SMTP服务器，例如 smtp.example.com；为空时不发送 */
    private static final String SMTP_HOST = System.getProperty("mvc.mail.host", "");
    private static final int SMTP_PORT = Integer.getInteger("mvc.mail.port", 465);
    private static final String SMTP_USER = System.getProperty("mvc.mail.user", "");
    private static final String SMTP_PASSWORD = System.getProperty("mvc.mail.password", "");
    /** 收件人 */
    private static final String MAIL_TO = System.getProperty("mvc.mail.to", "");
    private static final int TIMEOUT_MS = 20000;

    private static MailManager instance;

    private MailManager() {
    }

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

    private void send(String subject, String content, String filePath) throws IOException {
        try (Socket socket = SSLSocketFactory.getDefault().createSocket(SMTP_HOST, SMTP_PORT)) {
            socket.setSoTimeout(TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();

            expect(reader, 220);
            command(out, reader, "EHLO localhost", 250);
            command(out, reader, "AUTH LOGIN", 334);
            command(out, reader, b64(SMTP_USER.getBytes(StandardCharsets.UTF_8)), 334);
            command(out, reader, b64(SMTP_PASSWORD.getBytes(StandardCharsets.UTF_8)), 235);
            command(out, reader, "MAIL FROM:<" + SMTP_USER + ">", 250);
            command(out, reader, "RCPT TO:<" + MAIL_TO + ">", 250);
            command(out, reader, "DATA", 354);

            String boundary = "----=_Part_" + System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("From: <").append(SMTP_USER).append(">\r\n");
            sb.append("To: <").append(MAIL_TO).append(">\r\n");
            sb.append("Subject: ").append(encodeWord(subject)).append("\r\n");
            sb.append("MIME-Version: 1.0\r\n");
            sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
            sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
            sb.append(b64Lines(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8)));
            File file = filePath == null ? null : new File(filePath);
            if (file != null && file.isFile()) {
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Type: application/octet-stream; name=\"").append(encodeWord(file.getName())).append("\"\r\n");
                sb.append("Content-Transfer-Encoding: base64\r\n");
                sb.append("Content-Disposition: attachment; filename=\"").append(encodeWord(file.getName())).append("\"\r\n\r\n");
                sb.append(b64Lines(readFile(file)));
            }
            sb.append("--").append(boundary).append("--\r\n");
            sb.append(".\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            expect(reader, 250);
            command(out, reader, "QUIT", 221);
        }
    }

    private static void command(OutputStream out, BufferedReader reader, String line, int expected) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        expect(reader, expected);
    }

    /** 读一条（可能多行的）应答，状态码不符时抛出 */
    private static void expect(BufferedReader reader, int expected) throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                throw new IOException("邮件服务器断开了连接");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (!line.startsWith(String.valueOf(expected))) {
            throw new IOException("邮件服务器应答：" + line);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** 每行76个字符的Base64正文，以空行结束 */
    private static String b64Lines(byte[] data) {
        String encoded = b64(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encoded.length(); i += 76) {
            sb.append(encoded, i, Math.min(encoded.length(), i + 76)).append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /** 中文主题和文件名用 RFC 2047 编码 */
    private static String encodeWord(String text) {
        return "=?UTF-8?B?" + b64((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)) + "?=";
    }
}
