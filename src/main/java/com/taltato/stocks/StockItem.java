/*
 * Immutable quote snapshot with a JSON round trip through toJson and fromJson. The constructor
 * fills in missing values, so a name, a currency and a positive previous close are present
 * whenever the price is positive.
 */
package com.taltato.stocks;

import org.json.JSONObject;

public class StockItem {
    public final String symbol;
    public final String name;
    public final double price;
    public final double prevClose;
    public final String currency;
    public final long updatedAt;

    public StockItem(String symbol, String name, double price, double prevClose,
                     String currency, long updatedAt) {
        this.symbol = symbol;
        // An empty or null name falls back to the symbol.
        this.name = name != null && !name.isEmpty() ? name : symbol;
        this.price = price;
        // A previous close of zero or less is replaced by the price, giving a change of zero
        // rather than a division by zero.
        this.prevClose = prevClose > 0 ? prevClose : price;
        this.currency = currency != null ? currency : "USD";
        this.updatedAt = updatedAt;
    }

    public double getChange() {
        return price - prevClose;
    }

    public double getChangePercent() {
        // Reachable only when the price is also zero or less; otherwise price 110 with previous
        // close 100 gives 10.0.
        if (prevClose <= 0) return 0;
        return ((price - prevClose) / prevClose) * 100.0;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("symbol", symbol);
            o.put("name", name);
            o.put("price", price);
            o.put("prevClose", prevClose);
            o.put("currency", currency);
            o.put("updatedAt", updatedAt);
        } catch (Exception ignored) {
        }
        return o;
    }

    public static StockItem fromJson(JSONObject o) {
        if (o == null) return null;
        String sym = o.optString("symbol", "");
        // Entries without a symbol are rejected as null; a missing price reads as 0, which the row
        // view shows as placeholders.
        if (sym.isEmpty()) return null;
        return new StockItem(
                sym,
                o.optString("name", sym),
                o.optDouble("price", 0),
                o.optDouble("prevClose", 0),
                o.optString("currency", "USD"),
                o.optLong("updatedAt", 0)
        );
    }
}
