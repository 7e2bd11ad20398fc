/*
 * Draws the home-screen stock widget and reacts to its refresh and data-changed broadcasts.
 * Rendering reads the widget's chosen watchlist and the last-update time from WatchlistStore, then
 * binds the title, the timestamp, the click targets and a remote list adapter backed by
 * StockWidgetService. A refresh broadcast passes the widget list's tickers and the store to
 * StockFetcher.fetchAll on a worker thread and then re-renders. notifyWidgetDataChanged is the
 * shared path: it redraws each widget's fixed views and then tells the list to reload its rows.
 */
package com.taltato.stocks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StockWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH   = "com.taltato.stocks.ACTION_REFRESH";
    public static final String ACTION_DATA_UPDATED = "com.taltato.stocks.ACTION_DATA_UPDATED";

    // ── Public helper — re-renders all widgets after data changes ────────────

    public static void notifyWidgetDataChanged(Context context) {
        // Looks up every widget instance of this provider, so callers outside a widget broadcast
        // can redraw them all without knowing their ids.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
            new ComponentName(context, StockWidgetProvider.class));
        // With no widgets placed, nothing is redrawn and the list is not notified.
        if (ids != null && ids.length > 0) {
            // Re-render static views (title, timestamp)
            for (int id : ids) {
                updateAppWidget(context, manager, id);
            }
            // Tell ListView to reload its items
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }

    // ── AppWidgetProvider overrides ───────────────────────────────────────────

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, manager, id);
        }
        // Also notify the ListView to reload adapter data
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the superclass first keeps the standard widget broadcasts dispatching to
        // onUpdate; the custom actions are then handled on top.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (ACTION_REFRESH.equals(action)) {
            // Pull fresh data on a background thread then update widget
            final PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    WatchlistStore store = new WatchlistStore(context);
                    WatchlistStore.Watchlist wl = store.getWidgetWatchlist();
                    StockFetcher.fetchAll(wl.tickers, store);
                    notifyWidgetDataChanged(context);
                } finally {
                    // Finishing in the finally block releases the pending broadcast even if the
                    // fetch or the redraw throws.
                    result.finish();
                }
            }).start();

        } else if (ACTION_DATA_UPDATED.equals(action)) {
            // Data was already saved elsewhere, so this only redraws and fetches nothing.
            notifyWidgetDataChanged(context);
        }
    }

    // ── Widget rendering ──────────────────────────────────────────────────────

    private static void updateAppWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        WatchlistStore store = new WatchlistStore(context);
        WatchlistStore.Watchlist wl = store.getWidgetWatchlist();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stocks);

        // Locale.US makes the uppercase title the same on every device language.
        views.setTextViewText(R.id.widget_title, wl.name.toUpperCase(Locale.US));

        long ts = store.getLastUpdated();
        // A zero timestamp means no quote has been saved yet, because getLastUpdated defaults to
        // 0, so the user is prompted to refresh instead; otherwise a save at 14:05 shows "Updated
        // 14:05".
        if (ts > 0) {
            String t = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts));
            views.setTextViewText(R.id.widget_updated, "Updated " + t);
        } else {
            views.setTextViewText(R.id.widget_updated, "Tap ↻ to update");
        }

        // RemoteViewsService adapter for the ListView
        Intent serviceIntent = new Intent(context, StockWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI into its data makes each widget's service intent differ,
        // because extras alone are ignored when intents are compared; without it, widgets could
        // share one adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);
        // The empty view is shown in place of the list while the adapter reports zero rows.
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Refresh button
        Intent refreshIntent = new Intent(context, StockWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPending = PendingIntent.getBroadcast(
            context, 0, refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh_btn, refreshPending);

        // Edit button + title tap → open app
        Intent openApp = new Intent(context, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(
            context, 0, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_edit_btn, openPending);
        views.setOnClickPendingIntent(R.id.widget_title, openPending);

        // Tap list item → open app
        views.setPendingIntentTemplate(R.id.widget_list, openPending);

        manager.updateAppWidget(appWidgetId, views);
    }
}
