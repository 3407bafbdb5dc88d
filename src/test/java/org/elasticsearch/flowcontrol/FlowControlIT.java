/*
 * Starts a real node through a shell script, then talks raw HTTP/1.1 over sockets bound to chosen
 * loopback addresses, so the node sees each request as coming from a specific client. Each request
 * sends "Connection: close" and reads until end of stream. Node state is inspected through the
 * node stats filter endpoint and the access log endpoint. After each test, the transient
 * flowcontrol settings are cleared and the captured access log is deleted, so tests do not affect
 * each other.
 */
package org.elasticsearch.flowcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts a node with the plugin through bin/start-node.sh and tries each job as an operator would,
 * from the loopback client 127.0.0.2 (127.0.0.3 is another client; 127.0.0.1 is bound and always
 * allowed).
 */
public class FlowControlIT {

    /**
     * Handed to the script as HTTP_PORT; every socket connects to this port on 127.0.0.1.
     */
    private static final int PORT = 9250;
    private static final String CLIENT = "127.0.0.2";
    private static final String ADMIN = "127.0.0.1";
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bin/start-node.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/node.out"));
        builder.environment().put("SKIP_BUILD", "1");
        builder.environment().put("HTTP_PORT", String.valueOf(PORT));
        // A 256 MB heap keeps the heap percentages used by the memory holding test small and
        // predictable.
        builder.environment().put("ES_JAVA_OPTS", "-Xms256m -Xmx256m");
        node = builder.start();
        // Up to 240 tries; only a refused connection sleeps 500 ms before the next try, while a
        // non-200 answer is retried at once.
        for (int i = 0; i < 240; i++) {
            try {
                if (request(ADMIN, "GET", "/_cluster/health?wait_for_status=yellow", null).status == 200) {
                    return;
                }
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        fail("node did not start, see target/node.out");
    }

    @AfterClass
    public static void stopNode() throws InterruptedException {
        // Signals the processes started by the script, then expects the script to exit within 60
        // s; otherwise they are killed forcibly and the test fails.
        node.descendants().forEach(ProcessHandle::destroy);
        if (node.waitFor(60, TimeUnit.SECONDS) == false) {
            node.descendants().forEach(ProcessHandle::destroyForcibly);
            fail("node did not stop");
        }
    }

    @After
    public void resetSettings() throws IOException {
        // Setting the wildcard key to null removes every transient flowcontrol setting at once.
        settings("{\"transient\":{\"flowcontrol.*\":null}}");
        request(CLIENT, "DELETE", "/_access_log", null);
    }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        Map<String, Object> json() {
            return XContentHelper.convertToMap(JsonXContent.jsonXContent, body, false);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> onlyNode() {
            Map<String, Object> nodes = (Map<String, Object>) json().get("nodes");
            // The body is the failure message, so an unexpected answer is shown in full.
            assertEquals(body, 1, nodes.size());
            return (Map<String, Object>) nodes.values().iterator().next();
        }
    }

    private static Socket connect(String from) throws IOException {
        Socket socket = new Socket();
        // Binding the local side to the given address with port 0 makes that address the client's
        // source address and takes any free port.
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress(ADMIN, PORT));
        return socket;
    }

