/*
 * Extends the netty4 HTTP transport so that each accepted channel gets flow control handlers
 * around the stock decoder, aggregator and pipelining stages. The constructor builds one
 * connection gate and one holding handler from the filter handler's settings, and every channel
 * shares them; the aggregator and the status handler are created per channel. Starting binds
 * first, then gives the bound addresses to the filter handler and schedules the periodic holding
 * check. Stopping cancels that check before the parent shuts down.
 */
package org.elasticsearch.http.netty4;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.flowcontrol.FlowControlConnect;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlSettings;
import org.elasticsearch.flowcontrol.HttpStats;
import org.elasticsearch.http.HttpChannel;
import org.elasticsearch.http.HttpRequest;
import org.elasticsearch.threadpool.Scheduler;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;

/**
 * The netty4 HTTP transport with flow control in every channel's pipeline: connection admission
 * first, request holding after the decoder, an aggregator that does not read on its own while a
 * channel is held, and response status counting.
 */
public class FlowControlHttpServerTransport extends Netty4HttpServerTransport {

    /**
     * Owns the flow control settings, statistics and access logging; the holding handler is
     * registered with it at the end of the constructor.
     */
    private final FlowControlFilterHandler flowControlFilterHandler;
    private final HttpStats httpStats;
    private final FlowControlConnect flowControlConnect;
    private final HoldingHandler holdingHandler;
    private final int maxCompositeBufferComponents;
    /**
     * Volatile because doStart writes it and stopInternal reads it, possibly on different threads;
     * it stays null until the transport has started.
     */
    private volatile Scheduler.Cancellable holdingCheck;

    public FlowControlHttpServerTransport(Settings settings, NetworkService networkService, BigArrays bigArrays, ThreadPool threadPool,
                                          NamedXContentRegistry xContentRegistry, Dispatcher dispatcher, ClusterSettings clusterSettings,
                                          FlowControlFilterHandler flowControlFilterHandler, HttpStats httpStats) {
        super(settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher, clusterSettings,
                new SharedGroupFactory(settings));
        this.flowControlFilterHandler = flowControlFilterHandler;
        this.httpStats = httpStats;
        FlowControlSettings flowControlSettings = flowControlFilterHandler.getFlowControlSettings();
        this.flowControlConnect = new FlowControlConnect(flowControlSettings, flowControlFilterHandler);
        // The netty receive predictor size, in bytes, is handed to the holding handler together
        // with the settings.
        this.holdingHandler = new HoldingHandler(flowControlSettings, flowControlFilterHandler,
                SETTING_HTTP_NETTY_RECEIVE_PREDICTOR_SIZE.get(settings).getBytes());
        this.maxCompositeBufferComponents = SETTING_HTTP_NETTY_MAX_COMPOSITE_BUFFER_COMPONENTS.get(settings);
        flowControlFilterHandler.registerHoldingHandler(holdingHandler);
    }

    @Override
    protected void doStart() {
        // The parent binds the channels here, so boundAddress() only has a value after this call.
        super.doStart();
        flowControlFilterHandler.setBoundHttpAddresses(boundAddress());
        // With a fixed delay, the next check starts one interval after the previous one ends, so
        // slow checks never overlap; they run on the GENERIC pool rather than on network threads.
        holdingCheck = threadPool.scheduleWithFixedDelay(holdingHandler::checkHolding,
                TimeValue.timeValueMillis(flowControlFilterHandler.getFlowControlSettings().getHoldingCheckInterval()),
                ThreadPool.Names.GENERIC);
    }

    @Override
    protected void stopInternal() {
        // Still null if the transport is stopped without ever having started.
        if (holdingCheck != null) {
            holdingCheck.cancel();
        }
        super.stopInternal();
    }

    @Override
    public void incomingRequest(HttpRequest httpRequest, HttpChannel httpChannel) {
        // Every request reaches the access logger before the parent dispatches it.
        flowControlFilterHandler.accessLogger(httpRequest, httpChannel.getRemoteAddress());
        super.incomingRequest(httpRequest, httpChannel);
    }

    @Override
    public ChannelHandler configureServerChannelHandler() {
        return new HttpChannelHandler(this, handlingSettings) {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                // The parent builds the default pipeline and must run first: the calls below look
                // up "decoder", "aggregator" and "pipelining" by name, and Netty throws
                // NoSuchElementException for a missing name.
                super.initChannel(ch);
                ChannelPipeline pipeline = ch.pipeline();
                // Placed first so that a refused connection is handled before any of its bytes are
                // decoded.
                pipeline.addFirst("flow_control_connect", flowControlConnect);
                pipeline.addAfter("decoder", "holding", holdingHandler);
                HttpObjectCustomAggregator aggregator = new HttpObjectCustomAggregator(handlingSettings.getMaxContentLength());
                aggregator.setMaxCumulationBufferComponents(maxCompositeBufferComponents);
                // Reusing the name "aggregator" keeps name lookups working; the content limit
                // comes from the same handling settings the parent uses.
                pipeline.replace("aggregator", "aggregator", aggregator);
                // Sits ahead of pipelining, so it sees each response on its way out and counts its
                // status.
                pipeline.addBefore("pipelining", "http_status", new HttpStatusHandler(httpStats));
            }
        };
    }
}
