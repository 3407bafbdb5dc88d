/*
 * Outbound handler that adds the status code of each written response to the shared HttpStats and
 * then passes the write on.
 */
package org.elasticsearch.http.netty4;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.elasticsearch.flowcontrol.HttpStats;

/**
 * Handler for stat status in http layer.
 * <p>
 * Counts the status code of every outgoing http response.
 */
public class HttpStatusHandler extends ChannelOutboundHandlerAdapter {

    private HttpStats httpStats;

    public HttpStatusHandler(HttpStats httpStats) {
        this.httpStats = httpStats;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The finally block forwards the write in every case, including a null httpStats or a
        // failed cast, so counting never holds back a response.
        try {
            if (httpStats == null) {
                return;
            }
            assert msg instanceof Netty4HttpResponse : "Invalid message type: " + msg.getClass();
            httpStats.inc(((Netty4HttpResponse) msg).status().code());
        } finally {
            super.write(ctx, msg, promise);
        }
    }

}
