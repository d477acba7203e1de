package com.fentanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fentanix.app.common.XListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the forum, post and picture job tests do as the host or the user would. */
abstract class ForumJobsBase extends AppTestBase {

    static PostList openThread(int tid) {
        return open(PostList.class, new Intent(app(), PostList.class).putExtra("tid", tid));
    }

    static ThreadList openForum(int fid, String name) {
        return open(ThreadList.class, new Intent(app(), ThreadList.class).putExtra("fid", fid).putExtra("navName", name));
    }

    /** The HTML that PostList last gave its WebView. */
    static String page(Activity postList) {
        return shadowOf((WebView) postList.findViewById(R.id.post_list_html)).getLastLoadDataWithBaseURL().data;
    }

    /** Calls window.jsClick.name(arg), as a link of the page does. */
    static void js(Activity postList, String name, Object arg) throws Exception {
        Object jsClick = shadowOf((WebView) postList.findViewById(R.id.post_list_html)).getJavascriptInterface("jsClick");
        for (Method m : jsClick.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(jsClick, arg);
            }
        }
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The 确定 button of the last dialog. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void chooseItem(int which) {
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Hands the result that a finished activity set back to the activity that started it. */
    static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The ids of the rows of a list (its header and footer left out). */
    static List<Integer> tids(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.thread_list);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row != null) {
                ids.add(((com.fentanix.app.bean.BaseThread) row).getTid());
            }
        }
        return ids;
    }

    /** The list scrolled to its end and come to rest. */
    static void scrollToEnd(XListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** The list scrolled to its top, a finger drawn down it and lifted. */
    static void pullDown(XListView list) {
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
}
