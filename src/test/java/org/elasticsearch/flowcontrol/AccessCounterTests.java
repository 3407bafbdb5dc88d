/*
 * Checks the access counter: per remote host counts of search, bulk and other requests, a cap on
 * the number of hosts, null output when disabled, and that the cap holds under concurrent logging
 * and draining.
 */
package org.elasticsearch.flowcontrol;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.http.HttpRequest;
import org.junit.Test;

public class AccessCounterTests {

    private static HttpRequest request(String uri) {
        // A dynamic proxy that answers only uri(); any other call returns null, which a primitive
        // return type would turn into a NullPointerException.
        return (HttpRequest) Proxy.newProxyInstance(HttpRequest.class.getClassLoader(), new Class<?>[] {HttpRequest.class},
                (proxy, method, args) -> "uri".equals(method.getName()) ? uri : null);
    }

    @Test
    public void testCountsPerHostAndKind() {
        // Cap of 2 hosts, while three hosts log below, so the third host's entry must be dropped.
        AccessCounter counter = new AccessCounter(true, 2);
        counter.logAccess(request("/idx/_search"), new InetSocketAddress("127.0.0.2", 1));
        counter.logAccess(request("/_bulk"), new InetSocketAddress("127.0.0.2", 2));
        counter.logAccess(request("/idx/_doc/1"), new InetSocketAddress("127.0.0.2", 3));
        counter.logAccess(request("/_msearch"), new InetSocketAddress("127.0.0.3", 1));
        counter.logAccess(request("/_search"), new InetSocketAddress("127.0.0.4", 1));
        AccessCounter.AccessLogItem[] items = counter.transferItemsArray();
        assertEquals(2, items.length);
        assertEquals("{\"remote_address\":\"127.0.0.3\",\"search_count\":1,\"bulk_count\":0,\"other_count\":0}",
                org.elasticsearch.common.Strings.toString(items[0]));
        // A disabled counter yields null rather than an empty array.
        assertEquals(null, new AccessCounter(false, 10).transferItemsArray());
    }

    @Test
    public void testConcurrentLoggingKeepsTheCap() {
        AccessCounter counter = new AccessCounter(true, 100);
        HttpRequest search = request("/_search");
        List<CompletableFuture<Void>> writers = new ArrayList<>();
        for (int thread = 0; thread < 4; thread++) {
            int t = thread;
            writers.add(CompletableFuture.runAsync(() -> {
                for (int round = 0; round < 200; round++) {
                    for (int host = 0; host < 50; host++) {
                        // Four threads each log 200 × 50 distinct addresses, 40,000 in all, and
                        // drain after every round.
                        counter.logAccess(search, new InetSocketAddress("10." + t + "." + round + "." + host, 1));
                    }
                    counter.transferItemsArray();
                }
            }, runnable -> new Thread(runnable).start()));
        }
        writers.forEach(CompletableFuture::join);
        assertEquals(100, counter.transferItemsArray().length);
    }
}
