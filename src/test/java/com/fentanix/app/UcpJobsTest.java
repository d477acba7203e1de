/*
 * Drives the user centre and the screens it leads to, comparing what they show with answers read
 * straight from the server through serverGet wherever the figures are not written in. Most tests
 * log in as tester, open a screen from Ucp, then check five rows for the first page, more after
 * scrollToEnd, the footer text, and the activity and tid that a row click starts. Failure tests
 * stop the server between pages and expect the failed page to load once it is back. testerPosts
 * adds a thread through AppApi to give the searches a sixth match.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fentanix.app.bean.PostThread;

import org.json.JSONObject;
import org.junit.Test;

/** The user centre's screens: orders, the user's threads/posts/favourites/follows, profiles, search, about. */
public class UcpJobsTest extends AppTestBase {

    // ---- helpers shared with MessageJobsTest ----

    private Ucp ucp() {
        // Logs in first, so Ucp and every screen opened from it act for tester.
        login("tester", "123456");
        return open(Ucp.class, new Intent());
    }

    /**
     * Returns the activity the button started, for the checks on its class, title and lists.
     */
    private Activity fromUcp(Ucp ucp, int button) throws Exception {
        click(ucp, button);
        return follow(ucp);
    }

    // ---- jobs ----

    @Test
    public void ucpButtonsOpenTheirScreens() throws Exception {
        Ucp ucp = ucp();
        // Each entry holds the button id, the expected activity class and the title in nav_text;
        // all are opened from the same Ucp in turn.
        Object[][] screens = {{R.id.order_buy, OrderList.class, "买入成交"}, {R.id.order_sell, OrderList.class, "卖出成交"},
                {R.id.my_thread, MyThread.class, "主题列表"}, {R.id.my_post, MyPost.class, "回复列表"},
                {R.id.my_fav, MyFav.class, "我收藏的主题"}, {R.id.my_follow, MyFollow.class, "好友新帖"},
                {R.id.mc_list, McList.class, "站内消息"}, {R.id.msg_sys_list, MsgSysList.class, "系统消息"},
                {R.id.ucp_about, About.class, "关于我们"}};
        for (Object[] s : screens) {
            Activity screen = fromUcp(ucp, (Integer) s[0]);
            assertEquals(s[1], screen.getClass());
            assertEquals(s[2], text(screen, R.id.nav_text));
        }
    }

    @Test
    public void orderListsShowRowsFilterByStatusFromPageOneAndLoadMore() throws Exception {
        Ucp ucp = ucp();
        Activity bought = fromUcp(ucp, R.id.order_buy);
        ListView list = (ListView) bought.findViewById(R.id.order_list);
        // Bought orders show five rows at first, and the sixth arrives after load-more with the
        // footer 已加载全部.
        assertEquals(5, rows(list));
        assertEquals("乾隆通宝 一枚", row(list, 0, R.id.order_items));
        assertEquals("订单号:5001", row(list, 0, R.id.order_orderid));
        assertEquals("待付款", row(list, 0, R.id.order_status));
        assertEquals("35.00", row(list, 0, R.id.order_amount));
        scrollToEnd(list);
        assertEquals(6, rows(list));
        assertEquals("已加载全部", footer(list));

        LinearLayout tabs = (LinearLayout) bought.findViewById(R.id.top_scroll_box);
        assertEquals(6, tabs.getChildCount());
        // The fifth of the six status tabs is 已完成, which must narrow the list to two orders.
        Button done = (Button) tabs.getChildAt(4);
        assertEquals("已完成", done.getText().toString());
        done.performClick();
        idle();
        assertEquals(2, rows(list));
        assertEquals("已完成", row(list, 1, R.id.order_status));
        tabs.getChildAt(0).performClick(); // 全部 again: page 1, not the page load-more had reached
        idle();
        assertEquals(5, rows(list));
        assertEquals("订单号:5001", row(list, 0, R.id.order_orderid));
        scrollToEnd(list);
        assertEquals(6, rows(list));

        // The sell list holds only two orders, one page, so its footer already reads 已加载全部 without
        // scrolling.
        ListView sold = (ListView) fromUcp(ucp, R.id.order_sell).findViewById(R.id.order_list);
        assertEquals(2, rows(sold));
        assertEquals("铜元 一枚", row(sold, 0, R.id.order_items));
        assertEquals("已加载全部", footer(sold));
    }

