/*
 * Exercises private and system messages against the test server: the conversation list McList with
 * its paging and failure handling, the conversation view MsgList and its reply box, the form
 * MsgSend reached from the list, from a post or directly, and the system message list and detail
 * screen. Most tests log in as tester first; mcList combines that login with opening McList.
 * Expected rows come from the server's seeded data (five conversations on the first page, six in
 * all) or, for system messages, from the server's own JSON read through serverGet.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.fentanix.app.common.XListView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Private messages (conversations, sending, replying) and system messages. */
public class MessageJobsTest extends AppTestBase {

    /**
     * Logs in before McList is opened, so its first load is made as tester.
     */
    private McList mcList() {
        login("tester", "123456");
        return open(McList.class, new Intent());
    }

    /** Fills MsgSend's form and submits it with the nav bar's 提交. */
    private static void send(Activity msgSend, String usernames, String content) {
        type(msgSend, R.id.send_usernames, usernames);
        type(msgSend, R.id.send_content, content);
        click(msgSend, R.id.nav_right_btn);
    }

    @Test
    public void conversationsPageAndOpenTheirMessagesAndTakeAReply() throws Exception {
        McList mc = mcList();
        ListView list = (ListView) mc.findViewById(R.id.mc_list);
        assertEquals(5, rows(list));
        assertEquals("管理员", row(list, 0, R.id.mc_rusername));
        assertEquals("欢迎加入泉友论坛！", row(list, 0, R.id.mc_last_title));
        // The first page holds five conversations; one scroll adds the sixth, with seller, and the
        // footer reads 已加载全部.
        scrollToEnd(list);
        assertEquals(6, rows(list));
        assertEquals("已加载全部", footer(list));
        assertEquals("seller", row(list, 5, R.id.mc_rusername));

        // Row 5 opens the conversation with seller, whose page shows both of its messages.
        clickRow(list, 5);
        Activity msgs = follow(mc);
        assertTrue(msgs instanceof MsgList);
        assertTrue(html(msgs, R.id.msg_list_html).contains("那枚开元还在吗？"));
        assertTrue(html(msgs, R.id.msg_list_html).contains("还在的，欢迎出价。"));
        // The reply holds angle brackets; after sending, the box must be empty and the reply must
        // appear after the older message with the brackets escaped as &lt; and &gt;.
        type(msgs, R.id.reply_content, "周末寄出 <包邮>");
        click(msgs, R.id.reply_submit);
        assertEquals("回复成功", toast());
        assertEquals("", text(msgs, R.id.reply_content));
        String html = html(msgs, R.id.msg_list_html);
        assertTrue(html.indexOf("还在的，欢迎出价。") < html.indexOf("周末寄出 &lt;包邮&gt;"));
    }

    @Test
    public void conversationsAndSystemMessagesEndAFailedRefreshAndRetryAFailedPage() throws Exception {
        login("tester", "123456");
        int sysTotal = serverGet(server.url() + "/msgSysList?page=1").getJSONObject("pageinfo").getInt("total");
        // Each entry is the activity, its list's id and the row count expected at the end; system
        // messages are capped at 10 because only one extra page of five is loaded, so a total of
        // 23 expects 10 and a total of 7 expects 7.
        Object[][] screens = {{McList.class, R.id.mc_list, 6}, {MsgSysList.class, R.id.msg_sys_list, Math.min(10, sysTotal)}};
        for (Object[] s : screens) {
            XListView list = (XListView) open(((Class<?>) s[0]).asSubclass(Activity.class), new Intent()).findViewById((Integer) s[1]);
            // With the server gone the pull-down must still end, which the header's return to
            // 下拉可以刷新 shows.
            serverDown();
            pullDown(list);
            assertEquals("下拉可以刷新", text(list.getAdapter().getView(0, null, list), R.id.xlistview_tips));
            scrollToEnd(list); // page 2 fails
            serverUp(); // a fresh server: the login is gone, so the server refuses
            pullDown(list);
            assertEquals("下拉可以刷新", text(list.getAdapter().getView(0, null, list), R.id.xlistview_tips));
            // Only McList is checked for the 请先登录 toast on the refused page.
            if (s[0] == McList.class) {
                scrollToEnd(list); // page 2 refused
                assertEquals("请先登录", toast());
            }
            // After logging in again one scroll has to bring the list to its expected count.
            login("tester", "123456");
            scrollToEnd(list);
            assertEquals(s[2], rows(list));
        }
    }

    @Test
    public void messageSentFromTheListShowsUpOnItsRefresh() throws Exception {
        McList mc = mcList();
        ListView list = (ListView) mc.findViewById(R.id.mc_list);
        click(mc, R.id.nav_right_btn);
        // The request is peeked, not taken, so follow can still find MsgSend, and its intent is
        // kept to hand MsgSend's result back to McList below.
        ShadowActivity.IntentForResult asked = shadowOf(mc).peekNextStartedActivityForResult();
        Activity msgSend = follow(mc);
        send(msgSend, "seller", "开元还留着吗");
        assertEquals("发布成功", toast());
        assertTrue(msgSend.isFinishing());
        // Delivering MsgSend's result code and data as the system would on return has to make
        // McList reload, putting seller's conversation with the new text on top of six rows.
        shadowOf(mc).receiveResult(asked.intent, shadowOf(msgSend).getResultCode(), shadowOf(msgSend).getResultIntent());
        idle();
        assertEquals(6, rows(list));
        assertEquals("seller", row(list, 0, R.id.mc_rusername));
        assertEquals("开元还留着吗", row(list, 0, R.id.mc_last_title));
    }

