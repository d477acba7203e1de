/*
 * Drives the forum screens as a user would against the test server: opening a forum from the home
 * screen, paging, pulling to refresh and filtering its threads, sub-forum tabs, a forum that only
 * holds folders, and the three posting forms. Each test opens an activity through the launcher or
 * ForumJobsBase, acts through clicks, dialogs and typed text, then checks the row ids that tids
 * reads or the HTML a thread page loaded. The expected ids and counts come from the server's
 * seeded data: forum 503 shows five threads at first and seven once fully loaded, and each posting
 * test expects its new thread to get tid 3004.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fentanix.app.bean.PostReply;
import com.fentanix.app.bean.PostThread;
import com.fentanix.app.common.XListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ForumJobsTest extends ForumJobsBase {

    @Test
    public void homeForumButtonListsSubForumsThenThreadsPagedRefreshedAndFiltered() throws Exception {
        Activity home = launch();
        click(home, R.id.forum_discuss);
        // The forum list reached from the 古泉讨论 button carries that button's label in its nav bar
        // and lists three sub-forums, the first being 古钱鉴定.
        Activity forums = follow(home);
        assertEquals("古泉讨论", text(forums, R.id.nav_text));
        ListView forumList = (ListView) forums.findViewById(R.id.forum_list);
        assertEquals(3, forumList.getCount());
        assertEquals("古钱鉴定", text(forumList.getAdapter().getView(0, null, forumList), R.id.forum_name));
        // Clicking that first sub-forum opens a ThreadList titled with its name, whose first load
        // shows five threads starting with 1001.
        shadowOf(forumList).performItemClick(0);
        ThreadList threads = (ThreadList) follow(forums);
        assertEquals("古钱鉴定", text(threads, R.id.nav_text));
        XListView list = (XListView) threads.findViewById(R.id.thread_list);
        assertEquals(5, tids(threads).size());
        assertEquals(1001, (int) tids(threads).get(0));

        // The first scroll to the end adds the last two threads (5 + 2 = 7) with no id repeated,
        // and the footer switches to 已加载全部; the second scroll must leave the count at 7.
        scrollToEnd(list);
        assertEquals(7, tids(threads).size());
        assertEquals(7, tids(threads).stream().distinct().count());
        assertEquals("已加载全部", text(list, R.id.load_more_tips));
        scrollToEnd(list);
        assertEquals(7, tids(threads).size());

        // The reply to 1006 and the new thread go straight through the app's API, not the screens,
        // so they can only reach the list through the pull-down below.
        login("seller", "123456");
        PostReply reply = new PostReply();
        reply.fid = 503;
        reply.tid = 1006;
        reply.content = "汉五铢";
        app().getAppApi().postReply(reply);
        PostThread pt = new PostThread();
        pt.fid = 503;
        pt.title = "新到一枚天启通宝";
        pt.content = "请看";
        int tid = app().getAppApi().postThread(pt).getInt("tid");
        // After the refresh the new thread sits first, ahead of 1001, and the list holds 8 rows:
        // the seven earlier threads plus the new one.
        pullDown(list);
        assertEquals(Arrays.asList(tid, 1001), tids(threads).subList(0, 2));
        assertEquals(8, tids(threads).size());

        // The newest-thread filter puts the new thread first and shows a single page of five, and
        // 1006 must not be second even though it was just replied to.
        click(threads, R.id.filter_newtpc);
        assertEquals(tid, (int) tids(threads).get(0));
        assertTrue(tids(threads).indexOf(1006) != 1);
        assertEquals(5, tids(threads).size());
        // Ordering by last post puts the new thread first and 1006, which has the newest reply,
        // second; a scroll brings the list back to all 8.
        click(threads, R.id.filter_lastpost);
        assertEquals(Arrays.asList(tid, 1006), tids(threads).subList(0, 2));
        scrollToEnd(list);
        assertEquals(8, tids(threads).size());
        // Clearing the filter restores the default order with 1001 first again.
        click(threads, R.id.filter_empty);
        assertEquals(1001, (int) tids(threads).get(0));

        // Position 1 is expected to be 1001, the first thread row after the list's header, so its
        // page must contain that thread's text.
        shadowOf(list).performItemClick(1);
        Activity post = follow(threads);
        assertTrue(post instanceof PostList);
        assertTrue(page(post).contains("请教这枚开元通宝的版别"));
    }

    @Test
    public void threadListEndsAFailedRefreshAndLoadsMoreOnceTheServerIsBack() throws Exception {
        ThreadList threads = openForum(503, "古钱鉴定");
        XListView list = (XListView) threads.findViewById(R.id.thread_list);
        // Whatever the server does during the helper's refresh and paging, the list has to end
        // with all seven threads of forum 503.
        refreshAndPageAcrossALostServer(list);
        assertEquals(7, tids(threads).size());
    }

    @Test
    public void subForumTabsOpenTheSubForumAndTheLabelDoesNothing() throws Exception {
        ThreadList threads = openForum(504, "机制币");
        LinearLayout tabs = (LinearLayout) threads.findViewById(R.id.top_scroll_box);
        assertEquals(3, tabs.getChildCount());
        assertEquals("子版块：", ((Button) tabs.getChildAt(0)).getText().toString());
        // The first child is the 子版块： label, so clicking it must start no activity.
        tabs.getChildAt(0).performClick();
        assertEquals(null, shadowOf(threads).getNextStartedActivity());
        // The second child is the first real tab; it opens 银元, which lists 1102 before 1101 and
        // hides its own tab bar.
        tabs.getChildAt(1).performClick();
        Activity sub = follow(threads);
        assertEquals("银元", text(sub, R.id.nav_text));
        assertEquals(Arrays.asList(1102, 1101), tids(sub));
        assertEquals(View.GONE, sub.findViewById(R.id.top_scroll_view).getVisibility());
    }

    @Test
    public void folderOnlyForumOpensItsForumList() throws Exception {
        // Forum 507 only holds sub-forums, so opening it as a ThreadList has to hand over to a
        // ForumList with the same name and finish itself.
        ThreadList threads = openForum(507, "专题研究");
        Activity forums = follow(threads);
        assertTrue(forums instanceof ForumList);
        assertTrue(threads.isFinishing());
        assertEquals("专题研究", text(forums, R.id.nav_text));
        assertEquals(2, ((ListView) forums.findViewById(R.id.forum_list)).getCount());
    }

    @Test
    public void postButtonOffersTheTypesTheForumAllows() throws Exception {
        // Forum 42 offers three post types in a dialog; choosing item 2, 订单帖, has to start NewInfo
        // with the forum's fid.
        ThreadList paid = openForum(42, "付费发布区");
        click(paid, R.id.nav_right_btn);
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        assertEquals(Arrays.asList("论坛帖", "拍卖帖", "订单帖"), items);
        chooseItem(2);
        Intent next = shadowOf(paid).getNextStartedActivity();
        assertEquals(NewInfo.class.getName(), next.getComponent().getClassName());
        assertEquals(42, next.getIntExtra("fid", 0));

        // In the auction forum 40 the post button has to start NewAuction.
        ThreadList auctions = openForum(40, "拍卖区");
        click(auctions, R.id.nav_right_btn);
        assertEquals(NewAuction.class.getName(), shadowOf(auctions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newThreadWithItsTypeIsListedOnReturnAndAnEmptyTitleIsRefused() throws Exception {
        login("tester", "123456");
        ThreadList threads = openForum(503, "古钱鉴定");
        click(threads, R.id.nav_right_btn);
        Activity form = follow(threads);
        assertTrue(form instanceof NewThread);
        Spinner types = (Spinner) form.findViewById(R.id.post_typeid);
        assertEquals(View.VISIBLE, types.getVisibility());
        assertEquals("交流", types.getAdapter().getItem(2));
        assertEquals(View.GONE, form.findViewById(R.id.pay_info_box).getVisibility());
        // Content is typed but the title is left empty, so submitting must show 标题不能为空 and keep
        // the form open.
        type(form, R.id.post_content, "背星月，求版别。");
        click(form, R.id.nav_right_btn);
        assertEquals("标题不能为空", toast());
        assertTrue(!form.isFinishing());
        type(form, R.id.post_title, "开元通宝背星月");
        // Item 2 of the type spinner is 交流, the type checked above.
        types.setSelection(2);
        click(form, R.id.nav_right_btn);
        assertTrue(form.isFinishing());
        returnTo(threads, form);
        // Back on the list the new thread 3004 is first, and its own page shows the content typed
        // into the form.
        assertEquals(3004, (int) tids(threads).get(0));
        assertTrue(page(openThread(3004)).contains("背星月，求版别。"));
    }

    @Test
    public void auctionThreadIsPostedWithTheChosenTimeLimit() throws Exception {
        login("tester", "123456");
        ThreadList threads = openForum(40, "拍卖区");
        click(threads, R.id.nav_right_btn);
        Activity form = follow(threads);
        assertTrue(form instanceof NewAuction);
        assertEquals(View.GONE, form.findViewById(R.id.post_typeid).getVisibility());
        // 48H is tapped before 24H so that the later choice has to win, which the page's 24小时制
        // confirms.
        click(form, R.id.post_time_limited_48H);
        click(form, R.id.post_time_limited_24H);
        type(form, R.id.post_title, "袁大头三年");
        type(form, R.id.post_content, "原光");
        type(form, R.id.post_price_start, "100.00");
        type(form, R.id.post_price_step, "5.00");
        click(form, R.id.nav_right_btn);
        returnTo(threads, form);
        assertEquals(3004, (int) tids(threads).get(0));
        PostList post = openThread(3004);
        assertTrue(page(post).contains("24小时制") && page(post).contains("￥100.00"));
        // Starting price 100.00 plus one step of 5.00 gives 105.00, the value the bid box on the
        // auction page must be filled with.
        assertEquals("105.00", text(post, R.id.auction_price_input));
    }

    @Test
    public void orderThreadInAFeeForumShowsTheFeeAndTakesThePassword() throws Exception {
        login("tester", "123456");
        ThreadList threads = openForum(42, "付费发布区");
        click(threads, R.id.nav_right_btn);
        chooseItem(2);
        Activity form = follow(threads);
        // In the fee forum the order form shows the payment box with a fee of 5.00.
        assertEquals(View.VISIBLE, form.findViewById(R.id.pay_info_box).getVisibility());
        assertEquals("5.00", text(form, R.id.need_pay_fee));
        type(form, R.id.post_title, "出售：宣统通宝");
        type(form, R.id.post_content, "十枚");
        type(form, R.id.post_info_price, "66.00");
        // A wrong login password must be refused with the payment message; the correct one,
        // 123456, lets the post through.
        type(form, R.id.post_mypassword, "wrong");
        click(form, R.id.nav_right_btn);
        assertEquals("请输入正确的登录密码以支付发帖费用", toast());
        type(form, R.id.post_mypassword, "123456");
        click(form, R.id.nav_right_btn);
        returnTo(threads, form);
        assertEquals(3004, (int) tids(threads).get(0));
        assertTrue(page(openThread(3004)).contains("￥66.00"));
    }

    @Test
    public void postingFormsOpenLoginFirstWhenLoggedOut() throws Exception {
        ThreadList threads = openForum(42, "付费发布区");
        // Each of the three types is tried while logged out; each form has to finish at once and
        // start Login instead.
        for (int type = 0; type < 3; type++) {
            click(threads, R.id.nav_right_btn);
            chooseItem(type);
            Activity form = follow(threads);
            assertTrue(form.isFinishing());
            assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
