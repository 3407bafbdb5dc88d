/*
 * Pauses and later resumes reading on HTTP channels based on heap usage. When a request's declared
 * Content-Length reaches fixedBytesPerRead and the filter handler reports the heap limit as
 * triggered, channelRead turns off auto-read on that channel and queues it. checkHolding walks the
 * queue in arrival order and turns auto-read back on for as many channels as a memory budget
 * allows; channels held too long are closed or released, depending on the holding strategy. The
 * handler also closes channels when the break switch or a blacklist match calls for it, and marks
 * them with CHANNEL_CLOSE so their later reads are dropped. One instance serves all channels, so
 * the queue is a synchronized list.
 */
package org.elasticsearch.http.netty4;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlSettings;
import org.elasticsearch.flowcontrol.MaxHoldingStrategy;
import org.elasticsearch.monitor.jvm.JvmInfo;

/**
 * when the content is too big, the httpRequest is hold to cache queue,
 * only when the jvm memory has enough available to receive the request,
 * the request will be released to the consumer.
 */
@ChannelHandler.Sharable
public class HoldingHandler extends ChannelInboundHandlerAdapter {

    private static final InternalLogger logger =
            InternalLoggerFactory.getInstance(HoldingHandler.class);
    /**
     * Set to true on a channel this handler closed; isChannelActive treats a missing or false
     * value as open.
     */
    final static AttributeKey<Boolean> CHANNEL_CLOSE = AttributeKey.valueOf(HoldingHandler.class.getName() + ".CHANNEL_CLOSE");

    private final FlowControlSettings flowControlSettings;
    private final FlowControlFilterHandler flowControlFilterHandler;
    /**
     * Held channels in the order they were paused, shared by every channel using this handler and
     * by whoever calls checkHolding.
     */
    private final List<HoldingItem> holdingChannels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Content-Length in bytes at or above which a request becomes a candidate for holding.
     */
    private final long fixedBytesPerRead;

    /**
     * Used only when a checkHolding pass releases nothing; a no-op unless the JVM runs G1.
     */
    private final OverLimitStrategy g1OverLimitStrategy;

    public HoldingHandler(FlowControlSettings flowControlSettings, FlowControlFilterHandler flowControlFilterHandler, long fixedBytesPerRead) {
        this.flowControlSettings = flowControlSettings;
        this.flowControlFilterHandler = flowControlFilterHandler;
        this.fixedBytesPerRead = fixedBytesPerRead;

        g1OverLimitStrategy = createG1GCStrategy();
    }

