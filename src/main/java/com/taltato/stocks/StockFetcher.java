/*
 * Fetches quotes over HTTP from the chart endpoint at BASE_URL and turns each JSON reply into a
 * StockItem. fetchQuote handles one symbol and reports failures as null instead of throwing;
 * fetchAll runs fetchQuote for many symbols in parallel and saves each successful result into the
 * given WatchlistStore. Both block the calling thread, so callers run them off the UI thread.
 */
package com.taltato.stocks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockFetcher {

    private static final String BASE_URL = "https://query1.finance.yahoo.com/v8/finance/chart/";

    public static StockItem fetchQuote(String symbol) {
        HttpURLConnection conn = null;
        try {
            // The symbol is URL-encoded because it becomes part of the request path.
            String encoded = URLEncoder.encode(symbol.trim().toUpperCase(), "UTF-8");
            URL url = new URL(System.getProperty("stocks.base_url", BASE_URL) + encoded + "?interval=1d&range=1d");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read are limited to six seconds each, so one slow symbol cannot hold up
            // a batch for long.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 14; Mobile)");

            // Any status other than 200 is treated as no quote.
            if (conn.getResponseCode() != 200) return null;

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject json = new JSONObject(sb.toString());
            JSONObject chart = json.optJSONObject("chart");
            if (chart == null) return null;
            JSONArray results = chart.optJSONArray("result");
            if (results == null || results.length() == 0) return null;

            JSONObject meta = results.getJSONObject(0).optJSONObject("meta");
            if (meta == null) return null;

            // The name falls back from shortName to longName to the symbol itself.
            String sym = meta.optString("symbol", symbol.toUpperCase());
            String name = meta.optString("shortName", "");
            if (name.isEmpty()) name = meta.optString("longName", sym);

            // A missing price is the one field that makes the whole quote unusable.
            double price = meta.optDouble("regularMarketPrice", Double.NaN);
            if (Double.isNaN(price)) return null;

            double prevClose;
            // chartPreviousClose is preferred over previousClose; with neither, the price itself
            // is used, so the change comes out as zero.
            if (meta.has("chartPreviousClose") && !meta.isNull("chartPreviousClose")) {
                prevClose = meta.optDouble("chartPreviousClose", price);
            } else if (meta.has("previousClose") && !meta.isNull("previousClose")) {
                prevClose = meta.optDouble("previousClose", price);
            } else {
                prevClose = price;
            }

            String currency = meta.optString("currency", "USD");

            return new StockItem(sym, name, price, prevClose, currency,
                    System.currentTimeMillis());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static void fetchAll(List<String> symbols, final WatchlistStore store) {
        if (symbols == null || symbols.isEmpty()) return;
        // At most four requests run at once; for example, ten symbols are fetched in three rounds.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        List<Future<StockItem>> futures = new ArrayList<>();
        for (final String sym : symbols) {
            futures.add(executor.submit(new Callable<StockItem>() {
                @Override
                public StockItem call() {
                    return fetchQuote(sym);
                }
            }));
        }
        // Results are collected in submission order, each get blocking until that fetch ends; a
        // failed or null fetch is skipped and the rest still saved.
        for (Future<StockItem> f : futures) {
            try {
                StockItem item = f.get();
                if (item != null) store.saveQuote(item);
            } catch (Exception ignored) {
            }
        }
        // Shut down only after every future has been read, so no submitted fetch is cut off.
        executor.shutdown();
    }
}
