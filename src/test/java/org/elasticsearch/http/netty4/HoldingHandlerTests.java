/*
 * Tests HoldingHandler, which turns off auto-read on channels sending large bodies while heap use
 * is over the limit; checkHolding later releases or closes them. Setup uses a 10% heap limit with
 * GC nudges off and overrides getCurrentMem to return a field that starts one byte over that
 * limit. The cases cover release once memory drops, the breaker closing a channel and dropping its
 * request, and the max-holding strategies: the default keeps aged requests, soft releases them and
 * hard closes their channels.
 */
package org.elasticsearch.http.netty4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashSet;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlSettings;
import org.junit.Before;
import org.junit.Test;

public class HoldingHandlerTests {

    private ClusterSettings clusterSettings;
    private FlowControlSettings flowControlSettings;
    private HoldingHandler holdingHandler;
    /**
     * Value returned by the handler's getCurrentMem override; tests change it to move in or out of
     * the over-limit state.
     */
    private volatile long currentMem;

    @Before
    public void setUp() {
        Settings settings = Settings.builder().put("flowcontrol.memory.heap_limit", "10%").put("flowcontrol.memory.nudges_gc", false).build();
        clusterSettings = new ClusterSettings(settings, new HashSet<>(FlowControlSettings.getSettings()));
        flowControlSettings = new FlowControlSettings(settings, clusterSettings);
        FlowControlFilterHandler filterHandler = new FlowControlFilterHandler(flowControlSettings) {
            @Override
            public long getCurrentMem() {
                return currentMem;
            }
        };
        // With this 1024 argument, a 100-byte body passes freely while a 10,000-byte one is held.
        holdingHandler = new HoldingHandler(flowControlSettings, filterHandler, 1024);
        // Start one byte over the limit so each test begins in the over-limit state.
        currentMem = flowControlSettings.getHeapMemoryLimit() + 1;
    }

    /**
     * Posts a /_bulk header with the given Content-Length; the request is still forwarded even
     * when held, because holding only stops further reads.
     */
    private EmbeddedChannel send(long contentLength) {
        EmbeddedChannel channel = new EmbeddedChannel(holdingHandler);
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/_bulk");
        HttpUtil.setContentLength(request, contentLength);
        channel.writeInbound(request);
        assertNotNull(channel.readInbound());
        return channel;
    }

    /**
     * Backdating each start time by the max holding time makes every held item look held for at
     * least that long.
     */
    private void ageHeldRequests() {
        for (HoldingHandler.HoldingItem item : holdingHandler.getHoldingStats()) {
            item.startTime -= flowControlSettings.getMaxHolding();
        }
    }

    @Test
    public void testHoldsLargeBodiesWhileOverTheHeapLimit() {
        EmbeddedChannel small = send(100);
        assertTrue(small.config().isAutoRead());
        EmbeddedChannel large = send(10_000);
        assertFalse(large.config().isAutoRead());
        assertEquals(1, holdingHandler.getHoldingSize());

        // Memory is still over the limit, so the request stays held.
        holdingHandler.checkHolding();
        assertEquals(1, holdingHandler.getHoldingSize());

        // With memory at 0, checkHolding removes the item and turns auto-read back on.
        currentMem = 0;
        holdingHandler.checkHolding();
        assertEquals(0, holdingHandler.getHoldingSize());
        assertTrue(large.config().isAutoRead());
    }

    @Test
    public void testBreakerDropsRequestsOfTheChannelItCloses() {
        // Enabling the breaker at runtime makes the handler close the channel and pass nothing
        // downstream.
        clusterSettings.applySettings(Settings.builder().put("flowcontrol.break.enabled", true).build());
        EmbeddedChannel channel = new EmbeddedChannel(holdingHandler);
        channel.writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.DELETE, "/idx"));
        assertNull(channel.readInbound());
        assertFalse(channel.isOpen());
    }

    @Test
    public void testMaxHoldingStrategies() {
        // Under the default strategy, an aged request stays held and its channel stays paused.
        EmbeddedChannel kept = send(10_000);
        ageHeldRequests();
        holdingHandler.checkHolding();
        assertEquals(1, holdingHandler.getHoldingSize());
        assertFalse(kept.config().isAutoRead());

        // Soft releases the aged request and keeps the channel open.
        clusterSettings.applySettings(Settings.builder().put("flowcontrol.holding.max_strategy", "soft").build());
        holdingHandler.checkHolding();
        assertEquals(0, holdingHandler.getHoldingSize());
        assertTrue(kept.config().isAutoRead());
        assertTrue(kept.isOpen());

        EmbeddedChannel closed = send(10_000);
        // Hard leaves a fresh request held; only after aging is it removed and its channel closed.
        clusterSettings.applySettings(Settings.builder().put("flowcontrol.holding.max_strategy", "hard").build());
        holdingHandler.checkHolding();
        assertEquals(1, holdingHandler.getHoldingSize());
        ageHeldRequests();
        holdingHandler.checkHolding();
        assertEquals(0, holdingHandler.getHoldingSize());
        assertFalse(closed.isOpen());
    }
}
