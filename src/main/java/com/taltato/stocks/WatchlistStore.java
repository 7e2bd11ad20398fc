/*
 * Keeps all app state in one private SharedPreferences file: a JSON array of watchlists, each with
 * a name and ordered tickers, the active and widget list indexes, a JSON quote cache keyed by
 * uppercase symbol, and the time of the last saved quote. Reads parse the stored JSON afresh, and
 * each change reads the whole array, changes it in memory, and writes it back. Index getters clamp
 * stale values to 0, and getWatchlists never returns an empty list, so getWidgetWatchlist always
 * has an entry to return.
 */
package com.taltato.stocks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchlistStore {

    private static final String PREFS_NAME    = "nothing_stocks_prefs";
    private static final String KEY_WATCHLISTS = "watchlists";
    private static final String KEY_QUOTES     = "quotes";
    private static final String KEY_ACTIVE_IDX = "active_idx";
    private static final String KEY_WIDGET_IDX = "widget_idx";
    private static final String KEY_LAST_UPDATED = "last_updated";

    private final SharedPreferences prefs;

    public WatchlistStore(Context context) {
        // Using the application context avoids holding on to an activity, and defaults are seeded
        // before any read.
        prefs = context.getApplicationContext()
                       .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ensureDefaults();
    }

    // ── First-launch defaults ─────────────────────────────────────────────────

    private void ensureDefaults() {
        // Runs only while the watchlists key is absent; if building the default list throws, an
        // empty array is saved, and getWatchlists then supplies its own fallback.
        if (!prefs.contains(KEY_WATCHLISTS)) {
            JSONArray arr = new JSONArray();
            try {
                JSONObject wl = new JSONObject();
                wl.put("name", "Main Watchlist");
                JSONArray tickers = new JSONArray();
                tickers.put("AAPL"); tickers.put("NVDA"); tickers.put("TSLA");
                tickers.put("NET");  tickers.put("SPY");
                wl.put("tickers", tickers);
                arr.put(wl);
            } catch (Exception ignored) {}
            prefs.edit()
                 .putString(KEY_WATCHLISTS, arr.toString())
                 .putInt(KEY_ACTIVE_IDX, 0)
                 .putInt(KEY_WIDGET_IDX, 0)
                 .apply();
        }
    }

    // ── Watchlist CRUD ────────────────────────────────────────────────────────

    public synchronized List<Watchlist> getWatchlists() {
        List<Watchlist> result = new ArrayList<>();
        try {
            // A parse error ends the loop, keeping the lists already read; the fallback below
            // covers the rest.
            JSONArray arr = new JSONArray(prefs.getString(KEY_WATCHLISTS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o    = arr.getJSONObject(i);
                // An entry with no name is labelled by its 1-based position, so the third entry
                // becomes "Watchlist 3".
                String     name = o.optString("name", "Watchlist " + (i + 1));
                JSONArray  t    = o.optJSONArray("tickers");
                List<String> tickers = new ArrayList<>();
                if (t != null) {
                    for (int j = 0; j < t.length(); j++) {
                        // Tickers are trimmed and uppercased, so " nvda " is read as "NVDA", and
                        // blank entries are dropped.
                        String s = t.optString(j, "").trim().toUpperCase();
                        if (!s.isEmpty()) tickers.add(s);
                    }
                }
                result.add(new Watchlist(name, tickers));
            }
        } catch (Exception ignored) {}
        // The fallback list is returned but not saved, so it appears on every read until a change
        // is written.
        if (result.isEmpty()) {
            List<String> tickers = new ArrayList<>();
            tickers.add("AAPL"); tickers.add("NVDA");
            result.add(new Watchlist("Main Watchlist", tickers));
        }
        return result;
    }

    private synchronized void saveWatchlists(List<Watchlist> lists) {
        JSONArray arr = new JSONArray();
        for (Watchlist wl : lists) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", wl.name);
                JSONArray t = new JSONArray();
                // An entry whose JSON cannot be built is skipped, and the others are still saved.
                for (String s : wl.tickers) t.put(s);
                o.put("tickers", t);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        prefs.edit().putString(KEY_WATCHLISTS, arr.toString()).apply();
    }

    public synchronized int getActiveIndex() {
        int idx = prefs.getInt(KEY_ACTIVE_IDX, 0);
        int max = getWatchlists().size();
        // Stored indexes can outlive deleted lists; an index of 5 with three lists reads as 0.
        return (idx >= 0 && idx < max) ? idx : 0;
    }

    public synchronized void setActiveIndex(int idx) {
        // Only negatives are clamped here; the upper bound is checked on read.
        prefs.edit().putInt(KEY_ACTIVE_IDX, Math.max(0, idx)).apply();
    }

    public synchronized int getWidgetIndex() {
        int idx = prefs.getInt(KEY_WIDGET_IDX, 0);
        int max = getWatchlists().size();
        return (idx >= 0 && idx < max) ? idx : 0;
    }

    public synchronized void setWidgetIndex(int idx) {
        prefs.edit().putInt(KEY_WIDGET_IDX, Math.max(0, idx)).apply();
    }

    public synchronized Watchlist getWidgetWatchlist() {
        // The index is always valid because the list is never empty and getWidgetIndex clamps.
        return getWatchlists().get(getWidgetIndex());
    }

    public synchronized int addWatchlist(String name) {
        List<Watchlist> lists = getWatchlists();
        // name must be non-null; duplicate names are allowed, and the new empty list becomes the
        // active one.
        lists.add(new Watchlist(name.trim(), new ArrayList<>()));
        saveWatchlists(lists);
        int newIdx = lists.size() - 1;
        setActiveIndex(newIdx);
        return newIdx;
    }

    public synchronized boolean deleteWatchlist(int idx) {
        List<Watchlist> lists = getWatchlists();
        // The last remaining list cannot be deleted, and bad indexes are refused without writing
        // anything.
        if (lists.size() <= 1 || idx < 0 || idx >= lists.size()) return false;
        int active = getActiveIndex();
        int wi = getWidgetIndex();
        lists.remove(idx);
        saveWatchlists(lists);
        if (active >= lists.size()) setActiveIndex(lists.size() - 1);
        // The widget moves to list 0 if its list was deleted, and moves down one if a list before
        // it was removed; with three lists and the widget on 1, deleting 0 sets it to 0.
        if      (wi == idx) setWidgetIndex(0);
        else if (wi >  idx) setWidgetIndex(wi - 1);
        return true;
    }

    /** Returns true if added; false if duplicate or invalid. */
    public synchronized boolean addTicker(int listIdx, String symbol) {
        // The symbol is normalized the same way getWatchlists normalizes, so the duplicate check
        // below catches "msft " against a stored "MSFT"; a null symbol throws.
        symbol = symbol.trim().toUpperCase();
        if (symbol.isEmpty()) return false;
        List<Watchlist> lists = getWatchlists();
        if (listIdx < 0 || listIdx >= lists.size()) return false;
        List<String> tickers = lists.get(listIdx).tickers;
        if (tickers.contains(symbol)) return false;
        tickers.add(symbol);
        saveWatchlists(lists);
        return true;
    }

    public synchronized boolean removeTicker(int listIdx, int tickerIdx) {
        List<Watchlist> lists = getWatchlists();
        if (listIdx < 0 || listIdx >= lists.size()) return false;
        List<String> tickers = lists.get(listIdx).tickers;
        if (tickerIdx < 0 || tickerIdx >= tickers.size()) return false;
        tickers.remove(tickerIdx);
        saveWatchlists(lists);
        return true;
    }

    public synchronized boolean moveTicker(int listIdx, int from, int to) {
        List<Watchlist> lists = getWatchlists();
        if (listIdx < 0 || listIdx >= lists.size()) return false;
        List<String> tickers = lists.get(listIdx).tickers;
        if (from < 0 || from >= tickers.size() || to < 0 || to >= tickers.size()) return false;
        // Removing first and then inserting at the target gives a move: [A, B, C] moved from 0 to
        // 2 becomes [B, C, A].
        String item = tickers.remove(from);
        tickers.add(to, item);
        saveWatchlists(lists);
        return true;
    }

    // ── Stock quote cache ─────────────────────────────────────────────────────

    public synchronized StockItem getQuote(String symbol) {
        try {
            JSONObject cache = new JSONObject(prefs.getString(KEY_QUOTES, "{}"));
            // The key is uppercased to match saveQuote; a symbol missing from the cache passes
            // null to StockItem.fromJson, and any exception returns null.
            return StockItem.fromJson(cache.optJSONObject(symbol.toUpperCase()));
        } catch (Exception e) { return null; }
    }

    public synchronized void saveQuote(StockItem item) {
        if (item == null) return;
        try {
            JSONObject cache = new JSONObject(prefs.getString(KEY_QUOTES, "{}"));
            // The whole cache object is rewritten each time, and the timestamp is set on every
            // saved quote, so it marks the most recent save of any symbol.
            cache.put(item.symbol.toUpperCase(), item.toJson());
            prefs.edit()
                 .putString(KEY_QUOTES, cache.toString())
                 .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                 .apply();
        } catch (Exception ignored) {}
    }

    public synchronized long getLastUpdated() {
        // Returns 0 until the first quote is saved.
        return prefs.getLong(KEY_LAST_UPDATED, 0);
    }

    // ── Inner type ────────────────────────────────────────────────────────────

    public static class Watchlist {
        /**
         * Both fields are public and mutable; the ticker operations change this list in place and
         * then save all lists together.
         */
        public String       name;
        public List<String> tickers;
        public Watchlist(String name, List<String> tickers) {
            this.name    = name;
            this.tickers = tickers;
        }
    }
}
