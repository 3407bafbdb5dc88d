package org.elasticsearch.http.netty4;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObjectAggregator;

/**
 * A custom http object aggregator.
 * <p>
 * On read-complete it only forwards the event and does not request further reads itself.
 */
public class HttpObjectCustomAggregator extends HttpObjectAggregator {

    public HttpObjectCustomAggregator(int maxContentLength) {
        super(maxContentLength);
    }

    public HttpObjectCustomAggregator(int maxContentLength, boolean closeOnExpectationFailed) {
        super(maxContentLength, closeOnExpectationFailed);
    }

    /**
     * Does not call ctx.read(), so autoRead being off keeps the channel paused.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelReadComplete();
    }

}
