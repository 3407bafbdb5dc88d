/*
 * Decides whether new HTTP channels are admitted and tracks them. connectAccept runs its checks in
 * a fixed order: breaker, flow control switch, whitelist, blacklist, then the concurrency and rate
 * limits. Each admitted channel raises an open-connection counter that a close listener lowers
 * again, and each kind of rejection feeds its own counter, which getHttpFilterStats packs into a
 * FilterHttpStats for the wire or JSON. For each request, accessLogger applies host and URI
 * exclusions before handing the request to the shared AccessCounter and to the current
 * AccessLogHandle, which can be replaced at run time. Holding stats come from a HoldingHandler
 * that must be registered first.
 */
package org.elasticsearch.flowcontrol;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.access.AccessLogHandle;
import org.elasticsearch.access.SetAccessLogRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.metrics.CounterMetric;
import org.elasticsearch.common.transport.BoundTransportAddress;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.flowcontrol.rule.FlowControlFilterRule;
import org.elasticsearch.http.HttpRequest;
import org.elasticsearch.http.netty4.HoldingHandler;

public class FlowControlFilterHandler {

    private static final Logger logger = Loggers.getLogger(FlowControlFilterHandler.class, "flow control");

    private static MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    private final FlowControlSettings flowControlSettings;

    /**
     * Number of admitted channels open right now: concurrentAccept raises it and the close
     * listener lowers it, so it is a gauge, not a running total.
     */
    private CounterMetric concurrentChannelMetric;

    private CounterMetric rejectedConcurrentMetric;

    private CounterMetric rejectedNewMetric;

    private CounterMetric rejectBlackMetric;

    private CounterMetric breakerDenyChannelMetric;

    /**
     * Rebuilt as a whole by setBoundHttpAddresses and empty until then, so the node's own
     * addresses are not whitelisted before that call.
     */
    private List<FlowControlFilterRule> boundAddressAllowRules = new ArrayList<>();

    private SubnetUtils.SubnetInfo monitorAddress;

    private AccessLogHandle accessLogHandle;

    /**
     * Filled by setExclude in the constructor and matched exactly against the first URI path
     * segment.
     */
    private Set<String> excludeSet = new HashSet<>();

    /**
     * Null until registerHoldingHandler is called; the holding getters need it set.
     */
    private HoldingHandler holdingHandler;

    public FlowControlFilterHandler(FlowControlSettings flowControlSettings) {

        this.flowControlSettings = flowControlSettings;
        // init custom metric
        concurrentChannelMetric = new CounterMetric();
        rejectedConcurrentMetric = new CounterMetric();
        rejectedNewMetric = new CounterMetric();
        rejectBlackMetric = new CounterMetric();
        breakerDenyChannelMetric = new CounterMetric();
        accessLogHandle = new AccessLogHandle(flowControlSettings);
        // Both calls must run here, because isWhiteAddress, isExcludeMonitorAddress and excludeUri
        // read the fields they fill.
        setMonitorAddress();
        setExclude();
        logger.info("flow controller filter handler init success.");
    }

    public boolean connectAccept(ChannelHandlerContext ctx, InetSocketAddress remoteAddress){
        // The breaker check comes first and ignores the HTTP switch. While the breaker is on,
        // every host that is not whitelisted is refused and counted, even with HTTP flow control
        // off.
        if (flowControlSettings.isBreakEnabled() && !isWhiteAddress(remoteAddress)) {
            breakerDenyInc();
            return false;
        }

        // With flow control off, channels are admitted without limits but still counted, so the
        // open-connection gauge stays correct.
        if (!flowControlSettings.isHttpEnabled()) {
            concurrentAccept(ctx, concurrentChannelMetric);
            return true;
        }

        // A channel with no resolved address is admitted but not counted; no close listener is
        // attached, so the gauge is untouched.
        if(remoteAddress == null || remoteAddress.getAddress() == null) {
            return true;
        } else if(isWhiteAddress(remoteAddress)) {
            concurrentAccept(ctx, concurrentChannelMetric);
            return true;
        } else if(isBlackAddress(remoteAddress)) {
            return false;
        } else {
            // Only hosts that are neither whitelisted nor blacklisted face the concurrency and
            // rate limits.
            return conditionalAccept(ctx);
        }
    }