    @Test
    public void myThreadsPostsAndFollowsPageAndOpenTheirThreads() throws Exception {
        Ucp ucp = ucp();
        // Each entry pairs a button with the server path of the same list. The expected counts
        // come from that path's first page: min(5, total) at first, for example 5 when total is 7,
        // and total after scrolling.
        Object[][] lists = {{R.id.my_thread, "/myThreads/1"}, {R.id.my_post, "/myPosts/1"}, {R.id.my_follow, "/myFollows/1"}};
        for (Object[] l : lists) {
            JSONObject first = serverGet(server.url() + l[1] + "?page=1");
            int total = first.getJSONObject("pageinfo").getInt("total");
            Activity screen = fromUcp(ucp, (Integer) l[0]);
            ListView list = (ListView) screen.findViewById(R.id.thread_list);
            assertEquals(Math.min(5, total), rows(list));
            assertEquals(first.getJSONArray("rows").getJSONObject(0).getString("title"), row(list, 0, R.id.thread_title));
            scrollToEnd(list);
            assertEquals(total, rows(list));
            clickRow(list, 0);
            // The row click is checked through the intent it started, without opening it: PostList
            // with the tid of the first row.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(PostList.class.getName(), next.getComponent().getClassName());
            assertEquals(first.getJSONArray("rows").getJSONObject(0).getInt("tid"), next.getIntExtra("tid", 0));
        }
    }

    @Test
    public void myThreadsPostsFollowsAndFavouritesRetryAPageThatFailedToLoad() throws Exception {
        Object[][] lists = {{MyThread.class, 2, R.id.thread_list}, {MyPost.class, 1, R.id.thread_list}, {MyFollow.class, 1, R.id.thread_list},
                {MyFav.class, 1, R.id.fav_list}}; // the seller's threads and the tester's others run to two pages
        for (Object[] l : lists) {
            // Each screen is opened directly with a uid. After five rows the server stops, and the
            // failed page 2 leaves the rows as they were; once the server is back, a second scroll
            // must add rows, so the failed page is fetched again rather than skipped.
            Intent intent = new Intent().putExtra("uid", (Integer) l[1]);
            ListView list = (ListView) open(((Class<?>) l[0]).asSubclass(Activity.class), intent).findViewById((Integer) l[2]);
            assertEquals(5, rows(list));
            serverDown();
            scrollToEnd(list); // page 2 fails
            assertEquals(5, rows(list));
            serverUp();
            scrollToEnd(list);
            assertTrue(rows(list) > 5);
        }
    }

    @Test
    public void myFavouritesPageAndOpenForumsAndThreads() throws Exception {
        Activity favs = fromUcp(ucp(), R.id.my_fav);
        ListView list = (ListView) favs.findViewById(R.id.fav_list);
        assertEquals(5, rows(list));
        // Row 0 is a forum, 拍卖区, and row 5, reached after load-more, is thread 1001; favourites
        // hold forums and threads in one list.
        assertEquals("拍卖区", row(list, 0, R.id.title));
        scrollToEnd(list);
        assertEquals(6, rows(list));
        assertEquals("请教这枚开元通宝的版别", row(list, 5, R.id.title));

        clickRow(list, 0);
        Activity forum = follow(favs);
        assertTrue(forum instanceof ThreadList);
        assertEquals("主题列表", text(forum, R.id.nav_text));
        assertTrue(rows((ListView) forum.findViewById(R.id.thread_list)) > 0);
        // The same favourites list is clicked again while ThreadList is open; this time only the
        // started intent is checked, for PostList and tid 1001.
        clickRow(list, 5);
        Intent thread = shadowOf(favs).getNextStartedActivity();
        assertEquals(PostList.class.getName(), thread.getComponent().getClassName());
        assertEquals(1001, thread.getIntExtra("tid", 0));
    }

