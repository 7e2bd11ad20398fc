/*
 * Checks WatchlistStore and StockFetcher without any screen. The tests cover how fetchQuote reads
 * the local server's chart replies and returns null on each kind of failure. They also cover
 * fetchAll saving what it can, the active and widget indexes after deletes, and StockItem's JSON
 * round trip and change math. Each test starts the shared quote server first and makes a store on
 * the application context.
 */
package com.taltato.stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quotes.QuoteServer;

@RunWith(RobolectricTestRunner.class)
public class StoreAndFetcherTest {

    private WatchlistStore store;

    @Before
    public void start() throws Exception {
        Quotes.start();
        store = new WatchlistStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fetchQuoteReadsTheChartReply() {
        // The symbol is trimmed and upper-cased before the request, so " aapl" comes back as AAPL.
        // SAP's row supplies EUR as its currency.
        StockItem aapl = StockFetcher.fetchQuote(" aapl");
        assertEquals("AAPL", aapl.symbol);
        assertEquals("Apple Inc.", aapl.name);
        assertEquals(231.40, aapl.price, 1e-9);
        assertEquals(228.15, aapl.prevClose, 1e-9);
        assertEquals("EUR", StockFetcher.fetchQuote("SAP").currency);
    }

    @Test
    public void fetchQuoteGivesNullForUnknownSymbolMissingPriceAndStoppedServer() throws Exception {
        // ZZZZ gets a 404, and BAD, the missing-price case in the test name, must also give null
        // rather than a half-filled item.
        assertNull(StockFetcher.fetchQuote("ZZZZ"));
        assertNull(StockFetcher.fetchQuote("BAD"));
        // A server that is stopped right away leaves a base URL where nothing listens. The finally
        // block restores the shared server's URL so later tests in the same JVM still reach it.
        QuoteServer stopped = new QuoteServer(Paths.get("stubs", "quotes.csv"), 0);
        stopped.stop();
        String url = System.getProperty("stocks.base_url");
        System.setProperty("stocks.base_url", stopped.baseUrl());
        try {
            assertNull(StockFetcher.fetchQuote("AAPL"));
        } finally {
            System.setProperty("stocks.base_url", url);
        }
    }

    @Test
    public void fetchAllSavesEachQuoteAndSkipsFailures() {
        assertEquals(0, store.getLastUpdated());
        StockFetcher.fetchAll(Arrays.asList("NVDA", "ZZZZ", "SPY"), store);
        // Quotes are looked up without regard to case, since "nvda" finds the NVDA quote. The
        // failed ZZZZ fetch leaves no entry and does not stop SPY from being saved.
        assertEquals(131.60, store.getQuote("nvda").price, 1e-9);
        assertEquals("SPDR S&P 500 ETF", store.getQuote("SPY").name);
        assertNull(store.getQuote("ZZZZ"));
        assertTrue(store.getLastUpdated() > 0);
    }

    @Test
    public void deletingListsMovesActiveAndWidgetIndexes() {
        // The lists are Main, Tech and Crypto, with the widget on Crypto (2). Index 3 is out of
        // range, so it gives false. Deleting 0 shifts the widget to 1, still Crypto. Deleting
        // Crypto drops both indexes to 0, and the last list, Tech, cannot be deleted.
        store.addWatchlist("Tech");
        store.addWatchlist("Crypto");
        store.setWidgetIndex(2);
        assertFalse(store.deleteWatchlist(3));
        assertTrue(store.deleteWatchlist(0));
        assertEquals(1, store.getWidgetIndex());
        assertEquals("Crypto", store.getWidgetWatchlist().name);
        assertEquals(1, store.getActiveIndex());
        assertTrue(store.deleteWatchlist(1));
        assertEquals(0, store.getWidgetIndex());
        assertEquals(0, store.getActiveIndex());
        assertFalse(store.deleteWatchlist(0));
        assertEquals("Tech", store.getWatchlists().get(0).name);
    }

    @Test
    public void stockItemRoundTripsThroughJsonAndComputesChange() {
        // The empty name comes back as the symbol and the null currency as USD. The change is (110
        // - 100) / 100, or 10%. A previous close of 0 gives 0 rather than a division by zero, and
        // a JSON object with no fields gives null.
        StockItem item = new StockItem("NET", "", 110, 100, null, 42);
        StockItem back = StockItem.fromJson(item.toJson());
        assertEquals("NET", back.name);
        assertEquals("USD", back.currency);
        assertEquals(42, back.updatedAt);
        assertEquals(10.0, back.getChangePercent(), 1e-9);
        assertEquals(0.0, new StockItem("X", "X", 5, 0, "USD", 0).getChangePercent(), 1e-9);
        assertNull(StockItem.fromJson(new org.json.JSONObject()));
    }
}
