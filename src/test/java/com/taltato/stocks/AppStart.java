/*
 * Prints what the app shows at start, without asserting anything. Quotes.start runs first so
 * fetches read the local quote server, then MainActivity opens and the test waits until its status
 * line reports an update. It prints the selected watchlist, the status and one formatted line per
 * ticker row, then places one home widget and prints its title, its updated line and the rows
 * built by the widget service. The only way it fails is through Quotes.await timing out, or
 * through an exception.
 */
package com.taltato.stocks;

import static com.taltato.stocks.Quotes.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start in its host: `mvn -B -q test -Dtest=AppStart` opens MainActivity and one home
 * widget against the stubs/ quote stand-in and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Quotes.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txt_status);
        // Quotes.await idles the main looper every 20 ms and gives up after 15 seconds with "timed
        // out", so a quote server that never answers ends the run.
        Quotes.await(() -> status.getText().toString().startsWith("Updated "));

        System.out.println("== Screen: " + ((Spinner) activity.findViewById(R.id.spinner_watchlists)).getSelectedItem());
        System.out.println(status.getText());
        ListView list = activity.findViewById(R.id.list_tickers);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position, so this
            // never reuses the list's on-screen children.
            View row = list.getAdapter().getView(i, null, list);
            System.out.printf("%-6s %-24s %10s %8s%n", text(row, R.id.row_symbol), text(row, R.id.row_name),
                    text(row, R.id.row_price), text(row, R.id.row_change));
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        View widget = widgets.getViewFor(widgets.createWidget(StockWidgetProvider.class, R.layout.widget_stocks));
        System.out.println("== Widget: " + text(widget, R.id.widget_title) + " (" + text(widget, R.id.widget_updated) + ")");
        // The widget's list rows are not children of the widget view, so they are built through
        // StockWidgetService's factory, in the same way the host gets them.
        for (View row : Quotes.widgetRows(activity)) {
            System.out.printf("%-6s %10s %8s%n", text(row, R.id.widget_item_symbol),
                    text(row, R.id.widget_item_price), text(row, R.id.widget_item_change));
        }
    }
}