    @Test
    public void userHomeShowsProfileAndLeadsToHisThreadsPostsAndMessage() throws Exception {
        login("tester", "123456");
        // Counts and dates are read from the /userHome/2 answer instead of being written in; shown
        // dates must equal those times formatted by Util.getDate as yyyy-MM-dd.
        JSONObject ext = serverGet(server.url() + "/userHome/2").getJSONObject("userExt");
        Intent intent = new Intent(app(), UserHome.class);
        intent.putExtra("uid", 2);
        UserHome home = open(UserHome.class, intent);
        assertEquals("seller的个人主页", text(home, R.id.nav_text));
        assertEquals("seller", text(home, R.id.user_username));
        assertTrue(((ImageView) home.findViewById(R.id.user_avatar)).getDrawable() != null);
        assertEquals("主题：" + ext.getInt("threads"), text(home, R.id.user_threads));
        assertEquals("帖子：" + ext.getInt("posts"), text(home, R.id.user_posts));
        // 1045 is the sum of the two extra credits checked below, 85 + 960.
        assertEquals("积分：1045", text(home, R.id.user_credits));
        assertEquals("高级会员", text(home, R.id.user_gname));
        assertEquals(Util.getDate(ext.getInt("regtime"), "yyyy-MM-dd"), text(home, R.id.user_regtime));
        assertEquals(Util.getDate(ext.getInt("last_timestamp"), "yyyy-MM-dd"), text(home, R.id.user_last_timestamp));
        LinearLayout credits = (LinearLayout) home.findViewById(R.id.credit_box);
        assertEquals(2, credits.getChildCount());
        // The two credit rows are joined in order and searched with contains, so the test passes
        // whichever row holds which credit; the joined text is also the failure message.
        String shown = text(credits.getChildAt(0), R.id.user_creditname) + text(credits.getChildAt(0), R.id.user_extcredit)
                + text(credits.getChildAt(1), R.id.user_creditname) + text(credits.getChildAt(1), R.id.user_extcredit);
        assertTrue(shown, shown.contains("威望：85") && shown.contains("金钱：960"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.signature_box).getVisibility());
        assertEquals("诚信交易，假一赔十", text(home, R.id.user_signature));

        // The full thread list must hold as many rows as the profile's thread count, and its first
        // author must be seller.
        click(home, R.id.his_thread);
        ListView threads = (ListView) follow(home).findViewById(R.id.thread_list);
        scrollToEnd(threads);
        assertEquals(ext.getInt("threads"), rows(threads));
        assertEquals("seller", row(threads, 0, R.id.thread_author));
        click(home, R.id.his_post);
        Activity posts = follow(home);
        assertTrue(posts instanceof MyPost);
        assertEquals(serverGet(server.url() + "/myPosts/2?page=1").getJSONArray("rows").getJSONObject(0).getString("title"),
                row((ListView) posts.findViewById(R.id.thread_list), 0, R.id.thread_title));
        click(home, R.id.his_send);
        assertEquals("seller", text(follow(home), R.id.send_usernames));
    }

    @Test
    public void userHomeWithoutSignatureOrFollowsListsHisThreadsDigestsCountAndUnknownUserGetsServerError() throws Exception {
        Intent intent = new Intent(app(), UserHome.class);
        intent.putExtra("uid", 4);
        // uid 4 has no signature, so its box is GONE; his thread list has one row and his post
        // list five.
        UserHome home = open(UserHome.class, intent);
        assertEquals("老王", text(home, R.id.user_username));
        assertEquals(View.GONE, home.findViewById(R.id.signature_box).getVisibility());
        click(home, R.id.his_thread);
        ListView threads = (ListView) follow(home).findViewById(R.id.thread_list);
        assertEquals(1, rows(threads));
        assertEquals("孙小头的收藏", row(threads, 0, R.id.thread_title));
        click(home, R.id.his_post);
        assertEquals(5, rows((ListView) follow(home).findViewById(R.id.thread_list)));
        // The same intent is reused with a new uid, since putExtra replaces the earlier value.
        intent.putExtra("uid", 1);
        assertEquals("1", text(open(UserHome.class, intent), R.id.user_digests)); // thread 1001 is a digest
        // uid 99 has no user, so the screen shows the server's error, 用户不存在, as a toast.
        intent.putExtra("uid", 99);
        open(UserHome.class, intent);
        assertEquals("用户不存在", toast());
    }

