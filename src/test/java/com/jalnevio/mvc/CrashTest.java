package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import com.jalnevio.backend.Account;
import com.jalnevio.backend.MailServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 20: CrashHandler (set up by the splash) writes a crash's log and MailManager mails it to the mail stand-in. */
public class CrashTest extends AppTest {

    @Test
    public void uncaughtExceptionIsLoggedAndMailed() throws Exception {
        MailServer mail = MailServer.start();
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Account account = personalAccount();
        mainScreen(account);

        Thread crash = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        crash.start();
        waitUntil("the crash report mailed", () -> !mail.mails.isEmpty());
        crash.join();   // the handler waits 3 s, then hands over to the system

        File[] logs = new File(SplashActivity.APP_PATH + "/log/").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("手机号：" + account.phone) && log.contains("手机型号：" + Build.MODEL) && log.contains("测试崩溃"));
        assertEquals(1, mail.mails.size());
        MailServer.Mail m = mail.mails.get(0);
        assertEquals("示例外呼日志-" + account.phone, m.subject);
        assertTrue(m.body, m.body.contains("手机型号：" + Build.MODEL));
        assertEquals(logs[0].getName(), m.attachmentName);
        assertEquals(log, m.attachment);
    }
}
