/*
 * Runs the bidding flow of AuctionShow against the test server as two users: a manual bid, an
 * auto-bid that answers a rival at once, and a bid the server refuses for being below the minimum.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class AuctionBidTest extends AppTestBase {

    private static Activity auction(int actid) {
        return open(AuctionShow.class, new Intent().putExtra("actid", actid));
    }

    @Test
    public void biddingJob() throws Exception {
        login("tester", "123456");
        Activity mine = auction(12);
        // The input is prefilled with the next allowed price, current plus step: after the 55.00
        // bid it becomes 55.00 + 5.00 = 60.00.
        assertEquals("55.00", text(mine, R.id.auction_price_input));
        click(mine, R.id.bid_submit);
        assertEquals("出价成功", toast());
        assertEquals("￥55.00", text(mine, R.id.auction_price));
        assertEquals("tester", text(mine, R.id.auction_username));
        assertEquals("60.00", text(mine, R.id.auction_price_input));

        type(mine, R.id.pre_price_max, "100");
        type(mine, R.id.pre_price_step, "10");
        click(mine, R.id.autobid_submit);
        assertEquals("自动出价成功", toast());
        assertEquals("￥55.00", text(mine, R.id.auction_price)); // already on top: no bid against himself

        login("seller", "123456");
        Activity other = auction(12);
        click(other, R.id.bid_submit); // 60.00, answered at once by the auto-bid
        assertEquals("出价成功", toast());
        // The seller's 60.00 is overtaken by tester's auto-bid: 60.00 + 10 step = 70.00, below the
        // 100 maximum.
        assertEquals("￥70.00", text(other, R.id.auction_price));
        assertEquals("tester", text(other, R.id.auction_username));

        click(mine, R.id.nav_right_btn); // 刷新
        assertEquals("￥70.00", text(mine, R.id.auction_price));
        // After refresh the prefill follows the new price: 70.00 + 5.00 = 75.00.
        assertEquals("75.00", text(mine, R.id.auction_price_input));
    }

    @Test
    public void bidBelowCurrentPlusStepIsRefusedWithTheServersError() throws Exception {
        login("tester", "123456");
        Activity show = auction(11);
        // Auction 11 stands at 130.00 with a 5.00 step, so 135.00 is the lowest bid; 132.00 is
        // refused and the price stays.
        assertEquals("135.00", text(show, R.id.auction_price_input));
        type(show, R.id.auction_price_input, "132.00");
        click(show, R.id.bid_submit);
        assertEquals("出价不能低于 135.00", toast());
        assertEquals("￥130.00", text(show, R.id.auction_price));
    }
}
