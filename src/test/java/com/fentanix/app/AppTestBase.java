package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentanix.app.common.XListView;

import forumserver.ForumServer;
import mediastore.PictureProvider;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a fresh forum server for each test and points the app at it; AsyncTasks run inline and
 * idle() hands their results to the main thread, as the host's looper would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start();
        System.setProperty("fentanix.api", server.url());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Robolectric.buildContentProvider(PictureProvider.class).create("media");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The server goes away, as when the network is lost. */
    protected void serverDown() {
        server.stop();
    }

    /** A fresh server comes back at the same address. */
    protected void serverUp() throws Exception {
        server = ForumServer.start(URI.create(System.getProperty("fentanix.api")).getPort());
    }

    protected static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The manifest's launcher activity, started as the host starts it. */
    protected static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The activity that the given one started last, opened as the host would open it. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in through the Login screen, as a user would. */
    protected static void login(String username, String password) {
        Login login = open(Login.class, new Intent());
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        click(login, R.id.login_submit);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Scrolls an XListView to its end and lets it settle, which asks for the next page. */
    protected static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        ((XListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** Pulls an XListView down from its top, which refreshes it. */
    protected static void pullDown(XListView list) {
        list.setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        int[][] moves = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 3000 },
                { MotionEvent.ACTION_UP, 3000 } };
        for (int[] m : moves) {
            list.onTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
        }
        idle();
    }

    /**
     * With the server lost, a pull ends its refresh and the next page fails; once a server is back,
     * scrolling again asks for that page.
     */
    protected void refreshAndPageAcrossALostServer(XListView list) throws Exception {
        serverDown();
        pullDown(list);
        assertEquals("下拉可以刷新", text(list, R.id.xlistview_tips));
        scrollToEnd(list);
        serverUp();
        scrollToEnd(list);
    }

    protected static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static String row(ListView list, int i, int id) {
        return text(list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list), id);
    }

    protected static void clickRow(ListView list, int i) {
        int p = i + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle();
    }

    protected static String footer(ListView list) {
        return text(list.getAdapter().getView(list.getCount() - 1, null, list), R.id.load_more_tips);
    }

    protected static String html(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    /** A call to the server as the logged-in user, beside the app. */
    protected static JSONObject serverGet(String url) throws Exception {
        URLConnection c = new URL(url).openConnection();
        c.setRequestProperty("Cookie", "fentanix_auth=" + app().getUserInfo().getCookie().replace("+", "%2B"));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