    @Test
    public void messageSentBeforeTheListFirstLoadedLeavesTheListToItsReload() throws Exception {
        login("tester", "123456");
        serverDown();
        McList mc = open(McList.class, new Intent());
        // The first load fails with the server gone, so the list shows 加载失败; the restarted server
        // has no login, hence the second login.
        assertEquals("加载失败", text(mc, R.id.loading_tips));
        serverUp();
        login("tester", "123456");
        click(mc, R.id.nav_right_btn);
        Activity msgSend = follow(mc);
        send(msgSend, "seller", "开元还留着吗");
        assertEquals("发布成功", toast());
        returnTo(mc, msgSend);
        // Returning from MsgSend leaves the list alone; only the reload button loads it, with the
        // new message in the first row.
        click(mc, R.id.loading_reload);
        ListView list = (ListView) mc.findViewById(R.id.mc_list);
        assertEquals(5, rows(list));
        assertEquals("开元还留着吗", row(list, 0, R.id.mc_last_title));
    }

    @Test
    public void messageSentFromAPostGoesToItsAuthor() throws Exception {
        login("tester", "123456");
        Intent intent = new Intent(app(), PostList.class);
        intent.putExtra("tid", 1002);
        PostList post = open(PostList.class, intent);
        WebView page = (WebView) post.findViewById(R.id.post_list_html);
        // The page's HTML holds a jsClick.sendMsg('…') call; the regex takes its quoted argument,
        // and invoking sendMsg with it stands in for tapping the 发消息 link.
        Matcher m = Pattern.compile("jsClick\\.sendMsg\\('([^']*)'\\)").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        Object js = shadowOf(page).getJavascriptInterface("jsClick"); // what the page's 发消息 link calls
        Method sendMsg = js.getClass().getMethod("sendMsg", String.class);
        sendMsg.setAccessible(true);
        sendMsg.invoke(js, m.group(1));
        Activity msgSend = follow(post);
        assertEquals("seller", text(msgSend, R.id.send_usernames));
        send(msgSend, text(msgSend, R.id.send_usernames), "崇宁重宝还出吗");
        assertEquals("发布成功", toast());
        assertTrue(msgSend.isFinishing());
        // The server's own conversation list has to show the sent text as the newest
        // conversation's last title.
        JSONObject mcs = serverGet(server.url() + "/msgList?page=1");
        assertEquals("崇宁重宝还出吗", mcs.getJSONArray("rows").getJSONObject(0).getString("last_title"));
    }

    @Test
    public void unknownUserOrEmptyTextIsAnsweredWithTheServersError() {
        login("tester", "123456");
        MsgSend msgSend = open(MsgSend.class, new Intent());
        // Both an unknown user and empty content are answered with the server's message as a
        // toast, and the form stays open.
        send(msgSend, "nobody", "你好");
        assertEquals("用户 nobody 不存在", toast());
        send(msgSend, "seller", "");
        assertEquals("内容不能为空", toast());
        assertFalse(msgSend.isFinishing());
    }

    @Test
    public void messageFormWhenLoggedOutShowsTheServersErrorAndCloses() {
        // Opened while logged out, the form shows 请先登录 and finishes.
        MsgSend msgSend = open(MsgSend.class, new Intent());
        assertEquals("请先登录", toast());
        assertTrue(msgSend.isFinishing());
    }

    @Test
    public void systemMessagesPageAndShowOne() throws Exception {
        login("tester", "123456");
        JSONObject first = serverGet(server.url() + "/msgSysList?page=1");
        int total = first.getJSONObject("pageinfo").getInt("total");
        MsgSysList sys = open(MsgSysList.class, new Intent());
        ListView list = (ListView) sys.findViewById(R.id.msg_sys_list);
        // The first row has to match the newest message in the server's first page, and one scroll
        // loads up to ten rows.
        assertEquals(5, rows(list));
        JSONObject latest = first.getJSONArray("rows").getJSONObject(0);
        assertEquals(latest.getString("title"), row(list, 0, R.id.msg_title));
        scrollToEnd(list);
        assertEquals(Math.min(10, total), rows(list));

        // Row 0 opens MsgSysShow, whose HTML must hold that same message's title and content.
        clickRow(list, 0);
        Activity show = follow(sys);
        assertTrue(show instanceof MsgSysShow);
        String html = html(show, R.id.msg_sys_html);
        assertTrue(html.contains(latest.getString("title")));
        assertTrue(html.contains(latest.getString("content")));
    }
}
