/*
 * Runs the app once to show what it displays. It prints the server URL, the launched activity's
 * class, every visible non-empty text in the view tree, the carousel's page count and the tag of
 * each pager child.
 */
package com.fentanix.app;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: the forum stand-in, then MyApp and the launcher activity under
 * Robolectric, printing what the home screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("forum server: " + server.url());
        Activity home = launch();
        System.out.println("screen: " + home.getClass().getSimpleName());
        print(home.getWindow().getDecorView());
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        System.out.println("carousel pages: " + pager.getAdapter().getCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            System.out.println("  picture: " + pager.getChildAt(i).getTag());
        }
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with all its children, so
     * only text on screen is printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
