/*
 * Stand-in for the mail server the app's crash reports go to (MailManager): SMTP over SSL (SMTPS) with
 * AUTH LOGIN on a free loopback port, holding one mailbox account and keeping the messages it accepts,
 * read from their MIME parts (subject, text body, attachment name and content) for tests to look at.
 * Its certificate is made by the JDK's keytool at start; start() makes the JVM's default SSL context
 * (the phone's) trust it and sets the system properties mvc.mail.host/port/user/password/to that
 * MailManager reads.
 */
package com.jalnevio.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MailServer {
    /** A message the server accepted. */
    public static class Mail {
        public String from, subject, body, attachmentName, attachment;
        public List<String> to;
    }

    private static MailServer instance;

    public final String user = "app@localhost", password = UUID.randomUUID().toString(), mailbox = "dev@localhost";
    public final List<Mail> mails = new CopyOnWriteArrayList<>();
    private final ServerSocket socket;

    public static synchronized MailServer start() {
        if (instance == null) {
            try {
                instance = new MailServer();
            } catch (Exception e) {
                throw new IllegalStateException("mail stand-in could not start", e);
            }
            System.setProperty("mvc.mail.host", "127.0.0.1");
            System.setProperty("mvc.mail.port", String.valueOf(instance.socket.getLocalPort()));
            System.setProperty("mvc.mail.user", instance.user);
            System.setProperty("mvc.mail.password", instance.password);
            System.setProperty("mvc.mail.to", instance.mailbox);
        }
        return instance;
    }

    private MailServer() throws Exception {
        File file = File.createTempFile("mail-stand-in", ".p12");
        file.delete();
        file.deleteOnExit();
        char[] pass = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass), "-alias", "mail",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        socket = ssl.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> session(s), "mail-stand-in");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "mail-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** One SMTP session: EHLO, AUTH LOGIN against the held account, MAIL FROM, RCPT TO, DATA, QUIT. */
    private void session(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            reply(out, "220 127.0.0.1 ESMTP");
            boolean authed = false;
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase(Locale.ROOT);
                if (cmd.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
                    reply(out, "250-127.0.0.1\r\n250 AUTH LOGIN");
                } else if (cmd.equals("AUTH LOGIN")) {
                    reply(out, "334 " + b64("Username:"));
                    String u = unb64(in.readLine());
                    reply(out, "334 " + b64("Password:"));
                    authed = user.equals(u) && password.equals(unb64(in.readLine()));
                    reply(out, authed ? "235 Authentication successful" : "535 Authentication failed");
                } else if (!authed) {
                    reply(out, "530 Authentication required");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    from = address(line);
                    to.clear();
                    reply(out, "250 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    String rcpt = address(line);
                    if (mailbox.equals(rcpt)) to.add(rcpt);
                    reply(out, mailbox.equals(rcpt) ? "250 OK" : "550 No such mailbox");
                } else if (cmd.equals("DATA") && from != null && !to.isEmpty()) {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder raw = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        raw.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    mails.add(parse(from, new ArrayList<>(to), raw.toString()));
                    reply(out, "250 OK");
                } else {
                    reply(out, "503 Bad sequence of commands");
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Reads the message's subject and its MIME parts: the attachment (a part with a filename) and the text body. */
    private static Mail parse(String from, List<String> to, String raw) {
        Mail mail = new Mail();
        mail.from = from;
        mail.to = to;
        Map<String, String> head = headers(raw);
        mail.subject = words(head.get("subject"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(head.getOrDefault("content-type", ""));
        String[] parts = boundary.find() ? raw.substring(raw.indexOf("\r\n\r\n") + 4).split(Pattern.quote("--" + boundary.group(1)))
                : new String[]{raw};
        for (String part : parts) {
            int body = part.indexOf("\r\n\r\n");
            if (body < 0) continue;   // the preamble and the closing "--"
            Map<String, String> ph = headers(part.trim());
            String content = part.substring(body + 4);
            if ("base64".equalsIgnoreCase(ph.get("content-transfer-encoding"))) {
                content = new String(Base64.getMimeDecoder().decode(content.trim()), StandardCharsets.UTF_8);
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(ph.getOrDefault("content-disposition", ""));
            if (name.find()) {
                mail.attachmentName = words(name.group(1));
                mail.attachment = content;
            } else {
                mail.body = content;
            }
        }
        return mail;
    }

    /** The header lines before the first blank line, by lower-case name. */
    private static Map<String, String> headers(String text) {
        Map<String, String> map = new HashMap<>();
        int end = text.indexOf("\r\n\r\n");
        for (String line : text.substring(0, end < 0 ? text.length() : end).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) map.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return map;
    }

    /** Decodes RFC 2047 encoded words (=?charset?B?…?=). */
    private static String words(String text) {
        Matcher m = Pattern.compile("=\\?([^?]+)\\?[Bb]\\?([^?]*)\\?=").matcher(text == null ? "" : text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Base64.getDecoder().decode(m.group(2)), Charset.forName(m.group(1)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String address(String line) {
        String a = line.substring(line.indexOf(':') + 1).trim();
        return a.startsWith("<") && a.endsWith(">") ? a.substring(1, a.length() - 1) : a;
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String line) {
        try {
            return line == null ? null : new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
