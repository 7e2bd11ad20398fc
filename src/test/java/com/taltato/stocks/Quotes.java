package com.taltato.stocks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import quotes.QuoteServer;

/** Starts the stubs/ quote stand-in once per JVM and points StockFetcher's setting at it. */
final class Quotes {
    private Quotes() { }

    static synchronized void start() throws Exception {
        if (System.getProperty("stocks.base_url") == null) {
            QuoteServer server = new QuoteServer(Paths.get("stubs", "quotes.csv"), 0);
            System.setProperty("stocks.base_url", server.baseUrl());
        }
    }

    /** Runs the main looper until the condition holds, as background fetches post back to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