    private static void send(Socket socket, String method, String path, String body) throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // "Connection: close" makes the node close the socket after the response, which read()
        // relies on; Content-Length is always sent, 0 when there is no body.
        out.write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    private static Response read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads until the node closes the connection; with a timeout set, silence throws
        // SocketTimeoutException instead.
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        int bodyStart = text.indexOf("\r\n\r\n");
        // The status is the second token of the status line, e.g. "HTTP/1.1 429 Too Many Requests"
        // gives 429; the body is everything after the first blank line, or empty if there is none.
        return new Response(Integer.parseInt(text.split(" ")[1]), bodyStart < 0 ? "" : text.substring(bodyStart + 4));
    }

    private static Response request(String from, String method, String path, String body) throws IOException {
        try (Socket socket = connect(from)) {
            socket.setSoTimeout(30_000);
            send(socket, method, path, body);
            return read(socket);
        }
    }

    /** The status a connection gets without sending anything: 429 when refused, 0 when it is kept open. */
    private static int silentStatus(Socket socket) throws IOException {
        // One second of silence without a close counts as a connection kept open.
        socket.setSoTimeout(1000);
        try {
            return read(socket).status;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    private static void settings(String body) throws IOException {
        Response response = request(ADMIN, "PUT", "/_cluster/settings", body);
        assertEquals(response.body, 200, response.status);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> flowControl(String query) throws IOException {
        return (Map<String, Object>) request(ADMIN, "GET", "/_nodes/stats/filter/v2" + query, null).onlyNode().get("flow_control");
    }

    @SuppressWarnings("unchecked")
    private static long httpStat(String name) throws IOException {
        return ((Number) ((Map<String, Object>) flowControl("").get("http")).get(name)).longValue();
    }

    @Test
    public void testConnectionAdmission() throws Exception {
        settings("{\"transient\":{\"flowcontrol.http.enabled\":true,\"flowcontrol.http.deny\":[\"127.0.0.3\"]}}");
        long rejectedBlack = httpStat("rejected_black");
        try (Socket denied = connect("127.0.0.3")) {
            // The denied client is answered with 429 without sending a request.
            assertEquals(429, silentStatus(denied));
        }
        assertEquals(200, request(CLIENT, "GET", "/", null).status);
        // Exactly one rejection, the denied connection above, even though the stats requests in
        // between also connect.
        assertEquals(rejectedBlack + 1, httpStat("rejected_black"));

        settings("{\"transient\":{\"flowcontrol.http.concurrent\":10}}");
        // Waits up to 5 s, in 50 steps of 100 ms, until at most one connection is counted, so
        // connections from earlier requests that are still closing do not use up the limit of 10.
        for (int i = 0; i < 50 && httpStat("current_connect") > 1; i++) {
            Thread.sleep(100);
        }
        List<Socket> open = new ArrayList<>();
        try {
            for (int i = 0; i < 10; i++) {
                open.add(connect(CLIENT));
            }
            // The tenth connection is admitted and left open.
            assertEquals(0, silentStatus(open.get(9)));
            // ">=" allows the stats request's own connection to be counted as well.
            assertTrue(httpStat("current_connect") >= 10);
            try (Socket eleventh = connect(CLIENT)) {
                // The eleventh connection from the client goes over the limit of 10 and is
                // refused.
                assertEquals(429, silentStatus(eleventh));
            }
            // An admitted connection can still complete a request.
            send(open.get(0), "GET", "/", null);
            assertEquals(200, read(open.get(0)).status);
        } finally {
            for (Socket socket : open) {
                socket.close();
            }
        }
    }

    @Test
    public void testBreaker() throws Exception {
        long rejectedBreaker = httpStat("rejected_breaker");
        settings("{\"transient\":{\"flowcontrol.break.enabled\":true}}");
        // With the breaker on, a new client connection is refused with 429 before it sends
        // anything.
        try (Socket refused = connect(CLIENT)) {
            assertEquals(429, silentStatus(refused));
        }
        assertEquals(200, request(ADMIN, "GET", "/", null).status);
        assertEquals(rejectedBreaker + 1, httpStat("rejected_breaker"));
        settings("{\"transient\":{\"flowcontrol.break.enabled\":false}}");
        // Turning the breaker off admits the client again.
        assertEquals(200, request(CLIENT, "GET", "/", null).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testMemoryHolding() throws Exception {
        // 8mb: once held it is never released under 10% of a 256mb heap, where the node's own data
        // already takes most of the limit.
        String body = "{\"size\":0" + " ".repeat(8_000_000) + "}";
        settings("{\"transient\":{\"flowcontrol.memory.heap_limit\":\"10%\"}}");
        // Right after a GC the heap may briefly be under 10%, and a request is then not held.
        for (int attempt = 0; attempt < 3; attempt++) {
            try (Socket socket = connect(CLIENT)) {
                // The body is sent on another thread because a held channel stops reading, and the
                // writing side may then block once socket buffers fill.
                CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
                    try {
                        send(socket, "POST", "/_search", body);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                socket.setSoTimeout(3000);
                try {
                    read(socket);
                    writer.join();
                    // A response within 3 s means the request was not held; the writer is joined
                    // and the next attempt starts on a new socket.
                    continue;
                } catch (SocketTimeoutException e) {
                    // held
                }
                Map<String, Object> stats = flowControl("?detail");
                assertEquals(1, stats.get("holding_requests"));
                Map<String, Object> held = ((List<Map<String, Object>>) stats.get("holding")).get(0);
                assertTrue(held.get("remote_address").toString().contains(CLIENT));
                // The body is ASCII, so its 8,000,010 characters equal the held byte count.
                assertEquals(body.length(), ((Number) held.get("bytes_block")).intValue());
                // Without "?detail" the holding list is left out.
                assertFalse(flowControl("").containsKey("holding"));

                // Raising the limit to 90% releases the held request, which then completes with
                // 200.
                settings("{\"transient\":{\"flowcontrol.memory.heap_limit\":\"90%\"}}");
                socket.setSoTimeout(10_000);
                assertEquals(200, read(socket).status);
                writer.join();
                return;
            }
        }
        fail("no request was held at 10% of the heap");
    }

    @Test
    public void testBadValuesAreRefused() throws IOException {
        // Valid values are set first so that a later check can show that rejected updates left
        // them in place.
        settings("{\"transient\":{\"flowcontrol.holding.max_strategy\":\"soft\",\"flowcontrol.http.deny\":[\"127.0.0.3\"]}}");
        for (String bad : Arrays.asList("{\"flowcontrol.holding.max_strategy\":\"fast\"}", "{\"flowcontrol.http.deny\":[\"0.0.0.0\"]}",
                "{\"flowcontrol.memory.heap_limit\":\"5%\"}")) {
            assertEquals(bad, 400, request(ADMIN, "PUT", "/_cluster/settings", "{\"transient\":" + bad + "}").status);
        }
        String current = request(ADMIN, "GET", "/_cluster/settings?flat_settings", null).body;
        assertTrue(current, current.contains("\"flowcontrol.holding.max_strategy\":\"soft\""));
        assertTrue(current, current.contains("\"flowcontrol.http.deny\":[\"127.0.0.3\"]"));
        // heap_limit never appears, so a refused value is not stored even partly.
        assertFalse(current, current.contains("heap_limit"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testStatistics() throws IOException {
        settings("{\"transient\":{\"flowcontrol.log.access.enabled\":true}}");
        // Snapshot taken before the client requests; only differences are compared below, since
        // status counts are node totals.
        Map<String, Object> before = (Map<String, Object>) flowControl("").get("http_status");
        assertEquals(200, request(CLIENT, "GET", "/_search", null).status);
        assertEquals(200, request(CLIENT, "POST", "/_bulk", "{\"index\":{\"_index\":\"stats\",\"_id\":\"1\"}}\n{\"a\":1}\n").status);
        assertEquals(404, request(CLIENT, "GET", "/nosuchindex/_doc/1", null).status);

        Map<String, Object> stats = flowControl("");
        // One entry for the client with one search, one bulk and one other request; the 404
        // document read counts as other.
        assertEquals(Arrays.asList(Map.of("remote_address", CLIENT, "search_count", 1, "bulk_count", 1, "other_count", 1)),
                stats.get("access_items"));
        Map<String, Object> after = (Map<String, Object>) stats.get("http_status");
        // Three 200s: the search, the bulk and the first stats request, whose own response is
        // counted only after its body was built.
        assertEquals(3, ((Number) after.get("200")).longValue() - ((Number) before.get("200")).longValue());
        // The before snapshot may lack "404" if no such response has been seen yet.
        assertEquals(1, ((Number) after.get("404")).longValue() - ((Number) before.getOrDefault("404", 0)).longValue());

        settings("{\"transient\":{\"flowcontrol.log.access.enabled\":false}}");
        // With access logging off, access_items is left out of the stats.
        assertFalse(flowControl("").containsKey("access_items"));
        Response none = request(ADMIN, "GET", "/_nodes/nosuchnode/stats/filter/v2", null);
        assertEquals(200, none.status);
        // An unknown node selector answers 200 with an empty nodes map, not an error.
        assertEquals(Map.of(), none.json().get("nodes"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> accessLogs() throws IOException {
        Map<String, Object> node = request(CLIENT, "GET", "/_access_log", null).onlyNode();
        List<Map<String, Object>> access = (List<Map<String, Object>>) node.get("access");
        // The reported count must match the number of entries returned.
        assertEquals(access.size(), node.get("count"));
        return access;
    }

    @Test
    public void testAccessLogCapture() throws IOException {
        // Starts a capture for 30 s.
        assertEquals(200, request(CLIENT, "PUT", "/_access_log?duration_limit=30s", null).status);
        assertEquals(404, request(CLIENT, "GET", "/idx/_search", null).status);
        assertEquals(201, request(CLIENT, "PUT", "/idx/_doc/1", "{\"field\":\"value\"}").status);
        request(CLIENT, "GET", "/_cat/indices", null);
        request(CLIENT, "GET", "/_nodes", null);
        List<Map<String, Object>> logs = accessLogs();
        // Only the search and the index request are captured; the _cat, _nodes and _access_log
        // requests are not.
        assertEquals(logs.toString(), 2, logs.size());
        // A request without a body is captured with empty content, and a 404 is still captured.
        assertEquals(Arrays.asList("/idx/_search", "GET", ""),
                Arrays.asList(logs.get(0).get("url"), logs.get(0).get("method"), logs.get(0).get("content")));
        assertEquals(Arrays.asList("/idx/_doc/1", "PUT", "{\"field\":\"value\"}", CLIENT),
                Arrays.asList(logs.get(1).get("url"), logs.get(1).get("method"), logs.get(1).get("content"),
                        logs.get(1).get("remote_address")));

        // Deleting the log answers with count 0, and a later read is empty.
        assertEquals(0, request(CLIENT, "DELETE", "/_access_log", null).onlyNode().get("count"));
        assertEquals(0, accessLogs().size());
        // A duration that cannot be parsed is refused with 400.
        assertEquals(400, request(CLIENT, "PUT", "/_access_log?duration_limit=abc", null).status);
    }

    @Test
    public void testAccessLogLimits() throws Exception {
        request(CLIENT, "PUT", "/_access_log?duration_limit=2s", null);
        // Sleeping 3 s lets the 2 s capture expire before the next request.
        Thread.sleep(3000);
        request(CLIENT, "GET", "/late/_search", null);
        assertEquals(0, accessLogs().size());

        request(CLIENT, "PUT", "/_access_log?capacity_limit=100b", null);
        for (int i = 0; i < 3; i++) {
            // Each body is 72 bytes, so a second capture would go over 100 bytes and only the
            // first is kept.
            request(CLIENT, "PUT", "/limit/_doc/" + i, "{\"field\":\"" + "x".repeat(60) + "\"}");
        }
        assertEquals(1, accessLogs().size());
    }

    @Test
    public void testAccessLogFile() throws Exception {
        settings("{\"transient\":{\"flowcontrol.log.file.enabled\":true}}");
        // The marker paths appear only in these requests, so any log line containing one must come
        // from here.
        request(CLIENT, "GET", "/file-enabled-marker/_search", null);
        settings("{\"transient\":{\"flowcontrol.log.file.enabled\":false}}");
        request(CLIENT, "GET", "/file-disabled-marker/_search", null);
        String log = Files.readString(Paths.get("target/elasticsearch-7.10.2/logs/elasticsearch.log"));
        assertTrue(log.contains(CLIENT + " GET /file-enabled-marker/_search"));
        // Once the file log is off, the second request leaves no trace in the node log.
        assertFalse(log.contains("file-disabled-marker"));
    }
}
