/*
 * Serves canned answers over real HTTP so the query code can be tested end to end. Every request
 * is first logged into requests, then routed by the first path segment. Tests build receipt URLs
 * with url() or config(), and stop server when done. waitFor drives the Robolectric main looper
 * while worker threads finish.
 */
package me.lannono.cetscore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: an HTTP server on this machine. /score/N answers a result page with score N
 * (/gzip/N gzipped), /cookie sets a cookie, /status/N answers status N, /image a PNG, anything
 * else a page without the result table. Each request is kept as "METHOD path body|Referer|Cookie".
 */
class LocalServer {

    /**
     * A copy-on-write list, because the server's handler thread adds to it while the test thread
     * reads it.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back later, so parallel runs
        // don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Absent headers come back as null and are concatenated as the text "null". For
            // example, a bare GET to /cookie with an empty query is logged as "GET /cookie?
            // |null|null".
            requests.add(exchange.getRequestMethod() + " " + path + " " + body + "|"
                    + exchange.getRequestHeaders().getFirst("Referer") + "|" + exchange.getRequestHeaders().getFirst("Cookie"));
            // Splits on both slash and question mark, so "/score/500?xm=a" gives ["", "score",
            // "500", "xm=a"]. parts[1] is the route and parts[2] its argument, free of any query.
            String[] parts = path.split("[/?]");
            byte[] answer = "<html>no result</html>".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (parts[1].equals("status")) {
                status = Integer.parseInt(parts[2]);
            } else if (parts[1].equals("cookie")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
            } else if (parts[1].equals("image")) {
                // Read relative to the working directory, so tests must run from the module root.
                answer = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/ic_launcher.png"));
            } else if (parts[1].equals("score") || parts[1].equals("gzip")) {
                answer = page(parts[2]).getBytes(StandardCharsets.UTF_8);
            }
            // Runs after the switch, so a /gzip/N body is the same score page as /score/N, only
            // compressed and marked with Content-Encoding.
            if (parts[1].equals("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(answer);
                }
                answer = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // A length of -1 tells HttpServer that no body follows, which is used for every
            // non-200 status. For 200 the exact byte count is sent.
            exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) out.write(answer);
            }
        });
        server.start();
    }

    String url(String path) {
        // Resolves the port actually bound, since the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A QueryConfig whose one receipt is this server's path, with the name and number fields. */
    String config(String path) {
        // No "method" key is given, so the query code falls back to its default; the captcha test
        // shows that default sending a GET with the fields in the query string.
        return "{\"receipts\":[{\"url\":\"" + url(path) + "\",\"fields\":[{\"type\":\"text\",\"name\":\"xm\",\"text\":\"姓名\"},"
                + "{\"type\":\"text\",\"name\":\"zkzh\",\"text\":\"准考证号\"}]}]}";
    }

    static String page(String score) {
        // The score is the first span in the 总分 cell, and the second span holds 150. Any path
        // outside the routes returns a page without the cetTable table, which the query code
        // reports as a parse error.
        return "<html><body><table class=\"cetTable\"><tr><th>姓名</th><td>张三</td></tr><tr><th>学校</th><td>测试大学</td></tr>"
                + "<tr><th>类别</th><td>英语四级</td></tr><tr><th>准考证号</th><td>123456789012345</td></tr>"
                + "<tr><th>时间</th><td>2013年12月</td></tr><tr><th>总分</th><td><span>" + score
                + "</span><span>150</span></td></tr></table></body></html>";
    }

    /** Runs the UI thread until the condition holds, for thirty seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms sleep give the thirty-second cap. Each round idles the main looper
        // so callbacks posted by worker threads run and can make the condition true.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after the final check. The loop never fails on timeout;
        // the caller's assertions do.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
