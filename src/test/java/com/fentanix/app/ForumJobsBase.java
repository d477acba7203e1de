package com.fentanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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

    /** The 确定 button of the last dialog. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void chooseItem(int which) {
        shadowOf(dialog()).clickOnItem(which);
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

}
