// Stand-in for the SDK's platform and config server, which cannot be had here: one small program on
// the JDK's own HTTP server. It serves the files of a data folder (Event/<eventId>/AddTime.txt and
// Data.json, as the config hosts do), creates orders and finishes Google Play purchases.
// Start: java stubs/server/platform/PlatformServer.java <port> <data folder>
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    private static final int STATUS_FINISHED = 2;

    private final HttpServer server;
    private final Path folder;
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final Set<String> finishedPurchases = new HashSet<>();
    private int orderCount = 0;

    public PlatformServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Platform server on http://127.0.0.1:" + server.start() + " serving " + server.folder);
    }

    /** Starts the server and gives its port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if ("/Pay/CreateOrder".equals(path)) {
            reply(exchange, 200, createOrder(query).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("/Pay/PurchaseV3Finish".equals(path)) {
            reply(exchange, 200, finish(query).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = folder.resolve(path.substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file))
            reply(exchange, 200, Files.readAllBytes(file));
        else
            reply(exchange, 404, "<Error>NoSuchKey</Error>".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String createOrder(Map<String, String> query) {
        Map<String, String> order = new HashMap<>();
        order.put("OrderSN", String.format("GM%d%04d", System.currentTimeMillis(), ++orderCount));
        order.put("GameOrderSN", query.getOrDefault("GameOrderSN", ""));
        order.put("PayType", query.getOrDefault("PayType", ""));
        orders.add(order);
        return answer(0, "", "{\"OrderSN\":" + quote(order.get("OrderSN")) + "}");
    }

    /**
     * Pairs the purchase (its orderId and productId) with the given OrderSN or, when none is given,
     * the newest unfinished order, and prices it from Products.txt ("productId price currency" a line).
     */
    private synchronized String finish(Map<String, String> query) throws IOException {
        String purchase = query.getOrDefault("PurchaseJSON", "");
        String orderId = field(purchase, "orderId");
        String productId = field(purchase, "productId");
        if (orderId.isEmpty() || productId.isEmpty())
            return answer(10010, "The purchase JSON lacks orderId or productId", null);
        if (finishedPurchases.contains(orderId))
            return answer(10011, "The purchase " + orderId + " is already finished", null);
        String orderSN = query.getOrDefault("OrderSN", "");
        Map<String, String> order = null;
        for (Map<String, String> candidate : orders) {
            if (!candidate.containsKey("ChannelOrderSN") && (orderSN.isEmpty() || orderSN.equals(candidate.get("OrderSN"))))
                order = candidate;
        }
        if (order == null)
            return answer(10012, "No unfinished order " + orderSN, null);
        String[] product = null;
        Path products = folder.resolve("Products.txt");
        for (String line : Files.exists(products) ? Files.readAllLines(products) : new ArrayList<String>()) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && parts[0].equals(productId)) product = parts;
        }
        if (product == null)
            return answer(10013, "Unknown product " + productId, null);
        finishedPurchases.add(orderId);
        order.put("ChannelOrderSN", orderId);
        order.put("Reissue", query.getOrDefault("Reissue", "0"));
        return answer(0, "", "{\"Status\":" + STATUS_FINISHED + ",\"OrderSN\":" + quote(order.get("OrderSN"))
                + ",\"GameOrderSN\":" + quote(order.get("GameOrderSN")) + ",\"ChannelOrderSN\":" + quote(orderId)
                + ",\"Currency\":" + quote(product[2]) + ",\"Price\":" + quote(product[1]) + ",\"ItemCode\":" + quote(productId) + "}");
    }

    private static String answer(int code, String msg, String data) {
        return "{\"Code\":" + code + ",\"Msg\":" + quote(msg) + ",\"Data\":" + data + "}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0)
                query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
