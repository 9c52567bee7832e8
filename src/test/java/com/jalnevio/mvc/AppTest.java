package com.jalnevio.mvc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import java.io.IOException;
import java.io.InputStream;
import com.jalnevio.backend.Account;
import com.jalnevio.backend.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: the backend stand-in, starting the app and following its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "secret123";
    protected BackendServer server;
    protected Context context;

    @Before
    public void startBackend() {
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    private static boolean outsideImagesReplaced;

    /**
     * Images of outside addresses (the avatar under the code's fixed portrait address) fail at once instead of going out.
     * One Glide serves the whole run: torn down between tests, it would leave the previous test's pending loads on stopped executors.
     */
    @Before
    public void noOutsideImages() {
        if (outsideImagesReplaced) return;
        outsideImagesReplaced = true;
        Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                        return new LoadData<>(new ObjectKey(url), new DataFetcher<InputStream>() {
                            @Override
                            public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                                callback.onLoadFailed(new IOException("no outside address in tests: " + url));
                            }

                            @Override
                            public void cleanup() {
                            }

                            @Override
                            public void cancel() {
                            }

                            @Override
                            public Class<InputStream> getDataClass() {
                                return InputStream.class;
                            }

                            @Override
                            public DataSource getDataSource() {
                                return DataSource.REMOTE;
                            }
                        });
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    /** A personal account the stand-in holds, with a unique phone number. */
    protected Account personalAccount() {
        String phone = "138" + String.format("%08d", server.nextId());
        return server.addAccount(phone, "", PASSWORD, 3, 1, "张三");
    }

    /** Stores a login of the account as LoginActivity does, so the app starts logged in. */
    protected void storeLogin(Account account) {
        String[] session = server.login(account);
        com.jalnevio.mvc.util.UserData.setAuthorization(context, session[0]);
        com.jalnevio.mvc.util.UserData.setToken(context, session[1]);
        com.jalnevio.mvc.util.UserData.setRoleType(context, account.roleType);
        com.jalnevio.mvc.util.UserData.setPhoneNumber(context, account.phone);
        com.jalnevio.mvc.util.UserData.setUserId(context, account.id);
    }

    /** Starts the app logged in as the account and returns the main screen it reaches, once it has today's membership. */
    protected MainActivity mainScreen(Account account) {
        agreed();
        storeLogin(account);
        MainActivity main = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        membership();
        return main;
    }

    /** Waits for the main screen's daily membership reply (166), which it stores with the day under "GET_EXPIRE". */
    protected void membership() {
        waitUntil("the membership", () -> com.jalnevio.mvc.util.Common.getToday().equals(com.jalnevio.mvc.call.CallUtil.getValue(context, "GET_EXPIRE")));
    }

    /** Opens a page of the main screen's bottom navigation: 0 home menu, 1 tasks, 2 leads, 3 mine. */
    protected androidx.fragment.app.Fragment page(MainActivity main, int index) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(index);
        shadowOf(Looper.getMainLooper()).idle();
        return index == 0 ? null : main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> !f.isHidden()).findFirst().orElse(null);
    }

    /** Marks the first launch, guide and agreement as done. */
    protected void agreed() {
        context.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstOpen", false).putBoolean("isAgree", true).commit();
    }

    /** Idles the main looper (and its delayed tasks) until the condition holds, waiting for network replies. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // counted in real time too: Robolectric's clock only moves with the looper, and a busy machine answers slowly
        long deadline = System.currentTimeMillis() + 60_000;
        for (int i = 0; i < 1000 || System.currentTimeMillis() < deadline; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what + " (last toast: " + lastToast() + ")");
    }

    /** Waits for the activity to start another screen and builds that screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitUntil(expected.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) {
                started[0] = shadowOf(from).getNextStartedActivity();
                return true;
            }
            if (i != null) shadowOf(from).getNextStartedActivity();   // another screen on the way
            return false;
        });
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ShadowToast.getTextOfLatestToast();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The first list in a view tree (the list a choice dialog holds as its own view). */
    protected static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Picks an entry of the open chooser (Control.DataChoice) by its title. */
    protected void choose(String title) {
        ListView list = findList(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> item = (java.util.Map<String, Object>) list.getAdapter().getItem(i);
            if (title.equals(item.get("ListItemTitle"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private static long lastTap;

    /** Taps a view; waits out the app's 800 ms double-tap guard (Common.isNotFastDoubleClick) first. */
    protected void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        tap(v);
    }

    /** Taps a view; waits out the app's 800 ms double-tap guard (Common.isNotFastDoubleClick) first. */
    protected void tap(View v) {
        long last = lastTap;
        try {   // the app's guard is shared: code clicks move it too
            java.lang.reflect.Field guard = com.jalnevio.mvc.util.Common.class.getDeclaredField("lastClickTime");
            guard.setAccessible(true);
            last = Math.max(last, guard.getLong(null));
        } catch (ReflectiveOperationException ignored) {
        }
        long wait = last + 810 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTap = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();   // what the screen had queued meanwhile (timer ticks, replies) runs first, as on a device
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the home-menu item with the given title and returns the screen it starts. */
    protected <T extends Activity> T openHome(MainActivity main, int title, Class<T> screen) {
        android.widget.GridView grid = main.findViewById(R.id.gvHome);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemName").equals(title)) {
                grid.performItemClick(null, i, i);
                return next(main, screen);
            }
        }
        throw new AssertionError("no home item " + main.getString(title));
    }

    /** A device's content provider that a test installs: it keeps nothing but what a subclass adds. */
    public abstract static class DeviceProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
