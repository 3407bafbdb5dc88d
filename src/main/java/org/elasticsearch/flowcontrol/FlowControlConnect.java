/*
 * Netty connection filter that asks the filter handler whether to admit each new channel by its
 * remote address, and on refusal writes a fixed HTTP 429 status line before the channel is
 * dropped. One shared instance serves all channels, so it keeps no per-channel state.
 */
package org.elasticsearch.flowcontrol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ipfilter.AbstractRemoteAddressFilter;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;

@ChannelHandler.Sharable
public class FlowControlConnect extends AbstractRemoteAddressFilter<InetSocketAddress> {

    private final FlowControlSettings flowControlSettings;
    private final FlowControlFilterHandler flowControlFilterHandler;

    /**
     * Built once when the class loads and shared by every rejection, so it must not be released or
     * written to directly.
     */
    private static ByteBuf response;
    static {
        try {
            byte[] respByte = ("HTTP/1.1 429 Too Many Requests\r\n").getBytes("ASCII");
            response = Unpooled.directBuffer(respByte.length);
            response.writeBytes(respByte);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public FlowControlConnect(FlowControlSettings flowControlSettings, FlowControlFilterHandler flowControlFilterHandler) {
        this.flowControlSettings = flowControlSettings;
        this.flowControlFilterHandler = flowControlFilterHandler;
    }

    @Override
    public boolean accept(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) {
        return flowControlFilterHandler.connectAccept(ctx, remoteAddress);
    }

    @Override
    protected ChannelFuture channelRejected(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) {
        // retainedDuplicate gives each write its own indexes and raises the reference count, so
        // the release after the write leaves the shared buffer usable for the next rejected
        // channel.
        ctx.writeAndFlush(response.retainedDuplicate());
        // When the returned future is null, the base filter closes the channel itself.
        return null;
    }
}
