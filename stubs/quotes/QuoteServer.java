/*
 * Stand-in for the quote service that StockFetcher asks: a JDK HttpServer on 127.0.0.1 that
 * answers GET .../v8/finance/chart/{SYMBOL} with the chart meta fields that StockFetcher reads,
 * built from the row of stubs/quotes.csv for that symbol. An unknown symbol gets 404; a row with
 * no price is answered without regularMarketPrice.
 */
package quotes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteServer {

    private static final String PREFIX = "/v8/finance/chart/";

    private final HttpServer server;
    private final Map<String, String[]> rows = new HashMap<>();

    /** Port 0 takes a free port. */
    public QuoteServer(Path dataFile, int port) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            rows.put(f[0].trim().toUpperCase(), f);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] row = rows.get(path.substring(path.indexOf(PREFIX) + PREFIX.length()).toUpperCase());
            byte[] body = row == null ? "{}".getBytes(StandardCharsets.UTF_8)
                    : reply(row).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(row == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String reply(String[] f) {
        StringBuilder meta = new StringBuilder();
        meta.append("\"symbol\":").append(quote(f[0].trim()))
            .append(",\"shortName\":").append(quote(f[1].trim()))
            .append(",\"longName\":").append(quote(f[1].trim()));
        if (!f[2].isBlank()) meta.append(",\"regularMarketPrice\":").append(Double.parseDouble(f[2]));
        if (!f[3].isBlank()) meta.append(",\"chartPreviousClose\":").append(Double.parseDouble(f[3]));
        meta.append(",\"currency\":").append(quote(f[4].trim()));
        return "{\"chart\":{\"result\":[{\"meta\":{" + meta + "}}],\"error\":null}}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The base URL that StockFetcher's stocks.base_url setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }
}
