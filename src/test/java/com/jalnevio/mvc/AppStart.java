/*
 * Drives the app from its splash screen under Robolectric. It marks the agreement as done, can log
 * in a demo account, and then follows the screens each one starts, for up to ten hops. It stops
 * when a screen starts nothing before waitUntil gives up. The screen it settles on has its visible
 * texts printed by a depth-first walk, and its decor view is drawn to target/screen.png.
 */
package com.jalnevio.mvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.backend.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the backend stand-in, then SplashActivity under Robolectric. It follows
 * the screens the app opens until one stays, prints that screen's visible texts and writes
 * target/screen.png. With -Dmvc.login=demo the stand-in holds a demo account that is logged in first.
 * Not named *Test, so `mvn test` leaves it out; run it with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        agreed();
        // Only with the system property mvc.login=demo; otherwise no login is stored before the
        // splash screen starts.
        if ("demo".equals(System.getProperty("mvc.login"))) {
            Account demo = server.addAccount("13800000000", "", PASSWORD, 3, 1, "演示账号");
            storeLogin(demo);
            System.out.println("demo account: " + demo.phone + " / " + PASSWORD);
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The ten-hop cap ends even a chain of screens that keep starting others.
        for (int i = 0; i < 10; i++) {
            Activity from = screen;
            Intent[] next = new Intent[1];
            try {
                // Peeking leaves the intent queued. When waitUntil times out it throws an
                // AssertionError, which here only means the current screen stays.
                waitUntil("the next screen", () -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
            } catch (AssertionError stays) {
                break;
            }
            // Takes the peeked intent off this screen's queue of started activities.
            shadowOf(from).getNextStartedActivity();
            // The class to build comes from the name in the intent's component, and the intent is
            // passed along so its extras reach the new screen.
            screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap takes the size the decor view has after setup.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    private void printTexts(View v) {
        // A hidden or gone view is skipped along with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // An empty field prints its hint in parentheses instead; a field with neither text nor
            // hint prints nothing.
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  (" + hint + ")");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