    private OverLimitStrategy createG1GCStrategy() {
        JvmInfo jvmInfo = JvmInfo.jvmInfo();
        // useG1GC returns a string, so the G1 strategy is chosen only for the exact value "true".
        // The lock timeout comes from the system property
        // es.g1_over_limit_strategy.lock_timeout_ms, default 500 ms; a non-integer value makes the
        // constructor throw NumberFormatException.
        if (jvmInfo.useG1GC().equals("true")) {
            logger.info("Flow control use g1gc.");
            TimeValue lockTimeout = TimeValue.timeValueMillis(
                    Integer.parseInt(System.getProperty("es.g1_over_limit_strategy.lock_timeout_ms",
                            "500")));
            return new G1OverLimitStrategy(jvmInfo, flowControlFilterHandler, System::currentTimeMillis, 5000L, lockTimeout);
        } else {
            return lastMemUsage -> {};
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel channel = ctx.channel();
        ChannelConfig config = channel.config();
        InetSocketAddress remoteAddress = channel.remoteAddress() instanceof InetSocketAddress ? (InetSocketAddress) channel.remoteAddress() : null;
        // A channel is closed when the break switch is on, or when HTTP control is on and the peer
        // is blacklisted. A whitelisted peer is never closed, and neither is a channel already
        // closed here, so the deny counter grows once per channel.
        if ((flowControlSettings.isBreakEnabled()
                || (flowControlSettings.isHttpEnabled() && flowControlFilterHandler.isBlackAddress(remoteAddress)))
                && !flowControlFilterHandler.isWhiteAddress(remoteAddress) && isChannelActive(channel)) {
            //close connection
            channel.attr(CHANNEL_CLOSE).set(true);
            channel.close();
            flowControlFilterHandler.breakerDenyInc();
        } else if (msg instanceof HttpMessage && triggerHold(msg)) { // whitelists or connection was broken
            // With auto-read off, no further data is read from this socket until checkHolding
            // turns it back on or closes the channel.
            config.setAutoRead(false);

            holdingChannels.add(new HoldingItem(channel,
                    contentLength((HttpMessage) msg), System.currentTimeMillis()));
        }
        // A message on a channel closed here is dropped; otherwise the triggering message is
        // forwarded and only later reads are held.
        if (isChannelActive(channel)) {
            ctx.fireChannelRead(msg);
        } else {
            ReferenceCountUtil.release(msg);
        }
    }

    private boolean isChannelActive(final Channel channel) {
        Boolean closed = channel.attr(CHANNEL_CLOSE).get();
        return closed == null || Boolean.FALSE.equals(closed);
    }

    public void checkHolding() {
        // An empty queue means nothing to release and no GC nudge.
        if (holdingChannels.size() == 0) {
            return;
        }
        long currentMem = flowControlFilterHandler.getCurrentMem();
        // The budget for this pass is the smaller of the headroom under the heap limit and the
        // per-pass cap; e.g. limit 1000, used 900 and cap 200 give 100. When usage is already over
        // the limit the budget is negative, and only timed-out items can leave the queue.
        long currentAvailable = Math.min(flowControlSettings.getHeapMemoryLimit() - currentMem
                , flowControlSettings.getOnceFreeMax());
        long freeMem = 0;
        long now = System.currentTimeMillis();
        List<HoldingItem> freeItems = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, and removing through the iterator
        // keeps the walk valid.
        synchronized (holdingChannels) {
            Iterator<HoldingItem> iterator = holdingChannels.iterator();
            while (iterator.hasNext()) {
                HoldingItem current = iterator.next();
                // An item's cost is its content length scaled by the free factor.
                long toFree = (long) (flowControlSettings.getFreeFactor() * current.contentLength);
                // The loop does not stop at an item that is too big, so smaller later items can
                // still fit. With budget 50, factor 1 and items of 30, 40 and 10, the 30 and the
                // 10 are released (freeMem 40) and the 40 stays.
                if (toFree + freeMem <= currentAvailable) {
                    current.channel.config().setAutoRead(true);
                    freeMem += toFree;
                    iterator.remove();
                    freeItems.add(current);
                } else if (flowControlSettings.getHoldingMaxStrategy() != MaxHoldingStrategy.KEEP && now - current.startTime >= flowControlSettings.getMaxHolding()) {
                    if (flowControlSettings.getHoldingMaxStrategy() == MaxHoldingStrategy.HARD) {
                        current.channel.close();
                        iterator.remove();
                        logger.warn("flow control close a channel to the address: " + current.channel.remoteAddress());
                    } else {
                        current.channel.config().setAutoRead(true);
                        freeMem += toFree;
                        iterator.remove();
                        freeItems.add(current);
                    }
                }
            }
        }
        // A pass that only closed channels also counts as releasing nothing, so the strategy is
        // nudged with the memory reading taken before the pass.
        if (freeItems.size() == 0 && flowControlSettings.isNudgesGcEnabled()) {
            g1OverLimitStrategy.nudgesG1GC(currentMem);
        }
    }

    private boolean triggerHold(Object msg) {
        if (!flowControlSettings.isMemoryEnabled()) {
            return false;
        }
        long length = contentLength((HttpMessage) msg);
        // An unknown length is -1 and never triggers holding, so held items always carry a
        // non-negative length.
        if (length >= 0 && length >= fixedBytesPerRead) {
            return flowControlFilterHandler.triggerHeapMemoryLimit();

        }
        return false;
    }

    /**
     * Returns -1 for a missing, non-numeric or negative header.
     */
    private static long contentLength(HttpMessage message) {
        String value = message.headers().get(HttpHeaderNames.CONTENT_LENGTH);
        if (value == null) {
            return -1;
        }
        try {
            long length = Long.parseLong(value);
            return length >= 0 ? length : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public HoldingItem[] getHoldingStats() {
        // The synchronized list's toArray runs under its lock, giving a consistent snapshot of the
        // queue.
        return holdingChannels.toArray(new HoldingItem[0]);
    }

    public int getHoldingSize() {
        return holdingChannels.size();
    }

    public static class HoldingItem implements Writeable, ToXContentObject {

        Channel channel;
        String remoteAddress;
        long startTime;
        long contentLength;

        public HoldingItem(Channel channel, long contentLength, long startTime) {
            this.channel = channel;
            // The address is captured as text at creation so the item can be serialized without
            // its channel.
            this.remoteAddress = channel.remoteAddress().toString();
            this.contentLength = contentLength;
            this.startTime = startTime;
        }

        /**
         * Items read from a stream have no channel; the fields are read in the same order writeTo
         * writes them.
         */
        public HoldingItem(StreamInput in) throws IOException {
            remoteAddress = in.readString();
            contentLength = in.readLong();
            startTime = in.readLong();
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("remote_address", remoteAddress);
            builder.field("bytes_block", contentLength);
            builder.field("start_in_millis", startTime);
            builder.endObject();
            return builder;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(remoteAddress);
            out.writeLong(contentLength);
            out.writeLong(startTime);
        }
    }
}