    /** tester posts a thread of that title in forum 503. */
    private static void testerPosts(String title) throws Exception {
        // Posts through AppApi without any screen and checks retcode 0, so a refused post fails
        // here instead of in a later count; tester stays logged in afterwards.
        login("tester", "123456");
        PostThread pt = new PostThread();
        pt.fid = 503;
        pt.title = title;
        pt.content = "请教";
        assertEquals(0, app().getAppApi().postThread(pt).getInt("retcode"));
    }

    @Test
    public void searchListsThreadsWhoseTitleHoldsTheKeywordWithPaging() throws Exception {
        testerPosts("五铢与通宝的区别");
        Search search = open(Search.class, new Intent());
        // The keyword carries spaces on both sides and must still match titles holding 通宝; the new
        // thread is listed first, and the sixth row is thread 1001.
        type(search, R.id.search_kw, " 通宝 ");
        click(search, R.id.search_bbs);
        Activity found = follow(search);
        assertTrue(found instanceof SearchBBS);
        ListView list = (ListView) found.findViewById(R.id.thread_list);
        assertEquals(5, rows(list));
        assertEquals("五铢与通宝的区别", row(list, 0, R.id.thread_title));
        scrollToEnd(list);
        assertEquals(6, rows(list));
        for (int i = 0; i < 6; i++) assertTrue(row(list, i, R.id.thread_title).contains("通宝"));
        clickRow(list, 5);
        assertEquals(1001, shadowOf(found).getNextStartedActivity().getIntExtra("tid", 0));
    }

    @Test
    public void searchRetriesAPageThatFailedToLoad() throws Exception {
        testerPosts("五铢与通宝的区别"); // the sixth thread holding 通宝
        ListView threads = (ListView) open(SearchBBS.class, new Intent().putExtra("kw", "通宝")).findViewById(R.id.thread_list);
        ListView auctions = (ListView) open(SearchPAI.class, new Intent().putExtra("kw", "通宝")).findViewById(R.id.auction_list);
        assertEquals(5, rows(threads));
        assertEquals(5, rows(auctions));
        serverDown();
        scrollToEnd(threads); // page 2 fails
        scrollToEnd(auctions);
        serverUp(); // a fresh server: the thread is posted again
        testerPosts("五铢与通宝的区别");
        // The second scroll of each list must load page 2 and bring six rows to both lists.
        scrollToEnd(threads);
        scrollToEnd(auctions);
        assertEquals(6, rows(threads));
        assertEquals(6, rows(auctions));
    }

    @Test
    public void searchWithASpaceOrAmpersandInTheKeywordListsTheTitlesHoldingIt() throws Exception {
        // The thread title holds a space and an ampersand, and the auction keyword holds a space.
        // Exactly one match each shows the keyword arrived whole, since a bare & in a query string
        // would end the field.
        testerPosts("五铢 & 半两");
        Search search = open(Search.class, new Intent());
        type(search, R.id.search_kw, "人民币 五元");
        click(search, R.id.search_pai);
        ListView auctions = (ListView) follow(search).findViewById(R.id.auction_list);
        assertEquals(1, rows(auctions));
        assertEquals("第二套人民币 五元", row(auctions, 0, R.id.auction_title));
        type(search, R.id.search_kw, "五铢 & 半");
        click(search, R.id.search_bbs);
        ListView threads = (ListView) follow(search).findViewById(R.id.thread_list);
        assertEquals(1, rows(threads));
        assertEquals("五铢 & 半两", row(threads, 0, R.id.thread_title));
    }

    @Test
    public void searchRefusesAKeywordUnderTwoCharacters() {
        Search search = open(Search.class, new Intent());
        // 宝 without its spaces is one character, below the two needed, so the toast reads 关键字太短
        // and no screen starts.
        type(search, R.id.search_kw, " 宝 ");
        click(search, R.id.search_bbs);
        assertEquals("关键字太短", toast());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void aboutRendersTheServersText() throws Exception {
        About about = open(About.class, new Intent());
        // The text rendered in about_html must equal the content field of the getAbout answer.
        assertEquals(serverGet(server.url() + "/getAbout").getString("content"), html(about, R.id.about_html));
    }
}
