/*
 * Checks that an uncaught exception on a background thread leaves a crash log under
 * SplashActivity.APP_PATH and, when the mvc.mail.* properties name a reachable server, a mail
 * carrying that log. The first test starts GreenMail with a JVM-wide SSLContext that trusts it,
 * opens the main screen, throws from a fresh thread and polls for the mail. It then compares the
 * log file with the mail's body and attachment. The second test throws an exception with no
 * message and only reads the log files back.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalnevio.backend.Account;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.UUID;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** CrashHandler (set up by the splash) writes a crash's log and MailManager mails it to GreenMail's SMTPS server. */
@ConscryptMode(ConscryptMode.Mode.OFF)   // GreenMail's SMTPS enables cipher suites that only the JDK's own TLS knows
public class CrashTest extends AppTest {

    @Test
    public void uncaughtExceptionIsLoggedAndMailed() throws Exception {
        // Started before the main screen opens, so the port property and the trusted certificate
        // are in place before the app could connect.
        GreenMail mail = startMailServer();
        // The log goes to external storage, so all-files access is granted and the storage
        // reported as mounted before the crash.
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Account account = personalAccount();
        // The main screen is reached first so the app's setup has run before the thread throws.
        mainScreen(account);

        // The thread sets no handler of its own, so its exception goes to the default
        // uncaught-exception handler.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        crash.start();
        // The test polls for the mail rather than joining first, because the crashing thread only
        // ends once the handler hands over.
        waitUntil("the crash report mailed", () -> mail.getReceivedMessages().length > 0);
        crash.join();   // the handler waits 3 s, then hands over to the system

        File[] logs = new File(SplashActivity.APP_PATH + "/log/").listFiles();
        // Exactly one log file is expected; listFiles gives null if the folder was never created,
        // and that fails here.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log text is the assertion message, so a failure prints what was written; it must
        // hold the account's phone, the device model and the exception message.
        assertTrue(log, log.contains("手机号：" + account.phone) && log.contains("手机型号：" + Build.MODEL) && log.contains("测试崩溃"));
        assertEquals(1, mail.getReceivedMessages().length);
        MimeMessage m = mail.getReceivedMessages()[0];
        // The subject is a fixed prefix followed by the account's phone.
        assertEquals("示例外呼日志-" + account.phone, m.getSubject());
        Multipart parts = (Multipart) m.getContent();
        // Two parts: a text body carrying the device model, then the log attached under its file
        // name.
        assertEquals(2, parts.getCount());
        String body = (String) parts.getBodyPart(0).getContent();
        assertTrue(body, body.contains("手机型号：" + Build.MODEL));
        Part attachment = parts.getBodyPart(1);
        assertEquals(logs[0].getName(), attachment.getFileName());
        // The attachment's bytes, decoded as UTF-8 like the file, must equal the log exactly.
        assertEquals(log, new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void crashWithoutAMessageIsLoggedToo() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainScreen(personalAccount());

        Thread crash = new Thread(() -> {
            throw new NullPointerException();
        });
        crash.start();
        crash.join();   // the handler writes the log on the crashing thread before it hands over
        String logs = "";   // the log folder may still hold an earlier test's crash log
        // Every file in the folder is read and joined, so the match succeeds whichever file holds
        // this crash.
        for (File log : new File(SplashActivity.APP_PATH + "/log/").listFiles()) {
            logs += new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        // With no message, the log still names the exception's class.
        assertTrue(logs, logs.contains("java.lang.NullPointerException"));
    }

    /** GreenMail's SMTPS on a free loopback port with one account; the mvc.mail.* settings point at it and this JVM trusts its certificate. */
    private static GreenMail startMailServer() throws Exception {
        // Port 0 with dynamicPort lets GreenMail bind a free port, which is read back below with
        // getSmtps().getPort().
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        // A fresh random password each run; the same value goes into mvc.mail.password.
        String user = "app@localhost", password = UUID.randomUUID().toString();
        mail.setUser(user, user, password);
        mail.start();
        System.setProperty("mvc.mail.host", "127.0.0.1");
        System.setProperty("mvc.mail.port", String.valueOf(mail.getSmtps().getPort()));
        System.setProperty("mvc.mail.user", user);
        System.setProperty("mvc.mail.password", password);
        System.setProperty("mvc.mail.to", "dev@localhost");

        // GreenMail's dummy server socket factory serves its certificate from this key store, and
        // copying those certificates into an empty trust store lets a TLS client accept the
        // server.
        KeyStore serverKeys = ((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty store, which is needed before any entry can be
        // set.
        trusted.load(null, null);
        for (String alias : Collections.list(serverKeys.aliases())) {
            Certificate certificate = serverKeys.getCertificate(alias);
            // Aliases without a certificate are skipped, since setCertificateEntry needs one.
            if (certificate != null) trusted.setCertificateEntry(alias, certificate);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Replacing the process default SSLContext makes connections built on the default socket
        // factory trust the GreenMail certificate.
        SSLContext.setDefault(context);
        return mail;
    }
}
