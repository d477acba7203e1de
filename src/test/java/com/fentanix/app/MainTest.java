/*
 * Checks the launcher screen against the server's slide list: the home activity is Main, it shows
 * the 古泉讨论 shortcut and a 登录 button while logged out, and it builds one carousel page and one dot
 * per slide.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;

public class MainTest extends AppTestBase {

    @Test
    public void launcherShowsShortcutsAndOneCarouselPageAndDotPerSlide() throws Exception {
        // The slide count is read from the server before launch, so the page and dot checks follow
        // whatever the server holds.
        int slides = serverGet(server.url() + "/getSlides").getJSONArray("rows").length();
        Activity home = launch();
        assertTrue(home instanceof Main);
        assertEquals("古泉讨论", ((Button) home.findViewById(R.id.forum_discuss)).getText().toString());
        assertEquals("登录", text(home, R.id.nav_right_btn));
        assertTrue(slides > 1);
        assertEquals(slides, ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(slides, ((LinearLayout) home.findViewById(R.id.slide_dots)).getChildCount());
    }
}
