/*
 * Tests of the auction specials: the list of specials with their statuses, a special's auctions by
 * type tab and by page, recovery across a lost server, a home slide that opens a special, and the
 * auction keyword search. title comes from AuctionJobsTest. Paging is checked as five rows first
 * and six after scrolling to the end.
 */
package com.fentanix.app;

import static com.fentanix.app.AuctionJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fentanix.app.common.XListView;

import org.junit.Test;

public class SpecialJobsTest extends AppTestBase {

    @Test
    public void specialListThenItsAuctionsByTypeAndPage() throws Exception {
        Activity specials = open(SpecialList.class, new Intent());
        ListView list = (ListView) specials.findViewById(R.id.special_list);
        // Three specials in the order running, preview and ended; the first is clicked to open its
        // auctions.
        assertEquals(3, list.getCount());
        assertEquals("春季古钱专场", text(list.getChildAt(0), R.id.spname));
        assertEquals("拍卖中", text(list.getChildAt(0), R.id.status));
        assertEquals("预展", text(list.getChildAt(1), R.id.status));
        assertEquals("已结束", text(list.getChildAt(2), R.id.status));
        clickRow(list, 0);

        Activity show = follow(specials);
        assertEquals("春季古钱专场", text(show, R.id.nav_text));
        LinearLayout tabs = (LinearLayout) show.findViewById(R.id.top_scroll_box);
        assertEquals("银元", ((Button) tabs.getChildAt(1)).getText().toString());
        XListView auctions = (XListView) show.findViewById(R.id.auction_list);
        // The first tab shows five auctions, and scrolling to the end adds the sixth; the footer
        // then reads 已加载全部.
        assertEquals(5, rows(auctions));
        assertEquals("开元通宝 会昌开元", title(auctions, 0));
        scrollToEnd(auctions);
        assertEquals(6, rows(auctions));
        assertEquals("宣德通宝", title(auctions, 5));
        assertEquals("已加载全部", footer(auctions));

        // The second tab, 银元, replaces the list with its single auction instead of appending to
        // it.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, rows(auctions));
        assertEquals("袁大头 民国三年", title(auctions, 0));
    }

    @Test
    public void specialAuctionsEndAFailedRefreshAndLoadMoreOnceTheServerIsBack() throws Exception {
        // navName is given as empty; after the refresh and the load-more across the server stop,
        // all six auctions must be listed.
        Activity show = open(SpecialShow.class, new Intent().putExtra("spid", 1).putExtra("navName", ""));
        XListView auctions = (XListView) show.findViewById(R.id.auction_list);
        refreshAndPageAcrossALostServer(auctions);
        assertEquals(6, rows(auctions));
    }

    @Test
    public void homeSlideOfASpecialOpensItsAuctions() throws Exception {
        Activity home = launch();
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // The slide is found on pager page 2 by its picture URL, used as the tag; its click must
        // open SpecialShow titled 专场拍卖.
        pager.setCurrentItem(2);
        idle();
        pager.findViewWithTag(server.url() + "/pics/slide3.png").performClick();
        Activity show = follow(home);
        assertTrue(show instanceof SpecialShow);
        assertEquals("专场拍卖", text(show, R.id.nav_text));
        assertEquals("开元通宝 会昌开元", title((ListView) show.findViewById(R.id.auction_list), 0));
    }

    @Test
    public void searchPaiListsAuctionsWhoseTitleHoldsTheKeyword() throws Exception {
        Activity search = open(Search.class, new Intent());
        // 通宝 must match six auctions, five on the first page and one more after scrolling, each
        // title holding the keyword.
        type(search, R.id.search_kw, "通宝");
        click(search, R.id.search_pai);
        Activity found = follow(search);
        assertTrue(found instanceof SearchPAI);
        XListView list = (XListView) found.findViewById(R.id.auction_list);
        assertEquals(5, rows(list));
        scrollToEnd(list);
        assertEquals(6, rows(list));
        for (int i = 0; i < 6; i++) {
            assertTrue(title(list, i).contains("通宝"));
        }
        assertEquals("已加载全部", footer(list));
    }
}
