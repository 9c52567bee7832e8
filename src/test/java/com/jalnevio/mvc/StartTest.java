/*
 * Drives the app's start chain under Robolectric: splash, first-launch guide, agreement, login
 * form and the main screen, plus the stored-login, stale-token and forced-update branches of the
 * splash. Each test builds the splash or login activity, then follows the activities it starts
 * with next, so only one chain is live at a time. Agreement results are passed back by hand with
 * receiveResult, because separately built Robolectric activities do not deliver results to each
 * other. Preferences under "agreement" and UserData act as the state that decides which screen the
 * splash picks.
 */
package com.jalnevio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.jalnevio.backend.Account;
import com.jalnevio.mvc.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start chain — guide, agreement, login and the main screen. */
public class StartTest extends AppTest {

    /**
     * Builds the splash with no agreement preset, so it goes to login only once earlier state
     * allows it.
     */
    private LoginActivity toLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, LoginActivity.class);
    }

    /**
     * Fills phone and password, ticks the checkbox and taps login, then returns the login activity
     * so callers can follow or inspect what it started.
     */
    private Activity login(String phone, String password) {
        LoginActivity login = toLogin();
        type(login, R.id.etPhoneNumber, phone);
        type(login, R.id.etPassword, password);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        tap(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void firstLaunchShowsGuideThenAgreementThenLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GuideActivity guide = next(splash, GuideActivity.class);
        tap(guide, R.id.btnStart);
        // Tapping start must record isFirstOpen as false, or the next splash would show the guide
        // again.
        assertFalse(context.getSharedPreferences("agreement", Context.MODE_PRIVATE).getBoolean("isFirstOpen", true));
        // The guide returns to a new splash, which now skips the guide and opens login.
        LoginActivity login = next(next(guide, SplashActivity.class), LoginActivity.class);

        Intent agreementIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AgreementActivity.class.getName(), agreementIntent.getComponent().getClassName());
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, agreementIntent).setup().get();
        tap(agreement, R.id.btnAgree);
        // Hands the agreement's result to login by hand, since the two activities are not linked.
        shadowOf(login).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        assertTrue(context.getSharedPreferences("agreement", Context.MODE_PRIVATE).getBoolean("isAgree", false));
        // Login stays open after agreeing; compare the refusal test, where it finishes.
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusingTheAgreementClosesLogin() {
        // Marks the guide as seen so the splash goes straight to login.
        context.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putBoolean("isFirstOpen", false).commit();
        LoginActivity login = toLogin();
        Intent agreementIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, agreementIntent).setup().get();
        tap(agreement, R.id.btnDisagree);
        shadowOf(login).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        assertTrue(login.isFinishing());
        assertFalse(context.getSharedPreferences("agreement", Context.MODE_PRIVATE).getBoolean("isAgree", false));
    }

    @Test
    public void heldAccountLogsInToTheMainScreen() {
        agreed();
        Account account = personalAccount();
        Activity login = login(account.phone, PASSWORD);
        MainActivity main = next(login, MainActivity.class);
        assertNotNull(main.findViewById(R.id.navigation));
        assertEquals(account.phone, UserData.getPhoneNumber(context));
        assertFalse(UserData.getToken(context).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        agreed();
        Account account = personalAccount();
        Activity login = login(account.phone, "wrong-pass");
        // The refusal arrives asynchronously from the server, so the toast is polled rather than
        // read at once.
        waitUntil("the refusal", () -> "密码错误！".equals(lastToast()));
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
    }

    /**
     * The toasts are read straight after each tap with no wait, so all three checks run locally
     * before any request: empty phone, a 7-digit phone against the 11 required, and a 3-character
     * password against the 6 required.
     */
    @Test
    public void loginChecksTheAccountBeforeAskingTheServer() {
        agreed();
        login("", PASSWORD);
        assertEquals("请输入您的账号！", lastToast());
        login("1380000", PASSWORD);
        assertEquals("您输入的账号不足11位！", lastToast());
        login("13800000000", "123");
        assertEquals("您输入的密码不足6位！", lastToast());
    }

    @Test
    public void storedLoginGoesStraightToTheMainScreen() {
        agreed();
        storeLogin(personalAccount());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, MainActivity.class);
    }

    @Test
    public void unknownTokenSendsBackToLogin() {
        agreed();
        // A token the server does not know, so the splash's check fails.
        UserData.setAuthorization(context, "Bearer stale");
        UserData.setToken(context, "stale");
        UserData.setRoleType(context, 3);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
        assertEquals("请重新登录！", lastToast());
        // The rejected token is cleared as well as the screen changed.
        assertTrue(UserData.getToken(context).isEmpty());
    }

    @Test
    public void higherForcedVersionOffersTheUpdate() {
        agreed();
        server.appVersionCode = 99;
        server.appForceUpdate = 2;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent[] offer = new Intent[1];
            // The offer is read from the application's started activities, not the splash's; the
            // line below then checks the splash started none itself.
            waitUntil("the update offer", () -> (offer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals(com.jalnevio.autoupdate.ui.UpdateDialogActivity.class.getName(), offer[0].getComponent().getClassName());
            assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
        } finally {
            // Restored in finally so a failed assertion still leaves the server at these values.
            server.appVersionCode = 1;
            server.appForceUpdate = 1;
        }
    }
}
