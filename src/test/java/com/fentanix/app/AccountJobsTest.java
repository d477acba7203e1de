/*
 * Drives the account screens end to end against the per-test server from AppTestBase: each test
 * opens real activities, clicks their views, lets queued work finish with idle() and then checks
 * toasts, dialogs, saved user data and started intents. Login cases check both the in-memory user
 * and what initUserInfo reads back from preferences, so a change that updates only one of them
 * fails here. Update cases fetch the server's own versionInfo beside the app, so expected titles,
 * descriptions and file names follow the server's data. Storage state, the server's presence and
 * Util.verCode are switched inside single tests to reach the failure branches.
 */
package com.fentanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Login, logout, the home screen's back key and the update check. */
public class AccountJobsTest extends AppTestBase {

    /**
     * String.valueOf on the CharSequence turns a null message into the text "null", so a dialog
     * without a message fails the assertion instead of throwing.
     */
    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Reads the same /checkVersion/and reply the app asks for, so expectations track whatever
     * version, description and URL the server holds.
     */
    private JSONObject versionInfo() throws Exception {
        try (InputStream in = new URL(server.url() + "/checkVersion/and").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("versionInfo");
        }
    }

    @Test
    public void loginFromHomeSavesTheUserAndHomeShowsHisName() throws Exception {
        Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Built from the launch intent like launch(), but the controller is kept so the test can
        // pause and resume Main later.
        ActivityController<Main> home = Robolectric.buildActivity(Main.class, start).setup();
        idle();
        click(home.get(), R.id.nav_right_btn);
        Activity login = follow(home.get());
        assertTrue(login instanceof Login);
        // The spaces check trimming: " tester " must be saved and read back as "tester".
        type(login, R.id.login_username, " tester ");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_submit);
        assertTrue(login.isFinishing());
        assertEquals(1, app().getUserInfo().getUid());
        assertEquals("tester", app().initUserInfo().getUsername()); // read back from the saved prefs
        assertFalse(app().getUserInfo().getCookie().isEmpty());
        // Pausing and resuming makes Main read the user again; its right nav button must then show
        // the user name.
        home.pause().resume();
        assertEquals("tester", text(home.get(), R.id.nav_right_btn));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysLoggedOut() {
        login("tester", "1234567");
        assertEquals("用户名或密码错误", toast());
        assertEquals(0, app().getUserInfo().getUid());
        // The "0" default is also what an absent key yields, so this holds whether nothing was
        // saved or a 0 uid was saved.
        assertEquals("0", app().getPrefs("user.uid", "0"));
    }

    @Test
    public void registerShowsTheRegisterHint() {
        Login login = open(Login.class, new Intent());
        click(login, R.id.login_register);
        assertTrue(message(dialog()).contains("注册"));
    }

    @Test
    public void logoutInUcpClearsTheLogin() {
        login("tester", "123456");
        Ucp ucp = open(Ucp.class, new Intent());
        click(ucp, R.id.ucp_logout);
        assertTrue(ucp.isFinishing());
        assertEquals(0, app().getUserInfo().getUid());
        // initUserInfo rereads preferences, so this proves the saved login is gone, not just the
        // in-memory one.
        assertEquals(0, app().initUserInfo().getUid());
        assertEquals("", app().getUserInfo().getCookie());
    }

    @Test
    public void ucpWhenLoggedOutOpensLoginInstead() {
        Ucp ucp = open(Ucp.class, new Intent());
        assertTrue(ucp.isFinishing());
        // A logged-out Ucp finishes itself and starts Login in its place.
        assertEquals(Login.class.getName(), shadowOf(ucp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOffersTheNewerVersionThenDownloadsAndHandsItToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card the app asks for
        JSONObject v = versionInfo();
        Activity home = launch(); // the check runs 3 s after the carousel
        AlertDialog offer = dialog();
        assertEquals("发现新版本", String.valueOf(shadowOf(offer).getTitle()));
        assertEquals(v.getString("dscr"), message(offer));
        // Accepting the offer starts the download; idle hands the inline task's result to the main
        // thread.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("正在下载新版本", String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(dialog().findViewById(R.id.update_progress) != null);

        // Expected path: the downloads dir plus a name built from the server's version, so a
        // version "2.0" would give a name ending "-2.0.apk".
        File apk = new File(app().getPath("downloads"), "fentanix.app-" + v.getString("version") + ".apk");
        byte[] served;
        try (InputStream in = new URL(v.getString("url")).openStream()) {
            served = in.readAllBytes();
        }
        // Comparing with the bytes served at the offered URL fails on any truncated or altered
        // download.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk, install.getDataString());
    }

    @Test
    public void ucpCheckOffersTheNewerVersion() throws Exception {
        login("tester", "123456");
        Ucp ucp = open(Ucp.class, new Intent());
        click(ucp, R.id.ucp_check_version);
        assertEquals("发现新版本", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals(versionInfo().getString("dscr"), message(dialog()));
    }

    @Test
    public void updateWithoutStorageSaysSoAndDownloadsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        login("tester", "123456");
        Ucp ucp = open(Ucp.class, new Intent());
        click(ucp, R.id.ucp_check_version);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("请确认已插入SD卡", toast());
        // The offer is still the latest dialog: no progress dialog was created, and 351 shows no
        // installer was started.
        assertEquals("发现新版本", String.valueOf(shadowOf(dialog()).getTitle()));
        assertNull(shadowOf(ucp).getNextStartedActivity());
    }

    @Test
    public void updateWhoseDownloadFailsSaysSoAndClosesTheProgress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        login("tester", "123456");
        Ucp ucp = open(Ucp.class, new Intent());
        click(ucp, R.id.ucp_check_version);
        serverDown(); // the network is lost after the offer
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("正在下载新版本", String.valueOf(shadowOf(dialog()).getTitle()));
        // The progress dialog was created (its title is latest) but dismissed after the failure.
        assertFalse(dialog().isShowing());
        assertEquals("下载失败，请重试", toast());
        assertNull(shadowOf(ucp).getNextStartedActivity());
    }

    @Test
    public void ucpCheckSaysLatestWhenTheServersVersionIsNotNewer() throws Exception {
        login("tester", "123456");
        Ucp ucp = open(Ucp.class, new Intent());
        // verCode is static and shared by every test in the JVM, so it is saved here and restored
        // in finally even if the click throws.
        int own = Util.verCode;
        Util.verCode = versionInfo().getInt("verCode"); // an app already at the server's version
        try {
            click(ucp, R.id.ucp_check_version);
        } finally {
            Util.verCode = own;
        }
        // An equal version code counts as not newer.
        assertEquals("已经是最新版本", message(dialog()));
    }

    /**
     * Main ends the process with System.exit(0) on the second press, which would end the test JVM:
     * the exit is caught by a security manager, which Java 17 still allows.
     */
    @Test
    @SuppressWarnings("removal")
    public void homeBackKeyHintsFirstThenEndsTheAppWithinTwoSeconds() throws Exception {
        Activity home = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed (true) and only shows the hint.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", toast());
        assertFalse(home.isFinishing());

        // checkPermission is emptied so installing this manager and every other permission check
        // pass; only checkExit throws, carrying the exit status in its message.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(trap);
        try {
            // Both presses run at once with no clock advance, so the second falls inside the
            // two-second window.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("the second press did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(home.isFinishing());
    }
}
