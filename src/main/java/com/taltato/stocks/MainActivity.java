/*
 * Runs the single screen for managing stock watchlists: a spinner picks the active list, a text
 * field adds tickers, and each row can be moved up, moved down or removed. All lists, the active
 * and widget indexes, and cached quotes live in WatchlistStore; the activity keeps no copy, so
 * every redraw re-reads the store through TickerAdapter. Quote fetches run on plain background
 * threads and post their results back through mainHandler, after which rows and the status line
 * are redrawn. When the edited list is the widget's list, StockWidgetProvider is told the data
 * changed.
 */
package com.taltato.stocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    private WatchlistStore store;
    private Spinner spinnerWatchlists;
    private Button btnSetWidget;
    private Button btnDeleteList;
    private EditText inputTicker;
    private ListView listTickers;
    private TextView emptyView;
    private TextView txtStatus;
    private TickerAdapter adapter;
    /**
     * Bound to the main looper so background fetch threads can hand results back to the UI thread,
     * the only thread allowed to touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised by refreshUI while it swaps the spinner adapter and selection, so onItemSelected
     * returns early for selections fired during that rebuild.
     */
    private boolean suppressSpinnerCallback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        store = new WatchlistStore(this);
        spinnerWatchlists = findViewById(R.id.spinner_watchlists);
        btnSetWidget = findViewById(R.id.btn_set_widget);
        btnDeleteList = findViewById(R.id.btn_delete_list);
        inputTicker = findViewById(R.id.input_ticker);
        listTickers = findViewById(R.id.list_tickers);
        emptyView = findViewById(R.id.empty_view);
        txtStatus = findViewById(R.id.txt_status);

        Button btnRefresh = findViewById(R.id.btn_refresh);
        Button btnNewList = findViewById(R.id.btn_new_list);
        Button btnAdd = findViewById(R.id.btn_add_ticker);

        adapter = new TickerAdapter();
        listTickers.setAdapter(adapter);
        listTickers.setEmptyView(emptyView);

        btnRefresh.setOnClickListener(v -> refreshActiveWatchlist());
        btnNewList.setOnClickListener(v -> promptNewWatchlist());
        btnAdd.setOnClickListener(v -> addTickerFromInput());

        // A hardware Enter counts only on ACTION_DOWN, so the key's down and up events do not add
        // the same ticker twice.
        inputTicker.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                addTickerFromInput();
                return true;
            }
            return false;
        });

        // Makes the currently active list the widget's list, restyles this button to its ★ state
        // and asks the widget to redraw.
        btnSetWidget.setOnClickListener(v -> {
            store.setWidgetIndex(store.getActiveIndex());
            updateWidgetButtonState();
            StockWidgetProvider.notifyWidgetDataChanged(this);
            Toast.makeText(this, "Home Widget synced to this watchlist", Toast.LENGTH_SHORT).show();
        });

        btnDeleteList.setOnClickListener(v -> {
            int idx = store.getActiveIndex();
            List<WatchlistStore.Watchlist> lists = store.getWatchlists();
            // Refuses when one list or fewer remains, so deletion from this button cannot empty
            // the store.
            if (lists.size() <= 1) {
                Toast.makeText(this, "Keep at least one watchlist", Toast.LENGTH_SHORT).show();
                return;
            }
            // The index is captured at click time and reused by the dialog's Delete action.
            String name = lists.get(idx).name;
            new AlertDialog.Builder(this)
                    .setTitle("Delete Watchlist")
                    .setMessage("Delete \"" + name + "\"?")
                    .setPositiveButton("Delete", (d, w) -> {
                        // refreshUI is needed rather than refreshTickerListOnly because the
                        // spinner's names and selection change after a deletion.
                        store.deleteWatchlist(idx);
                        refreshUI();
                        StockWidgetProvider.notifyWidgetDataChanged(this);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        spinnerWatchlists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressSpinnerCallback) return;
                // Only a real change of list does work: rows are redrawn from cached quotes first,
                // then a fresh fetch for the new list starts.
                if (position != store.getActiveIndex()) {
                    store.setActiveIndex(position);
                    refreshTickerListOnly();
                    refreshActiveWatchlist();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Draws the spinner and rows from stored data first, then fetches fresh quotes for the
        // active list in the background.
        refreshUI();
        refreshActiveWatchlist();
    }

    /**
     * Full rebuild: recreates the spinner adapter from the current list names, reselects the
     * active list, then redraws the rows.
     */
    private void refreshUI() {
        List<WatchlistStore.Watchlist> lists = store.getWatchlists();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            String name = lists.get(i).name;
            // Marks the widget's list, so a list named "Tech" that feeds the widget shows as "Tech
            // ★".
            if (i == store.getWidgetIndex()) {
                name = name + " \u2605";
            }
            names.add(name);
        }
        suppressSpinnerCallback = true;
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, names) {
            // Both overrides restyle the framework's default spinner rows: white text, with a dark
            // background and padding in the drop-down.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(15);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundColor(Color.parseColor("#1B1B1B"));
                tv.setPadding(24, 24, 24, 24);
                return tv;
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWatchlists.setAdapter(spinnerAdapter);
        // Selection is set after the new adapter, while suppressSpinnerCallback is still raised.
        spinnerWatchlists.setSelection(store.getActiveIndex());
        suppressSpinnerCallback = false;
        refreshTickerListOnly();
    }

    /**
     * Lighter refresh for changes inside the active list: the spinner is left alone, and
     * notifyDataSetChanged makes TickerAdapter re-read the store.
     */
    private void refreshTickerListOnly() {
        updateWidgetButtonState();
        adapter.notifyDataSetChanged();
        updateStatusBar();
    }

    private void updateWidgetButtonState() {
        // The button reflects whether the list on screen is the one the widget shows.
        boolean isActive = store.getActiveIndex() == store.getWidgetIndex();
        if (isActive) {
            btnSetWidget.setText("★ Widget");
            btnSetWidget.setBackgroundResource(R.drawable.btn_red);
        } else {
            btnSetWidget.setText("Set Widget");
            btnSetWidget.setBackgroundResource(R.drawable.btn_dark);
        }
    }

    private void updateStatusBar() {
        long updated = store.getLastUpdated();
        // Zero or less means no fetch time is stored yet, so the help text is shown; otherwise the
        // time is formatted as hours, minutes and seconds in the device locale.
        if (updated > 0) {
            String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(new Date(updated));
            txtStatus.setText("Updated " + time + " • ↑ ↓ reorder • ✕ remove");
        } else {
            txtStatus.setText("↑ ↓ reorder • ✕ remove • Syncs to Home Widget");
        }
    }

    private void promptNewWatchlist() {
        final EditText input = new EditText(this);
        input.setHint("e.g. Tech, Crypto, AI");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        new AlertDialog.Builder(this)
                .setTitle("New Watchlist")
                .setView(input)
                .setPositiveButton("Create", (d, w) -> {
                    // Blank or whitespace-only names are dropped silently and no list is created.
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        store.addWatchlist(name);
                        refreshUI();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void addTickerFromInput() {
        // Normalises input so " abc " becomes "ABC"; Locale.US keeps upper-casing independent of
        // the device language.
        String ticker = inputTicker.getText().toString().trim().toUpperCase(Locale.US);
        if (ticker.isEmpty()) return;
        // The field is cleared before the duplicate check, so rejected input is cleared too.
        inputTicker.setText("");
        // The list index is captured now so the later quote result syncs the widget for the list
        // the ticker went into, even if the user switches lists meanwhile.
        final int idx = store.getActiveIndex();
        // A false return from addTicker is reported to the user as a duplicate.
        if (!store.addTicker(idx, ticker)) {
            Toast.makeText(this, ticker + " is already in this watchlist", Toast.LENGTH_SHORT).show();
            return;
        }
        // The row appears at once with "Fetching..." placeholders, since no quote is cached yet.
        refreshTickerListOnly();
        syncWidgetIfNeeded(idx);

        // Network work must stay off the UI thread; only the result handling is posted back
        // through mainHandler.
        new Thread(() -> {
            StockItem quote = StockFetcher.fetchQuote(ticker);
            mainHandler.post(() -> {
                // A null quote means the fetch failed; the ticker stays in the list and its row
                // keeps showing placeholders.
                if (quote != null) {
                    store.saveQuote(quote);
                    refreshTickerListOnly();
                    syncWidgetIfNeeded(idx);
                } else {
                    Toast.makeText(this, "Added " + ticker + " (quote unavailable)",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void refreshActiveWatchlist() {
        final int idx = store.getActiveIndex();
        final List<String> tickers = store.getWatchlists().get(idx).tickers;
        // An empty list starts no thread and leaves the status text unchanged.
        if (tickers.isEmpty()) return;
        txtStatus.setText("Refreshing quotes...");
        new Thread(() -> {
            // fetchAll blocks this worker until every symbol has been tried, so the UI is redrawn
            // once for the whole batch.
            StockFetcher.fetchAll(tickers, store);
            mainHandler.post(() -> {
                refreshTickerListOnly();
                syncWidgetIfNeeded(idx);
            });
        }).start();
    }

    private void syncWidgetIfNeeded(int listIndex) {
        // The widget is notified only when the changed list is the one it displays.
        if (listIndex == store.getWidgetIndex()) {
            StockWidgetProvider.notifyWidgetDataChanged(this);
        }
    }

    /**
     * Reads every value straight from the store for the active list, so the row count and contents
     * follow the store after each notifyDataSetChanged.
     */
    private class TickerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return store.getWatchlists().get(store.getActiveIndex()).tickers.size();
        }

        @Override
        public String getItem(int position) {
            return store.getWatchlists().get(store.getActiveIndex()).tickers.get(position);
        }

        /**
         * Positions double as ids because tickers carry no separate stable id.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused as they are; every view and listener below is reset so no
            // state leaks from the row's previous ticker.
            if (row == null) {
                row = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.item_ticker, parent, false);
            }
            TextView rowSymbol = row.findViewById(R.id.row_symbol);
            TextView rowName = row.findViewById(R.id.row_name);
            TextView rowPrice = row.findViewById(R.id.row_price);
            TextView rowChange = row.findViewById(R.id.row_change);
            Button btnUp = row.findViewById(R.id.btn_up);
            Button btnDown = row.findViewById(R.id.btn_down);
            Button btnRemove = row.findViewById(R.id.btn_remove);

            final int idx = store.getActiveIndex();
            final List<String> tickers = store.getWatchlists().get(idx).tickers;
            // The quote cache is keyed by ticker symbol.
            final String ticker = tickers.get(position);
            StockItem quote = store.getQuote(ticker);

            rowSymbol.setText(ticker);

            // A cached quote with a price of zero or less is treated like a missing one and shows
            // placeholders.
            if (quote != null && quote.price > 0) {
                rowName.setText(quote.name);
                rowPrice.setText(String.format(Locale.US, "%.2f", quote.price));
                double pct = quote.getChangePercent();
                // Negative values already carry a minus from the format, so only zero and positive
                // values get "+"; for example 1.234 shows "+1.23%".
                String sign = pct >= 0 ? "+" : "";
                rowChange.setText(String.format(Locale.US, "%s%.2f%%", sign, pct));
                // Moves within ±0.005% count as flat: 0.004 shows "+0.00%" with the flat pill, and
                // 0.006 shows "+0.01%" with the gain pill.
                rowChange.setBackgroundResource(
                        pct > 0.005 ? R.drawable.pill_gain
                                : pct < -0.005 ? R.drawable.pill_loss
                                : R.drawable.pill_flat);
            } else {
                rowName.setText("Fetching...");
                rowPrice.setText("--");
                rowChange.setText("--");
                rowChange.setBackgroundResource(R.drawable.pill_flat);
            }

            // The top row cannot move up and the bottom row cannot move down; disabled buttons are
            // dimmed to 30% opacity.
            btnUp.setEnabled(position > 0);
            btnUp.setAlpha(position > 0 ? 1f : 0.3f);
            // Listeners are reassigned on every bind because a recycled row's buttons still hold
            // the previous position.
            btnUp.setOnClickListener(v -> {
                if (store.moveTicker(idx, position, position - 1)) {
                    refreshTickerListOnly();
                    syncWidgetIfNeeded(idx);
                }
            });

            btnDown.setEnabled(position < tickers.size() - 1);
            btnDown.setAlpha(position < tickers.size() - 1 ? 1f : 0.3f);
            btnDown.setOnClickListener(v -> {
                if (store.moveTicker(idx, position, position + 1)) {
                    refreshTickerListOnly();
                    syncWidgetIfNeeded(idx);
                }
            });

            btnRemove.setOnClickListener(v -> {
                // Rows and the widget are refreshed only when the store reports the removal
                // succeeded.
                if (store.removeTicker(idx, position)) {
                    refreshTickerListOnly();
                    syncWidgetIfNeeded(idx);
                }
            });

            return row;
        }
    }
}
