/*
 * Feeds fixed inputs to three market-data helpers and checks the numbers they produce:
 * TradeBuffer's time window and its readings by time, OrderBookState parsed from JSON with its
 * imbalance ratio, and MarketStats parsed from JSON with positionNearLow.
 */
package ir.brivato.seyad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.brivato.seyad.model.MarketStats;
import ir.brivato.seyad.tools.OrderBookState;
import ir.brivato.seyad.tools.Trade;
import ir.brivato.seyad.tools.TradeBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketDataTest {

    @Test
    public void tradeBufferKeepsItsWindowAndReadsPricesByTime() {
        long now = System.currentTimeMillis();
        // A five-minute window, 300,000 ms.
        TradeBuffer b = new TradeBuffer(5 * 60_000);
        b.add(new Trade(1, 50, "buy", now - 6 * 60_000));               // out of the window
        // Thirteen trades of volume 1, 20 s apart, priced 100 up to 112, the newest at now.
        for (int i = 0; i <= 12; i++) b.add(new Trade(100 + i, 1, "buy", now - 240_000 + i * 20_000));
        assertEquals(13, b.size());
        // 13, not 63: the 50-unit trade outside the window is not counted.
        assertEquals(13, b.recentVolume(), 0);
        // p0 to p4 each step back 60 s, three trades: 112, 109, 106, 103, 100.
        assertEquals(112, b.p0(), 0);
        assertEquals(109, b.p1(), 0);
        assertEquals(106, b.p2(), 0);
        assertEquals(103, b.p3(), 0);
        assertEquals(100, b.p4(), 0);
        // 111 is the mean of the last three prices, 110 to 112; 107.5 is the mean of the last ten,
        // 103 to 112.
        assertEquals(111, b.maShort(), 1e-9);
        assertEquals(107.5, b.maLong(), 1e-9);
        // Within 70 s lie the trades at 0, 20, 40 and 60 s ago, four in all.
        assertEquals(4, b.recentTradeCount(70_000));
    }

    @Test
    public void orderBookStateSumsVolumesAndClampsTheImbalance() throws Exception {
        long before = System.currentTimeMillis();
        OrderBookState s = OrderBookState.fromJson(new JSONObject(
                "{lastTradePrice:'100.5',bids:[['100','2'],['99','3.5']],asks:[['101','1'],['102','x']]}"));
        assertEquals(100.5, s.lastTradePrice, 0);
        // Bids give 2 + 3.5 = 5.5; the unparseable ask 'x' adds nothing, leaving asks at 1.
        assertEquals(5.5, s.sumBids, 0);
        assertEquals(1, s.sumAsks, 0);
        assertTrue(s.lastUpdate >= before);
        // 5.5 / 1 = 5.5 is held to the upper bound 2.0; 5.5 / 4 = 1.375 passes; 5.5 / 20 = 0.275
        // is raised to 0.5; no asks gives 2.0, and no volume on either side gives 1.0.
        assertEquals(2.0, s.imbalance(), 0);
        s.sumAsks = 4;
        assertEquals(1.375, s.imbalance(), 0);
        s.sumAsks = 20;
        assertEquals(0.5, s.imbalance(), 0);
        s.sumAsks = 0;
        assertEquals(2.0, s.imbalance(), 0);
        s.sumBids = 0;
        assertEquals(1.0, s.imbalance(), 0);
    }

    @Test
    public void marketStatsParsesItsFieldsAndPlacesTheLatestPrice() throws Exception {
        MarketStats m = MarketStats.fromJson(new JSONObject(
                "{latest:'125',dayLow:'100',dayHigh:'200',dayChange:'-1.5',isClosed:true,dayVolume:'x',recentVolume:7}"));
        assertEquals(125, m.latest, 0);
        assertEquals(-1.5, m.dayChange, 0);
        assertTrue(m.isClosed);
        // 'x' parses to 0 instead of failing.
        assertEquals(0, m.dayVolume, 0);
        assertEquals(7, m.recentVolume, 0);
        // (200 - 125) / (200 - 100) = 0.75; a latest of 50 gives 1.5, held to 1; 300 gives -1,
        // held to 0; a day whose high equals its low gives 0.
        assertEquals(0.75, m.positionNearLow(), 1e-9);
        m.latest = 50;
        assertEquals(1, m.positionNearLow(), 0);
        m.latest = 300;
        assertEquals(0, m.positionNearLow(), 0);
        m.latest = 50; m.dayHigh = 100;                                 // flat day
        assertEquals(0, m.positionNearLow(), 0);
        m = MarketStats.fromJson(new JSONObject("{latest:'125',dayChange:''}")); // an empty change is 0, the rest stays
        assertEquals(0, m.dayChange, 0);
        assertEquals(125, m.latest, 0);
    }
}
