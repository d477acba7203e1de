package com.fentanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import forumserver.ForumServer;
import mediastore.PictureProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
}
