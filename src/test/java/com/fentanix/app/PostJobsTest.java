/*
 * Robolectric tests of the thread screen PostList against the server at server.url(). They cover
 * paging through a thread's posts, the page-jump box, the jsClick links in the rendered post HTML,
 * quick and full replies, auction bids, and the bargain and deal steps of sale threads. Most tests
 * open a thread by tid, act on views by id, then check the page HTML, the page counter, toasts and
 * the activity started next. A login lasts until the next one, so in the order test each step acts
 * as the user who logged in last.
 */
package com.fentanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fentanix.app.bean.BaseFav;
import com.fentanix.app.bean.BaseOrder;
import com.fentanix.app.bean.BasePost;
import com.fentanix.app.bean.BaseThread;
import com.fentanix.app.common.HtmlTpl;

import java.util.Arrays;

import org.junit.Test;

public class PostJobsTest extends ForumJobsBase {

    /**
     * Returns the visibility constant, such as View.VISIBLE or View.GONE, of the view with that
     * id; a layout without the id gives null and so a NullPointerException here.
     */
    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The items of the first rows of the user's buy or sell orders. */
    private static String orders(String orderType) {
        // Only rows loaded when the screen first opens are read; positions whose item is null are
        // skipped, and each order adds its items, a space, the amount through Util.getRMB and a
        // semicolon, so callers search the result with contains.
        Activity list = open(OrderList.class, new Intent(app(), OrderList.class).putExtra("orderType", orderType));
        ListView rows = (ListView) list.findViewById(R.id.order_list);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) != null) {
                BaseOrder order = (BaseOrder) rows.getItemAtPosition(i);
                items.append(order.getItems()).append(' ').append(Util.getRMB(order.getAmount())).append(';');
            }
        }
        return items.toString();
    }

    @Test
    public void threadPagesAndItsLinksReachTheApp() throws Exception {
        // collector is logged in because the addFav step below needs a session.
        login("collector", "123456");
        PostList post = openThread(1001);
        assertTrue(page(post).contains("<dt>请教这枚开元通宝的版别</dt>"));
        // The first page runs from the first post (楼主) to floor 4 and the second from floor 5 to
        // floor 9, so each of these pages holds five posts; the counter reads 1/3.
        assertTrue(page(post).contains("楼主") && page(post).contains("4楼") && !page(post).contains("5楼"));
        assertEquals("1/3", text(post, R.id.page_text));
        click(post, R.id.next_page);
        assertEquals("2/3", text(post, R.id.page_text));
        assertTrue(page(post).contains("5楼") && page(post).contains("9楼") && !page(post).contains("楼主"));
        // Tapping the counter opens the jump box, which here comes prefilled with 3, so submitting
        // it unchanged lands on the last page.
        click(post, R.id.page_text);
        assertEquals(View.VISIBLE, shown(post, R.id.changePageBox));
        assertEquals("3", text(post, R.id.changePageInput));
        click(post, R.id.changePageSubmit);
        assertEquals("3/3", text(post, R.id.page_text));
        // next_page on the last page keeps 3/3, and two taps of prev_page go from 3 back to 1, so
        // both ends are held.
        click(post, R.id.next_page);
        assertEquals("3/3", text(post, R.id.page_text));
        click(post, R.id.prev_page);
        click(post, R.id.prev_page);
        assertEquals("1/3", text(post, R.id.page_text));

        // Page 1's HTML is kept once; each link check first asserts the call its onclick attribute
        // makes, then makes that same call with js and checks where it leads.
        String html = page(post);
        assertTrue(html.contains("window.jsClick.addFav(1001)"));
        js(post, "addFav", 1001);
        assertEquals("本帖已成功收藏", toast());
        // MyFav for uid 3 must show the thread just added as its first row.
        Activity favs = open(MyFav.class, new Intent(app(), MyFav.class).putExtra("uid", 3));
        assertEquals(1001, ((BaseFav) ((ListView) favs.findViewById(R.id.fav_list)).getItemAtPosition(0)).getId());

        assertTrue(html.contains("window.jsClick.userHome(1)\">tester</a>"));
        // userHome(1) must open the profile shown under the name tester, and sendMsg must open the
        // send screen with that name filled in.
        js(post, "userHome", 1);
        assertEquals("tester", text(follow(post), R.id.user_username));

        assertTrue(html.contains("window.jsClick.sendMsg('tester')"));
        js(post, "sendMsg", "tester");
        assertEquals("tester", text(follow(post), R.id.send_usernames));

        // The picture URL is absolute, built from server.url(); a tap passes this.src to showImg,
        // and PicShow must receive it as the only entry of piclist.
        String pic = server.url() + "/pics/coin1.png";
        assertTrue(html.contains("<img onclick=\"window.jsClick.showImg(this.src)\" src=\"" + pic + "\">"));
        js(post, "showImg", pic);
        Activity show = follow(post);
        assertTrue(show instanceof PicShow);
        assertArrayEquals(new String[] { pic }, show.getIntent().getStringArrayExtra("piclist"));
    }

    /** Threads of special 0 and 2, which the stand-in does not serve, through the page's template. */
    @Test
    public void firstPostOfAnOrdinaryOrSpecialTwoThreadShowsJustItsContent() {
        // The post is built by hand and HtmlTpl.getPosts is called with the two null arguments as
        // given, so only the template's rendering is tested; for both special values the content
        // must sit in one contentbox div.
        BasePost first = new BasePost();
        first.setIsfirst(1);
        first.setAuthor("tester");
        first.setContent("<p>家传的一枚开元通宝。</p>");
        first.setSignature("");
        for (int special : new int[] { 0, 2 }) {
            BaseThread thread = new BaseThread();
            thread.setSpecial(special);
            String html = new HtmlTpl(app()).getPosts(thread, Arrays.asList(first), null, null);
            assertTrue(html.contains("<div class=\"contentbox\"><p>家传的一枚开元通宝。</p></div>"));
        }
    }

    @Test
    public void pageTurnWithTheServerLostKeepsThePageShown() throws Exception {
        PostList post = openThread(1001);
        // The server goes down after page 1 has loaded, so the turn fails with the connection
        // dialog and the counter stays at 1/3; once the server is back, the same tap reaches 2/3.
        serverDown();
        click(post, R.id.next_page);
        assertEquals("无法连接到服务器，请重试", String.valueOf(shadowOf(dialog()).getMessage()));
        assertEquals("1/3", text(post, R.id.page_text));
        serverUp();
        click(post, R.id.next_page);
        assertEquals("2/3", text(post, R.id.page_text));
    }

    @Test
    public void pageJumpOutOfRangeIsIgnored() throws Exception {
        PostList post = openThread(1001);
        // 4 lies past the three pages, 0 lies before the first and x is not a number. Each is
        // ignored: the counter stays at 1/3, and the jump box closes with the bottom bar shown
        // again.
        for (String bad : new String[] { "4", "0", "x" }) {
            click(post, R.id.page_text);
            type(post, R.id.changePageInput, bad);
            click(post, R.id.changePageSubmit);
            assertEquals("1/3", text(post, R.id.page_text));
            assertEquals(View.VISIBLE, shown(post, R.id.bottomBox));
            assertEquals(View.GONE, shown(post, R.id.changePageBox));
        }
        assertTrue(page(post).contains("楼主"));
    }

    @Test
    public void quickReplyAndReplyScreenAddTheirRepliesToThePage() throws Exception {
        // tester is logged in, so the reply box of thread 1003 is shown. After a quick reply the
        // page must hold the text and the input must be empty again.
        login("tester", "123456");
        PostList post = openThread(1003);
        assertEquals(View.VISIBLE, shown(post, R.id.reply_box));
        type(post, R.id.content_input, "宝泉局大样，包老。");
        click(post, R.id.reply_submit);
        assertEquals("回复成功", toast());
        assertTrue(page(post).contains("宝泉局大样，包老。"));
        assertEquals("", text(post, R.id.content_input));

        // The second reply goes through the reply screen, which finishes after sending; back on
        // PostList, the page must hold that reply too.
        click(post, R.id.nav_right_btn);
        Activity reply = follow(post);
        assertEquals("发表回复", text(reply, R.id.nav_text));
        type(reply, R.id.post_content, "补充：背宝泉。");
        click(reply, R.id.nav_right_btn);
        assertTrue(reply.isFinishing());
        returnTo(post, reply);
        assertTrue(page(post).contains("补充：背宝泉。"));
    }

    @Test
    public void loggedOutReplyGoesToLoginFirst() throws Exception {
        // Nobody is logged in. The quick reply is refused with 请先登录, and the reply screen finishes
        // at once and starts Login instead.
        PostList post = openThread(1003);
        type(post, R.id.content_input, "路过");
        click(post, R.id.reply_submit);
        assertEquals("请先登录", toast());
        click(post, R.id.nav_right_btn);
        Activity reply = follow(post);
        assertTrue(reply.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(reply).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fastBidWithThePrefilledPriceIsShownAsABid() throws Exception {
        // Thread 2001 is an auction, so the auction box replaces the reply box. The current 125.00
        // and the prefilled 130.00 differ by 5.00, and after each fast bid the page shows the bid
        // and the prefill rises by that step, 130.00 to 135.00.
        login("collector", "123456");
        PostList post = openThread(2001);
        assertEquals(View.VISIBLE, shown(post, R.id.auction_box));
        assertEquals(View.GONE, shown(post, R.id.reply_box));
        assertTrue(page(post).contains("当前价：</label> <span class=\"rmb\">￥125.00"));
        assertEquals("130.00", text(post, R.id.auction_price_input));
        click(post, R.id.fastbid_submit);
        confirm();
        assertEquals("回复成功", toast());
        assertTrue(page(post).contains("<div class=\"barbox\">出价：130.00</div>"));
        assertTrue(page(post).contains("当前价：</label> <span class=\"rmb\">￥130.00"));
        assertEquals("135.00", text(post, R.id.auction_price_input));
        click(post, R.id.fastbid_submit);
        confirm();
        assertTrue(page(post).contains("<div class=\"barbox\">出价：135.00</div>"));
    }

    @Test
    public void tooLowBidIsAnsweredWithTheError() throws Exception {
        login("collector", "123456");
        PostList post = openThread(2001);
        // 129.00 is below 130.00, which is the current 125.00 plus the 5.00 step; the refusal
        // names that minimum, and no bid line is added.
        type(post, R.id.auction_price_input, "129.00");
        click(post, R.id.fastbid_submit);
        confirm();
        assertEquals("出价不能低于 130.00", toast());
        assertTrue(!page(post).contains("出价：129.00"));
    }

    @Test
    public void orderThreadsSellerPriceOfferBuyAndSellerDealMakeOrders() throws Exception {
        // seller first lowers his price on thread 3001 to 290 through his own box. collector then
        // bargains 250, which the page records, but deal_submit closes at the seller's 290.00, not
        // 250, and the order appears in collector's buy orders.
        login("seller", "123456");
        PostList post = openThread(3001);
        assertTrue(page(post).contains("进行中"));
        assertEquals(View.VISIBLE, shown(post, R.id.my_info_box));
        type(post, R.id.my_bargain_input, "290");
        click(post, R.id.my_bargain_submit);
        confirm();
        assertTrue(page(post).contains("卖家优惠价：290.00"));

        login("collector", "123456");
        post = openThread(3001);
        assertEquals(View.VISIBLE, shown(post, R.id.info_box));
        type(post, R.id.bargain_input, "250");
        click(post, R.id.bargain_submit);
        assertTrue(page(post).contains("collector讨价还价出：250.00"));
        click(post, R.id.deal_submit);
        confirm();
        assertTrue(page(post).contains("与 collector 以 ￥290.00成交"));
        assertEquals(View.VISIBLE, shown(post, R.id.reply_box));
        assertTrue(orders("orderBuy").contains("出售：乾隆通宝一组十枚"));

        // On thread 3003, tester accepts an offer through the page's sellerDeal link with the
        // argument 52; the deal names seller at 45.00, and tester gets the sell order.
        login("tester", "123456");
        post = openThread(3003);
        assertTrue(page(post).contains("已被楼主人工标记为售出")); // its poster's sold mark, shown until a deal
        assertTrue(page(post).contains("window.jsClick.sellerDeal(52)"));
        js(post, "sellerDeal", 52);
        confirm();
        assertTrue(page(post).contains("与 seller 以 ￥45.00成交"));
        assertTrue(orders("orderSell").contains("出售：光绪通宝小平五枚"));
    }
}
