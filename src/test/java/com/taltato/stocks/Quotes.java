package com.taltato.stocks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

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

    /** The rows of the widget's list, as the host gets them from StockWidgetService's factory. */
    static List<View> widgetRows(Context context) {
        Intent intent = new Intent(context, StockWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(StockWidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(context, new FrameLayout(context)));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
