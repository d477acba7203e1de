/*
 * Exercises the auction screens, list, detail, bid log and the create form, as user journeys
 * against the per-test forum server. Expected counts, titles and prices are those the server's
 * stub data yields, so changing that data moves these numbers. Several tests stop and restart the
 * server to reach the failure and retry paths of the lists and the detail screen. One test holds
 * page loads in a paused executor to check that a page in flight is not asked for twice, then puts
 * the inline executor back before steps that need immediate results.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fentanix.app.bean.BaseAuction;
import com.fentanix.app.common.XListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AuctionJobsTest extends AppTestBase {

    // ---- helpers shared by the Auction*/Special* tests ----

    /** The title of the n-th auction row. */
    static String title(ListView list, int n) {
        // getItemAtPosition counts header views, hence the offset; the cast fails if the position
        // lands on a header or footer.
        return ((BaseAuction) list.getItemAtPosition(list.getHeaderViewsCount() + n)).getTitle();
    }

    // ---- jobs ----

    @Test
    public void auctionListJob() throws Exception {
        login("tester", "123456");
        Activity home = open(AuctionList.class, new Intent());
        XListView list = (XListView) home.findViewById(R.id.auction_list);
        LinearLayout cats = (LinearLayout) home.findViewById(R.id.top_scroll_box);
        assertEquals("全部分类", ((Button) cats.getChildAt(0)).getText().toString());
        // The bar holds the "all" button first, then one button per category.
        assertEquals(5, cats.getChildCount());
        assertEquals(5, rows(list));
        // getChildAt counts laid-out child views, headers included, not adapter rows.
        View row = list.getChildAt(1);
        assertEquals("第二套人民币 五元", text(row, R.id.auction_title));
        assertEquals("seller", text(row, R.id.auction_username));
        assertEquals("预展", text(row, R.id.show_status));
        assertEquals("200.00", text(row, R.id.auction_price));
        // A drawable on the cover means the picture was fetched from the server and bound.
        assertNotNull(((ImageView) row.findViewById(R.id.coverpic)).getDrawable());

        scrollToEnd(list);
        scrollToEnd(list);
        // Pages hold five rows: 5 + 5 + 3 = 13 after two more pages, and the footer then reports
        // that everything is loaded.
        assertEquals(13, rows(list));
        assertEquals("已加载全部", footer(list));

        // Choosing a category reloads the list from its first page.
        cats.getChildAt(1).performClick(); // 古钱
        idle();
        assertEquals(5, rows(list));
        assertEquals("宣德通宝", title(list, 0));
        click(home, R.id.auction_ended);
        // This category has no ended auctions, so the list is empty rather than keeping old rows.
        assertEquals(0, rows(list));
        cats.getChildAt(0).performClick();
        idle();
        assertEquals("古钱币收藏图录一册", title(list, 0));
        assertEquals("孙小头 精品", title(list, 1));
        // The first titles after each filter follow the stub server's order for that filter.
        assertEquals("即将结束", text(home, R.id.auction_countdown));
        click(home, R.id.auction_countdown);
        assertEquals("光绪元宝 江南省造", title(list, 0));
        click(home, R.id.auction_doing);
        assertEquals("第一套人民币 壹圆", title(list, 0));

        pullDown(list);
        // A pull reloads only the first page, dropping rows from later pages, and stamps the
        // update line.
        assertEquals(5, rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_update).getVisibility());

        click(home, R.id.nav_right_btn); // 发拍
        Activity create = follow(home);
        assertTrue(create instanceof AuctionCreate);
        ((Spinner) create.findViewById(R.id.post_cateid)).setSelection(1);
        type(create, R.id.post_title, "大观通宝 折十");
        type(create, R.id.post_price_start, "80");
        type(create, R.id.post_price_step, "5");
        type(create, R.id.post_mypassword, "123456");
        click(create, R.id.nav_right_btn);
        // Delivering RESULT_OK makes the list reload, so the new auction appears first.
        returnTo(home, create);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("大观通宝 折十", title(list, 0));

        clickRow(list, 0);
        Activity show = follow(home);
        assertEquals("大观通宝 折十", text(show, R.id.auction_title));
        // No limit button was pressed in the form, so the default twelve-hour limit is used.
        assertEquals("12小时制", text(show, R.id.time_limited));
    }

    @Test
    public void categoryAfterTheLastPageStillLoadsMore() throws Exception {
        Activity home = open(AuctionList.class, new Intent());
        XListView list = (XListView) home.findViewById(R.id.auction_list);
        scrollToEnd(list);
        scrollToEnd(list);
        ((LinearLayout) home.findViewById(R.id.top_scroll_box)).getChildAt(1).performClick();
        idle();
        scrollToEnd(list);
        // After the last page, a category choice must reset paging: its first page of 5 plus a
        // second of 1 gives 6.
        assertEquals(6, rows(list));
    }

    @Test
    public void auctionListLoadsEachPageOnceEndsAFailedRefreshAndLoadsAgainOnceTheServerIsBack() throws Exception {
        Activity home = open(AuctionList.class, new Intent());
        XListView list = (XListView) home.findViewById(R.id.auction_list);
        // PausedExecutorService queues tasks until runAll, so page 2 cannot finish before the pull
        // starts.
        PausedExecutorService held = new PausedExecutorService(); // page 2 stays in flight
        ShadowPausedAsyncTask.overrideExecutor(held);
        scrollToEnd(list);
        scrollToEnd(list); // settles again while page 2 loads
        pullDown(list); // and a pull is let go meanwhile
        held.runAll();
        idle();
        // 10 rows means page 2 was added once; a second request would give 15.
        assertEquals(10, rows(list));
        assertEquals("下拉可以刷新", text(list, R.id.xlistview_tips));
        // The pull let go during the load still ends with the hint restored and the update time
        // set.
        assertTrue(text(list, R.id.xlistview_update).startsWith("更新于"));
        // The helper below needs each task to run at once.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        refreshAndPageAcrossALostServer(list);
        // Page 3 is fetched once the server is back: 13 rows.
        assertEquals(13, rows(list));
    }

    @Test
    public void auctionListBackFromCreateBeforeItsFirstLoadKeepsTheRetry() throws Exception {
        serverDown();
        Activity home = open(AuctionList.class, new Intent());
        serverUp();
        click(home, R.id.nav_right_btn);
        // Acts as if AuctionCreate returned RESULT_OK, without opening it, while the failed first
        // load is still on screen.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        idle();
        click(home, R.id.loading_reload);
        // The reload button must survive that result and then fetch the first page.
        assertEquals(5, rows((ListView) home.findViewById(R.id.auction_list)));
    }

    @Test
    public void auctionShowJob() throws Exception {
        Activity show = open(AuctionShow.class, new Intent().putExtra("actid", 11));
        assertEquals("光绪元宝 江南省造", text(show, R.id.auction_title));
        assertEquals("光绪元宝 江南省造，包老包真，欢迎出价。", text(show, R.id.auction_content));
        assertEquals("24小时制", text(show, R.id.time_limited));
        // Either hour digit is allowed because the remaining time depends on when the test runs.
        assertTrue(text(show, R.id.countdown).matches("剩余0天1[12]小时\\d+分"));
        assertEquals("￥100.00", text(show, R.id.price_start));
        assertEquals("￥130.00", text(show, R.id.auction_price));
        assertEquals("￥5.00", text(show, R.id.price_step));
        assertEquals("￥400.00", text(show, R.id.price_buyout));
        assertEquals("￥0.00", text(show, R.id.price_reserve));
        assertEquals("￥10.00", text(show, R.id.post_fee));
        assertEquals("seller", text(show, R.id.username));
        // The current-bidder line is hidden for this auction; for auction 9 below it is shown.
        assertEquals(View.GONE, show.findViewById(R.id.line_auction_username).getVisibility());

        ViewPager pager = (ViewPager) show.findViewById(R.id.view_pager);
        LinearLayout dots = (LinearLayout) show.findViewById(R.id.slide_dots);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2);
        idle();
        for (int i = 0; i < 3; i++) {
            // Only the dot for the current page uses the focus drawable.
            assertEquals(i == 2 ? R.drawable.dot_focus : R.drawable.dot_normal,
                    shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        // Each page view is tagged with its picture URL, which is how the third one is found.
        View page = pager.findViewWithTag(server.url() + "/pics/coin3.png");
        assertNotNull(((ImageView) page).getDrawable());
        page.performClick();
        Activity pics = follow(show);
        assertTrue(pics instanceof PicShow);
        // PicShow opens at the index of the picture tapped.
        assertEquals(2, ((ViewPager) pics.findViewById(R.id.view_pager)).getCurrentItem());

        String[][] cases = {{"8", "(预展中，出价有效)"}, {"1", "(拍卖中)"}, {"9", "(专场拍卖)"}, {"12", "48小时制"}};
        for (String[] c : cases) {
            show = open(AuctionShow.class, new Intent().putExtra("actid", Integer.parseInt(c[0])));
            assertEquals(c[1], text(show, R.id.time_limited));
        }
        // show now holds the last case, auction 12, which has no buyout price.
        assertEquals("否", text(show, R.id.price_buyout));
        show = open(AuctionShow.class, new Intent().putExtra("actid", 9));
        assertEquals(View.VISIBLE, show.findViewById(R.id.line_auction_username).getVisibility());
        assertEquals("tester", text(show, R.id.auction_username));
        // Auction 9 has ended, so its winner and an ended countdown are shown.
        assertEquals("已结束", text(show, R.id.countdown));
    }

    @Test
    public void auctionLogJob() throws Exception {
        Activity show = open(AuctionShow.class, new Intent().putExtra("actid", 11));
        click(show, R.id.auction_log);
        Activity log = follow(show);
        XListView list = (XListView) log.findViewById(R.id.auction_log_list);
        assertEquals(5, rows(list));
        View first = list.getChildAt(0);
        assertEquals("collector", text(first, R.id.auction_log_username));
        assertEquals("130.00", text(first, R.id.auction_log_price));
        assertEquals("tester", text(list.getChildAt(1), R.id.auction_log_username));
        scrollToEnd(list);
        // The log's second page adds one row after the first five.
        assertEquals(6, rows(list));
        assertEquals("105.00", text(list.getChildAt(5), R.id.auction_log_price));
    }

    @Test
    public void auctionShowAndItsLogKeepWhatTheyShowWhenTheServerIsLost() throws Exception {
        Activity show = open(AuctionShow.class, new Intent().putExtra("actid", 11));
        click(show, R.id.auction_log);
        Activity log = follow(show);
        XListView list = (XListView) log.findViewById(R.id.auction_log_list);
        serverDown();
        click(show, R.id.nav_right_btn); // 刷新
        // A failed refresh shows an error dialog but leaves the loaded detail in place.
        assertEquals("无法连接到服务器，请重试", String.valueOf(shadowOf(dialog()).getMessage()));
        assertEquals("光绪元宝 江南省造", text(show, R.id.auction_title));
        scrollToEnd(list);
        serverUp();
        scrollToEnd(list);
        // The log's failed page is asked for again once the server returns.
        assertEquals(6, rows(list));
    }

    @Test
    public void auctionCreateJob() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // A picture in the public pictures directory gives the gallery something to list.
        Files.copy(new File("stubs/forumserver/pics/coin2.png").toPath(), new File(dir, "coin.png").toPath());
        login("tester", "123456");
        Activity create = open(AuctionCreate.class, new Intent());
        Spinner cate = (Spinner) create.findViewById(R.id.post_cateid);
        assertEquals(5, cate.getCount());
        assertEquals("请选择一个分类", cate.getItemAtPosition(0));
        assertEquals("纸币", cate.getItemAtPosition(3));
        assertEquals(View.VISIBLE, create.findViewById(R.id.pay_info_box).getVisibility());
        assertEquals("2.00", text(create, R.id.need_pay_fee));

        click(create, R.id.post_time_limited_48H);
        assertEquals(Color.WHITE, ((Button) create.findViewById(R.id.post_time_limited_48H)).getCurrentTextColor());
        // The chosen limit button gets white text and the others black.
        assertEquals(Color.BLACK, ((Button) create.findViewById(R.id.post_time_limited_12H)).getCurrentTextColor());

        GridView grid = (GridView) create.findViewById(R.id.pic_picker_list);
        // Cell 0 of the picker grid opens the source dialog.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 手机相册
        Activity gallery = follow(create);
        GridView pics = (GridView) gallery.findViewById(R.id.gallery_list);
        pics.performItemClick(pics.getChildAt(0), 0, 0);
        click(gallery, R.id.nav_right_btn);
        returnTo(create, gallery);
        // One picked picture brings the grid to two cells.
        assertEquals(2, grid.getCount());

        cate.setSelection(3);
        type(create, R.id.post_title, "第三套人民币 贰角");
        type(create, R.id.post_content, "九品");
        type(create, R.id.post_price_start, "20");
        type(create, R.id.post_price_step, "1");
        type(create, R.id.post_price_buyout, "99.50");
        type(create, R.id.post_mypassword, "123456");
        click(create, R.id.nav_right_btn);
        assertEquals("发布成功", toast());
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // The stub server gives the new auction id 14.
        Activity show = open(AuctionShow.class, new Intent().putExtra("actid", 14));
        assertEquals("第三套人民币 贰角", text(show, R.id.auction_title));
        assertEquals("48小时制", text(show, R.id.time_limited));
        assertEquals("￥99.50", text(show, R.id.price_buyout));
        assertEquals("tester", text(show, R.id.username));
        // One uploaded picture gives one page in the detail pager.
        assertEquals(1, ((ViewPager) show.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void auctionCreateAsksForLoginFirst() throws Exception {
        Activity create = open(AuctionCreate.class, new Intent());
        // Logged out, the form closes itself and starts Login.
        assertTrue(create.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void auctionCreateRefusalsShowTheServersError() throws Exception {
        login("tester", "123456");
        Activity create = open(AuctionCreate.class, new Intent());
        type(create, R.id.post_title, "大观通宝");
        type(create, R.id.post_price_start, "80");
        type(create, R.id.post_price_step, "5");
        type(create, R.id.post_mypassword, "123456");
        click(create, R.id.nav_right_btn);
        // Each refusal comes back as the server's message, checked in turn: category, then title,
        // then password, while the form stays open.
        assertEquals("请选择拍品分类", toast());
        ((Spinner) create.findViewById(R.id.post_cateid)).setSelection(1);
        type(create, R.id.post_title, "");
        click(create, R.id.nav_right_btn);
        assertEquals("标题不能为空", toast());
        type(create, R.id.post_title, "大观通宝");
        type(create, R.id.post_mypassword, "");
        click(create, R.id.nav_right_btn);
        assertEquals("请输入正确的登录密码以支付发帖费用", toast());
        assertFalse(create.isFinishing());
    }
}
