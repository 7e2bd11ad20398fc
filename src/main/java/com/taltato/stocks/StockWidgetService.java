/*
 * Feeds the rows of the widget's list. The factory loads the widget watchlist's tickers each time
 * the list is told its data changed, then builds one row per ticker from the quote cached in
 * WatchlistStore, showing price, signed percent change and a colored pill. It reads only cached
 * quotes and fetches nothing itself.
 */
package com.taltato.stocks;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StockWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is used, and the incoming intent is not read; every factory
        // shows the same widget watchlist.
        return new StockRemoteViewsFactory(getApplicationContext());
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    private static class StockRemoteViewsFactory implements RemoteViewsFactory {

        private final Context        context;
        private       WatchlistStore store;
        /**
         * Starts empty so getCount returns 0, and the empty view shows, before the first load.
         */
        private       List<String>   tickers = new ArrayList<>();

        StockRemoteViewsFactory(Context ctx) {
            context = ctx;
        }

        @Override public void onCreate() {
            store = new WatchlistStore(context);
        }

        /**
         * Called by the framework after notifyAppWidgetViewDataChanged; it swaps in the ticker
         * list freshly parsed from storage, so later edits to stored watchlists never alter this
         * list.
         */
        @Override public void onDataSetChanged() {
            // Guards against store being null so a load still works.
            if (store == null) store = new WatchlistStore(context);
            tickers = store.getWidgetWatchlist().tickers;
        }

        @Override public void onDestroy()  { tickers.clear(); }
        @Override public int  getCount()   { return tickers.size(); }
        /**
         * The position serves as the id; hasStableIds returns false because positions shift when
         * tickers are added, removed or moved.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public boolean hasStableIds() { return false; }
        @Override public int  getViewTypeCount() { return 1; }
        /**
         * Returning null lets the framework use its default loading row.
         */
        @Override public RemoteViews getLoadingView() { return null; }

        @Override
        public RemoteViews getViewAt(int position) {
            // Out-of-range positions return null rather than throwing.
            if (position < 0 || position >= tickers.size()) return null;

            String    sym  = tickers.get(position);
            StockItem item = store.getQuote(sym);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
            rv.setTextViewText(R.id.widget_item_symbol, sym);

            // A missing quote or a price of zero or below shows dashes and a flat pill rather than
            // a misleading 0.00.
            if (item != null && item.price > 0) {
                rv.setTextViewText(R.id.widget_item_price,
                    String.format(Locale.US, "%.2f", item.price));

                // A change of 1.234 becomes "+1.23%", and -0.5 becomes "-0.50%" with its minus
                // supplied by the format; zero becomes "+0.00%".
                double pct   = item.getChangePercent();
                String sign  = pct >= 0 ? "+" : "";
                rv.setTextViewText(R.id.widget_item_change,
                    String.format(Locale.US, "%s%.2f%%", sign, pct));

                int pillRes;
                // Changes within 0.005 either way, such as 0.004, which prints as "+0.00%", get
                // the flat pill instead of gain or loss.
                if      (pct >  0.005)  pillRes = R.drawable.pill_gain;
                else if (pct < -0.005)  pillRes = R.drawable.pill_loss;
                else                    pillRes = R.drawable.pill_flat;
                // RemoteViews cannot call setBackgroundResource directly, so the method is invoked
                // by name in the widget host.
                rv.setInt(R.id.widget_item_change, "setBackgroundResource", pillRes);
            } else {
                rv.setTextViewText(R.id.widget_item_price,  "--");
                rv.setTextViewText(R.id.widget_item_change, "--");
                rv.setInt(R.id.widget_item_change, "setBackgroundResource", R.drawable.pill_flat);
            }

            // Inherit the PendingIntent template from the provider (opens MainActivity)
            rv.setOnClickFillInIntent(R.id.widget_item_root, new Intent());
            // Each row gets a fresh RemoteViews; nothing is cached between calls.
            return rv;
        }
    }
}
