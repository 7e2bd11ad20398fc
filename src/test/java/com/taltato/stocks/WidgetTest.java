/*
 * Places one home widget per test through ShadowAppWidgetManager and checks what it draws. The
 * title and updated line are read from the widget's view. The list rows are built by the widget
 * service's factory. The tests send the refresh and data-updated broadcasts to the provider and
 * click the edit button. Each test starts the quote server first, so a refresh reaches the local
 * server.
 */
package com.taltato.stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.taltato.stocks.Quotes.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private WatchlistStore store;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void place() throws Exception {
        Quotes.start();
        app = RuntimeEnvironment.getApplication();
        store = new WatchlistStore(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stocks);
    }

    /**
     * Looks up the widget's current view on each call, so after a broadcast redraws it the new
     * text is read.
     */
    private String shown(int id) {
        return text(widgets.getViewFor(widgetId), id);
    }

    /**
     * Each row is joined as "SYMBOL price change" so a whole row can be compared with one string.
     */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (View row : Quotes.widgetRows(app)) {
            out.add(text(row, R.id.widget_item_symbol) + " " + text(row, R.id.widget_item_price) + " "
                    + text(row, R.id.widget_item_change));
        }
        return out;
    }

    @Test
    public void drawsTitleUpdatedLineAndRows() {
        // Nothing has been fetched yet, so the title is the upper-cased list name, the updated
        // line asks for a tap, and the rows show "--".
        assertEquals("MAIN WATCHLIST", shown(R.id.widget_title));
        assertEquals("Tap ↻ to update", shown(R.id.widget_updated));
        assertEquals("AAPL -- --", rows().get(0));
        assertEquals(5, rows().size());
    }

    @Test
    public void refreshBroadcastFetchesAndRedraws() throws Exception {
        Intent refresh = new Intent(app, StockWidgetProvider.class).setAction(StockWidgetProvider.ACTION_REFRESH);
        app.sendBroadcast(refresh);
        // The refresh fetches in the background, so the test polls until the updated line changes.
        // NET's price equals its previous close, so it shows +0.00%.
        Quotes.await(() -> shown(R.id.widget_updated).startsWith("Updated "));
        List<String> rows = rows();
        assertEquals("AAPL 231.40 +1.42%", rows.get(0));
        assertEquals("NVDA 131.60 -1.97%", rows.get(1));
        assertEquals("NET 98.20 +0.00%", rows.get(3));
    }

    @Test
    public void dataUpdatedBroadcastRedrawsTheWidgetList() {
        // Pointing the widget at a new, empty list and sending ACTION_DATA_UPDATED redraws it
        // without any fetch, so one idle is enough before the title reads TECH and no rows remain.
        store.addWatchlist("Tech");
        store.setWidgetIndex(1);
        Intent updated = new Intent(app, StockWidgetProvider.class).setAction(StockWidgetProvider.ACTION_DATA_UPDATED);
        app.sendBroadcast(updated);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TECH", shown(R.id.widget_title));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void editButtonOpensTheApp() {
        // Clicking the edit button must start MainActivity, read as the next started activity on
        // the application.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_edit_btn).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