    public boolean isWhiteAddress(InetSocketAddress remoteAddress) {
        if (remoteAddress == null || remoteAddress.getAddress() == null) {
            return false;
        }
        if(monitorAddress != null && monitorAddress.isInRange(remoteAddress.getAddress().hashCode())) {
            return true;
        }

        // The node's bound addresses are checked before the configured allow rules, and any single
        // match admits the host.
        for(FlowControlFilterRule rule : boundAddressAllowRules) {
            if(rule.matches(remoteAddress)){
                return true;
            }
        }
        for(FlowControlFilterRule rule : flowControlSettings.getHttpAllowRules()) {
            if(rule.matches(remoteAddress)){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a blacklist rejection on every match, so calling this outside connectAccept also
     * raises rejected_black.
     */
    public boolean isBlackAddress(InetSocketAddress remoteAddress) {
        for(FlowControlFilterRule rule : flowControlSettings.getHttpDenyRules()) {
            if(rule.matches(remoteAddress)){
                rejectBlackMetric.inc();
                return true;
            }
        }
        return false;
    }

    private boolean conditionalAccept(ChannelHandlerContext ctx){
        long curOpenConNum = concurrentChannelMetric.count();
        // Concurrency is checked before the rate limiter, so a channel refused for concurrency
        // does not use up a rate permit. For example, with a limit of 100 and 100 channels open,
        // the 101st is refused.
        if(curOpenConNum >= flowControlSettings.getHttpConcurrentLimit()) {
            rejectedConcurrentMetric.inc();
            logger.debug("http exceed concurrent request upper limit, current open: {}, reject request, remote address: {}",
                curOpenConNum, ctx.channel().remoteAddress() != null ? ctx.channel().remoteAddress() : "null");
            return false;
        }

        if(!flowControlSettings.getNewReqRateLimiter().tryAcquire()) {
            rejectedNewMetric.inc();
            logger.debug("http exceed new request upper limit: {}, reject request, remote address: {}",
                flowControlSettings.getNewReqRateLimiter().getRate(), ctx.channel().remoteAddress() != null ?
                    ctx.channel().remoteAddress() : "null");
            return false;
        }

        logger.trace("http current concurrent request: {}, new request {}, new request: {} ",
            curOpenConNum, flowControlSettings.getNewReqRateLimiter().getRate(), ctx.channel());
        // The channel is counted only after both limits pass, so refused channels never raise the
        // gauge.
        concurrentAccept(ctx, concurrentChannelMetric);
        return true;
    }

    public void accessLogger(HttpRequest request, InetSocketAddress remoteAddress) {
        // Returns early only when the counter, the REST logger and the log file are all off. If
        // any one is on, both sinks below are called, and AccessCounter checks its own flag.
        if (!flowControlSettings.isAccessCounterEnabled() && !accessLogHandle.isRestLoggerEnabled() &&
            !flowControlSettings.isAccessLogFileEnabled()) {
            return;
        }
        // Monitoring hosts, and requests whose first path segment is in the exclude set, are
        // neither counted nor logged.
        if(isExcludeMonitorAddress(remoteAddress) || excludeUri(request.uri())) {
            return;
        }
        flowControlSettings.getAccessCounter().logAccess(request, remoteAddress);
        accessLogHandle.logAccess(request, remoteAddress);
    }

    public void setBoundHttpAddresses(BoundTransportAddress boundAddress) {
        List<String> ruleSpecs = new ArrayList<>();
        if(boundAddress != null ) {
            TransportAddress[] newBoundAddresses = boundAddress.boundAddresses();
            if (newBoundAddresses != null) {
                for (TransportAddress transportAddress : newBoundAddresses) {
                    if (transportAddress.getAddress().equals("::")) {
                        ruleSpecs.add("127.0.0.1");
                    } else {
                        ruleSpecs.add(transportAddress.getAddress());
                    }
                }
            }
        }

        // Replaces the previous list, so addresses bound earlier stop matching.
        boundAddressAllowRules = FlowControlSettings.createRules(ruleSpecs, true);
        logger.info("set bound address for flow control: " + boundAddress);
    }

    public void setMonitorAddress(){
        monitorAddress = new SubnetUtils("198.19.32.0/19").getInfo();
    }



    /**
     * non reject
     */
    private void concurrentAccept(ChannelHandlerContext ctx, CounterMetric concurrentReqMetric){
        // The count before the increment is kept only for the close listener's trace message.
        long curOpenConNum = concurrentReqMetric.count();
        concurrentReqMetric.inc();

        // listen close request: the listener decrements once per accepted channel, so every inc
        // here is paired with a dec when the channel closes.
        ctx.channel().closeFuture().addListener(newChannelFutureListener(concurrentReqMetric, curOpenConNum, ctx));
    }

    private boolean isExcludeMonitorAddress(InetSocketAddress remoteAddress) {
        if(monitorAddress != null && monitorAddress.isInRange(remoteAddress.getAddress().hashCode())) {
            return true;
        }
        return false;
    }

    private ChannelFutureListener newChannelFutureListener(CounterMetric counterMetric, long curOpenConNum,
            ChannelHandlerContext ctx) {
        // Runs once when the channel closes, however it closed, pairing with the increment in
        // concurrentAccept.
        return future -> {
            if (logger.isTraceEnabled()) {
                logger.trace("current concurrent request: {}, close request: {}", curOpenConNum, ctx.channel());
            }
            counterMetric.dec();
        };
    }

    public boolean triggerHeapMemoryLimit() {
        // Compares used heap bytes with the configured limit. A failed reading counts as zero
        // bytes used, so it never exceeds a limit that is zero or more.
        return getCurrentMem() > flowControlSettings.getHeapMemoryLimit();
    }

    public long getCurrentMem() {
        try {
            return memoryMXBean.getHeapMemoryUsage().getUsed();
        } catch (IllegalArgumentException ex) {
            logger.info("FlowControl get current memory fail.", ex);
            return 0L;
        }
    }


    public FilterHttpStats getHttpFilterStats() {
        // Each counter is read separately, so values taken while channels open or close may not
        // match each other exactly.
        return new FilterHttpStats(rejectedConcurrentMetric.count(), rejectedNewMetric.count(),
            rejectBlackMetric.count(), breakerDenyChannelMetric.count(), concurrentChannelMetric.count());
    }

    public void breakerDenyInc() { breakerDenyChannelMetric.inc();}

    public static class FilterHttpStats implements Writeable, ToXContentObject {

        private final long currentConnect;

        private final long totalRejectedConcurrent;

        private final long totalRejectedNew;

        private final long totalDenyMetric;

        private final long totalBreakerReject;

        /**
         * Reads what writeTo writes, in one order: current, concurrent, rate, deny, breaker.
         */
        public FilterHttpStats(StreamInput in) throws IOException {
            currentConnect = in.readVLong();
            totalRejectedConcurrent = in.readVLong();
            totalRejectedNew = in.readVLong();
            totalDenyMetric = in.readVLong();
            totalBreakerReject = in.readVLong();
        }

        /**
         * Takes the current connection count last, which is the order getHttpFilterStats uses,
         * although it comes first on the wire.
         */
        public FilterHttpStats(long totalRejectedConcurrent, long totalRejectedNew, long totalDenyMetric,
                               long totalBreakerReject, long currentConnect) {
            this.currentConnect = currentConnect;
            this.totalRejectedConcurrent = totalRejectedConcurrent;
            this.totalRejectedNew = totalRejectedNew;
            this.totalDenyMetric = totalDenyMetric;
            this.totalBreakerReject = totalBreakerReject;
        }

        /**
         * The JSON names differ from the field names: totalRejectedNew is written as
         * "rejected_rate" and totalDenyMetric as "rejected_black".
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("current_connect", currentConnect);
            builder.field("rejected_concurrent", totalRejectedConcurrent);
            builder.field("rejected_rate", totalRejectedNew);
            builder.field("rejected_black", totalDenyMetric);
            builder.field("rejected_breaker", totalBreakerReject);
            builder.endObject();
            return builder;
        }

        /**
         * Written as variable-length longs, in the order the stream constructor reads them.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeVLong(currentConnect);
            out.writeVLong(totalRejectedConcurrent);
            out.writeVLong(totalRejectedNew);
            out.writeVLong(totalDenyMetric);
            out.writeVLong(totalBreakerReject);
        }
    }

    /**
     * Needs registerHoldingHandler to have run first; before that, holdingHandler is null.
     */
    public int getHoldingSize() {
        return holdingHandler.getHoldingSize();
    }

    public HoldingHandler.HoldingItem[] getHoldingDetail() {
        return holdingHandler.getHoldingStats();
    }

    /**
     * Swaps in a handle built from the request, and accessLogger and getAccessLogs use the new
     * handle from then on.
     */
    public void resetAccessLogHandle(SetAccessLogRequest request) {
        accessLogHandle = new AccessLogHandle(flowControlSettings, request);
    }

    public List<AccessLogHandle.AccessLog> getAccessLogs() {
        return accessLogHandle.getAccessLogs();
    }

    /**
     * Restores a handle built from the settings alone, as the constructor does.
     */
    public void deleteLogHandle() {
        accessLogHandle = new AccessLogHandle(flowControlSettings);
    }

    public void registerHoldingHandler(HoldingHandler holdingHandler) {
        this.holdingHandler = holdingHandler;
    }

    public FlowControlSettings getFlowControlSettings() {
        return this.flowControlSettings;
    }

    /**
     * Decides by the first path segment, with the query string dropped. For example,
     * "/_cat/indices?v" gives the token "_cat" and is excluded, while "/my-index/_search" gives
     * "my-index" and is not. The match is exact, so "/.kibana_1" is not excluded.
     */
    public boolean excludeUri(String uri) {
        try{
            String token;
            String path=uri;
            int index = uri.indexOf('?');
            if(index != -1) {
                path = uri.substring(0, index);
            }
            // An empty path or a bare "/" counts as excluded.
            if(path.length() <= 1) return true;
            index=path.indexOf('/');
            if (index>=1){
                token=path.substring(0,index);
            } else if(index==0) {
                String pathAfterSlash = path.substring(1);
                int nextSlash = pathAfterSlash.indexOf('/');
                if(nextSlash == -1) {
                    token = pathAfterSlash;
                } else {
                    token = pathAfterSlash.substring(0, nextSlash);
                }
            } else {
                token = path;
            }
            return excludeSet.contains(token);
        } catch (Exception e){
            // Any failure, such as a null uri, is logged and treated as not excluded, so the
            // request is still logged.
            logger.error("request url pattern failed, url is "+uri);
            return false;
        }
    }

    private void setExclude(){
        excludeSet.add("_cluster");
        excludeSet.add("_cat");
        excludeSet.add("_nodes");
        excludeSet.add("_stats");
        excludeSet.add(".opendistro");
        excludeSet.add("_access_log");
        excludeSet.add(".kibana");
        excludeSet.add("_aliases");
        excludeSet.add("_mapping");
        excludeSet.add("_template");
    }
}
