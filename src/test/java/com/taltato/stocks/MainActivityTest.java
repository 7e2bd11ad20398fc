/*
 * Drives MainActivity through its own views under Robolectric and checks the list, the status
 * line, the dialogs, the toasts and the saved state. Each test first starts the quote server,
 * builds the activity and waits for its start refresh. The helpers read rows by building them
 * fresh from the adapter and perform the same clicks and dialog steps a user would. A second
 * WatchlistStore on the activity is read to confirm what the activity saved. Some tests also write
 * quotes through it, which the tests expect the rows to show.
 */
package com.taltato.stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.taltato.stocks.Quotes.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    /**
     * The store is separate from the activity's own, but it is built on the same context, so the
     * tests expect both to see the same saved watchlists, indexes and quotes.
     */
    private WatchlistStore store;
    private TextView status;
    private ListView list;

    @Before
    public void open() throws Exception {
        Quotes.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = new WatchlistStore(activity);
        status = activity.findViewById(R.id.txt_status);
        list = activity.findViewById(R.id.list_tickers);
        // onCreate starts a refresh; its result is posted back to the main looper.
        Quotes.await(() -> status.getText().toString().startsWith("Updated "));
    }

    /**
     * The row is rebuilt from the adapter's current data on each call, so after a click the next
     * call shows the new order or quote.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the resource id the change label's background was inflated from, so tests can
     * compare it with the R.drawable.pill_* ids.
     */
    private int pill(View row) {
        return shadowOf(row.findViewById(R.id.row_change).getBackground()).getCreatedFromResId();
    }

    private List<String> symbols() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(row(i), R.id.row_symbol));
        return out;
    }

    /**
     * Does not wait for the fetch the add starts; tests that need the new quote call Quotes.await
     * themselves.
     */
    private void addTicker(String ticker) {
        ((EditText) activity.findViewById(R.id.input_ticker)).setText(ticker);
        activity.findViewById(R.id.btn_add_ticker).performClick();
    }

    /**
     * The idle after the positive click runs whatever that click posted to the main looper, so the
     * spinner and store are current before the asserts.
     */
    private void createList(String name) {
        activity.findViewById(R.id.btn_new_list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensDefaultWatchlistWithQuotes() {
        Spinner spinner = activity.findViewById(R.id.spinner_watchlists);
        // Only the default list carries the star here. After createList, the new "Tech" label has
        // none until the star button is used.
        assertEquals("Main Watchlist \u2605", spinner.getSelectedItem());
        assertEquals(Arrays.asList("AAPL", "NVDA", "TSLA", "NET", "SPY"), symbols());
        View aapl = row(0);
        assertEquals("Apple Inc.", text(aapl, R.id.row_name));
        assertEquals("231.40", text(aapl, R.id.row_price));
        assertEquals("+1.42%", text(aapl, R.id.row_change));
        // AAPL's change is (231.40 - 228.15) / 228.15, which is about 1.4245%. That shows as
        // "+1.42%" and takes the gain pill, while NVDA falls and NET is unchanged.
        assertEquals(R.drawable.pill_gain, pill(aapl));
        assertEquals(R.drawable.pill_loss, pill(row(1)));
        assertEquals(R.drawable.pill_flat, pill(row(3)));
    }

    @Test
    public void addsTickerByButtonAndDoneKeyAndFetchesItsQuote() throws Exception {
        // The input is trimmed and upper-cased, so " msft " becomes MSFT and is appended at
        // position 5. Its name replaces the placeholder only once the fetch posts back.
        addTicker(" msft ");
        assertEquals("MSFT", text(row(5), R.id.row_symbol));
        Quotes.await(() -> text(row(5), R.id.row_name).equals("Microsoft Corporation"));
        assertEquals("441.90", text(row(5), R.id.row_price));

        EditText input = activity.findViewById(R.id.input_ticker);
        input.setText("sap");
        // The Done key takes the same path as the add button and also empties the input
        // afterwards.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("AAPL", "NVDA", "TSLA", "NET", "SPY", "MSFT", "SAP"), symbols());
        assertEquals("", input.getText().toString());
        Quotes.await(() -> text(row(6), R.id.row_price).equals("236.10"));
    }

    @Test
    public void removesAndMovesTickersAndSavesTheOrder() {
        // The order is traced as follows. Down on row 0 gives NVDA AAPL TSLA NET SPY. Up on row 4
        // gives NVDA AAPL TSLA SPY NET. Removing row 2 (TSLA) leaves NVDA AAPL SPY NET, which is
        // the list expected both on screen and in the saved first watchlist.
        row(0).findViewById(R.id.btn_down).performClick();
        row(4).findViewById(R.id.btn_up).performClick();
        row(2).findViewById(R.id.btn_remove).performClick();
        List<String> expected = Arrays.asList("NVDA", "AAPL", "SPY", "NET");
        assertEquals(expected, symbols());
        assertEquals(expected, store.getWatchlists().get(0).tickers);
        // The first row cannot move up and the last cannot move down, so those buttons are
        // disabled.
        assertFalse(row(0).findViewById(R.id.btn_up).isEnabled());
        assertFalse(row(3).findViewById(R.id.btn_down).isEnabled());
    }

    @Test
    public void refreshButtonFetchesQuotesAgain() throws Exception {
        // The saved TSLA quote is replaced with a stale one (price 1), so the 412.75 read after
        // the refresh proves the refresh fetched again. The "Refreshing quotes..." text is set at
        // once, before any reply arrives.
        store.saveQuote(new StockItem("TSLA", "Old", 1, 1, "USD", 1));
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals("Refreshing quotes...", status.getText().toString());
        Quotes.await(() -> status.getText().toString().startsWith("Updated "));
        assertEquals("412.75", text(row(2), R.id.row_price));
        assertEquals("+1.89%", text(row(2), R.id.row_change));
    }

    @Test
    public void createsWatchlistAndSwitchesWithSpinner() throws Exception {
        // The name is trimmed to "Tech", and the new list becomes the active, selected one. It
        // starts empty, shows the empty view, and is not the widget list, so the star button reads
        // "Set Widget".
        createList("  Tech  ");
        Spinner spinner = activity.findViewById(R.id.spinner_watchlists);
        assertEquals(2, spinner.getCount());
        assertEquals("Tech", spinner.getSelectedItem());
        assertEquals(1, store.getActiveIndex());
        assertTrue(symbols().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Set Widget", ((Button) activity.findViewById(R.id.btn_set_widget)).getText().toString());

        // Selecting position 0 goes through the spinner's listener on the main looper, which is
        // why the idle is needed before the active index reads 0 again.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, store.getActiveIndex());
        assertEquals(5, symbols().size());
        Quotes.await(() -> status.getText().toString().startsWith("Updated "));
    }

    @Test
    public void deletesWatchlistAfterConfirm() {
        createList("Tech");
        // With two lists, delete asks for a confirmation that names the active list. After it is
        // confirmed, the active index falls back to 0.
        activity.findViewById(R.id.btn_delete_list).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Tech\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, store.getWatchlists().size());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_watchlists)).getCount());
        assertEquals(0, store.getActiveIndex());
    }

    @Test
    public void starButtonMakesActiveListTheWidgetList() {
        createList("Tech");
        Button star = activity.findViewById(R.id.btn_set_widget);
        // The star button makes the active list (index 1) the widget list, switches the label and
        // background to the widget state, and confirms with a toast.
        star.performClick();
        assertEquals(1, store.getWidgetIndex());
        assertEquals("★ Widget", star.getText().toString());
        assertEquals(R.drawable.btn_red, shadowOf(star.getBackground()).getCreatedFromResId());
        assertEquals("Home Widget synced to this watchlist", ShadowToast.getTextOfLatestToast());
    }

    // ── Rules the jobs rest on ────────────────────────────────────────────────

    @Test
    public void blankInputAndBlankListNameAreIgnored() {
        // A ticker or list name that is empty after trimming changes nothing: the list keeps 5
        // rows and the store keeps 1 watchlist.
        addTicker("   ");
        assertEquals(5, symbols().size());
        createList("   ");
        assertEquals(1, store.getWatchlists().size());
    }

    @Test
    public void duplicateTickerGivesToastAndUnknownSymbolQuoteUnavailable() throws Exception {
        // The duplicate check ignores case, so "aapl" matches the existing AAPL and only a toast
        // results.
        addTicker("aapl");
        assertEquals("AAPL is already in this watchlist", ShadowToast.getTextOfLatestToast());
        assertEquals(5, symbols().size());

        // An unknown symbol is still added. With no quote saved for it, the row keeps the
        // "Fetching..." and "--" placeholders, and the toast reports that no quote was found.
        addTicker("zzzz");
        Quotes.await(() -> "Added ZZZZ (quote unavailable)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ZZZZ", text(row(5), R.id.row_symbol));
        assertEquals("Fetching...", text(row(5), R.id.row_name));
        assertEquals("--", text(row(5), R.id.row_price));
    }

    @Test
    public void lastWatchlistCannotBeDeleted() {
        // With only one list, delete shows a toast and never opens the confirmation dialog.
        activity.findViewById(R.id.btn_delete_list).performClick();
        assertEquals("Keep at least one watchlist", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, store.getWatchlists().size());
    }

    @Test
    public void movesWithinHalfACentPercentShowTheFlatPill() {
        // With a previous close of 100, the moves are +0.004%, +0.006%, -0.006% and -0.004%. The
        // expected pills put the flat cut between 0.004% and 0.006% in size, on both sides.
        store.saveQuote(new StockItem("AAPL", "A", 100.004, 100, "USD", 1));
        store.saveQuote(new StockItem("NVDA", "N", 100.006, 100, "USD", 1));
        store.saveQuote(new StockItem("TSLA", "T", 99.994, 100, "USD", 1));
        store.saveQuote(new StockItem("NET", "C", 99.996, 100, "USD", 1));
        int[] pills = {R.drawable.pill_flat, R.drawable.pill_gain, R.drawable.pill_loss, R.drawable.pill_flat};
        for (int i = 0; i < pills.length; i++) {
            assertEquals(pills[i], pill(row(i)));
        }
        // The +0.006% move rounds to two decimals as "+0.01%", so the gain pill and the shown text
        // agree.
        assertEquals("+0.01%", text(row(1), R.id.row_change));
    }
}
