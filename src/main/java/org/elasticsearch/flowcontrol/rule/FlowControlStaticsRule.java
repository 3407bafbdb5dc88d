/*
 * Gathers sampled HTTP traffic statistics: counts per client host and counts per sampled request
 * URL, each held in a size-bounded Guava cache keyed by an int hash. process(InetSocketAddress)
 * counts every address it receives, whatever the enabled flag. process(HttpRequest, HttpChannel)
 * returns early when disabled and otherwise records one in every sampleFrequency calls.
 * updateThreshold rebuilds both caches and the sample counter, so any threshold change discards
 * all gathered counts. IpStats and RequestSample are the cache entries, and each can write itself
 * to a stream or to XContent.
 */
package org.elasticsearch.flowcontrol.rule;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.StringHelper;
import org.apache.lucene.util.UnicodeUtil;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.metrics.CounterMetric;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.http.HttpChannel;
import org.elasticsearch.http.HttpRequest;
import org.elasticsearch.rest.RestRequest;

public class FlowControlStaticsRule {
    private static final Logger logger = Loggers.getLogger(FlowControlStaticsRule.class, "[statics]");

    private Cache<Integer, IpStats> ipStatsCache;

    private int sampleFrequency;

    /**
     * Position within the current sampling cycle, reset to zero each time a request is recorded.
     */
    private int sampleCount = 0;
    private CounterMetric totalSampleCount;

    private Cache<Integer, RequestSample> requestSampleCache;

    private boolean enabled;

    /**
     * Buffer reused by murmurHashString across calls for UTF-8 encoding, grown only when a longer
     * string arrives.
     */
    private byte[] scratchBytes;

    public Cache<Integer, IpStats> getIpStatsCache() {
        return ipStatsCache;
    }

    public Cache<Integer, RequestSample> getRequestSampleCache() {
        return requestSampleCache;
    }

    public long getTotalSampleCount() {
        return totalSampleCount.count();
    }

    public FlowControlStaticsRule(boolean enabled, int staticsThreshold, int sampleFrequency) {
        this.enabled = enabled;
        this.sampleFrequency = sampleFrequency;

        // Builds the caches and counter here so that neither process method finds them null.
        updateThreshold(staticsThreshold);
    }

    /**
     * Rebuilds the caches even when the threshold is unchanged, so toggling the flag clears all
     * existing statistics.
     */
    public void setStaticsEnabled(boolean enabled, int staticsThreshold) {
        this.enabled = enabled;
        updateThreshold(staticsThreshold);
    }

    public void updateThreshold(int staticsThreshold) {
        // maximumSize bounds the number of entries, and Guava evicts entries once the bound is
        // passed, so the stats hold at most staticsThreshold hosts.
        ipStatsCache = CacheBuilder.newBuilder()
            .maximumSize(staticsThreshold)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .build();

        requestSampleCache = CacheBuilder.newBuilder()
            .maximumSize(staticsThreshold)
            .concurrencyLevel(Runtime.getRuntime().availableProcessors())
            .build();

        totalSampleCount = new CounterMetric();
    }

    public void updateSampleFreq(int sampleFrequency) {
        this.sampleFrequency = sampleFrequency;
    }

    public void process(InetSocketAddress inetSocketAddress) {
        // Only the InetAddress is hashed and the port is ignored, so connections from one host on
        // different ports add to the same entry.
        int intAddress = inetSocketAddress.getAddress().hashCode();
        IpStats stats = ipStatsCache.getIfPresent(intAddress);
        if (stats != null) {
            stats.count.inc();
        } else {
            // A new entry starts at count 1 because the IpStats constructor counts this first
            // sighting.
            ipStatsCache.put(intAddress, new IpStats(inetSocketAddress.getAddress()));
        }
    }

    private int murmurHashString(String string) {
        // This is an upper bound on the encoded byte length, so the buffer below always fits the
        // whole string.
        int maxLen = UnicodeUtil.maxUTF8Length(string.length());

        if (scratchBytes == null) {
            scratchBytes = new byte[ArrayUtil.oversize(maxLen, 2)];
        } else {
            // grow keeps the existing array when it is already large enough.
            scratchBytes = ArrayUtil.grow(scratchBytes, maxLen);
        }

        // Only the returned number of bytes is hashed, so stale bytes left from a longer earlier
        // string do not affect the result.
        int len = UnicodeUtil.UTF16toUTF8(string, 0, string.length(), scratchBytes);
        return StringHelper.murmurhash3_x86_32(scratchBytes, 0, len, StringHelper.GOOD_FAST_HASH_SEED);
    }

    public void process(HttpRequest httpRequest, HttpChannel httpChannel) {
        if (!enabled) {
            return;
        }

        // only every sampleFrequency-th request is recorded
        if (sampleCount == sampleFrequency - 1) {
            // With sampleFrequency 3, sampleCount goes 0, 1, 2, so the 3rd, 6th and later calls
            // are recorded; with 1, every call is recorded.
            totalSampleCount.inc();
            sampleCount = 0;
        } else {
            sampleCount++;
            return;
        }

        String url = httpRequest.uri();
        // Only the URI forms the key, so requests with the same URI but a different method or
        // client share one entry.
        int hashCode = murmurHashString(url);

        RequestSample sample = requestSampleCache.getIfPresent(hashCode);
        if (sample != null) {
            sample.count.inc();
        } else {
            // The first request's method and remote address are kept, and later matches only raise
            // the count.
            requestSampleCache.put(hashCode, new RequestSample(url, httpRequest.method(),
                httpChannel.getRemoteAddress().toString()));
        }
    }

    public static class IpStats implements Writeable, ToXContentObject {
        public String ipAddress;
        public CounterMetric count = new CounterMetric();

        IpStats(InetAddress ipAddress) {
            this.ipAddress = ipAddress.toString();
            this.count.inc();
        }

        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("ip", ipAddress);
            builder.field("count", count.count());
            builder.endObject();
            return builder;
        }

        /**
         * Fields are read in the order writeTo writes them, and the count is restored by adding to
         * a fresh zero counter.
         */
        public IpStats(StreamInput in) throws IOException {
            this.ipAddress = in.readString();
            this.count.inc(in.readVLong());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(ipAddress);
            out.writeVLong(count.count());
        }
    }

    public static class RequestSample implements Writeable, ToXContentObject {
        public String url;
        public String method;
        public String remoteAddress;

        public CounterMetric count = new CounterMetric();

        public RequestSample(String url, RestRequest.Method method, String remoteAddress) {
            this.url = url;
            this.method = method.name();
            this.remoteAddress = remoteAddress;
            this.count.inc();
        }

        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("url", url);
            builder.field("method", method);
            builder.field("remote_address", remoteAddress);
            builder.field("count", count.count());
            builder.endObject();
            return builder;
        }

        /**
         * The read order must match writeTo: url, method, remote address, then count.
         */
        public RequestSample(StreamInput in) throws IOException {
            url = in.readString();
            method = in.readString();
            remoteAddress = in.readString();
            count.inc(in.readVLong());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(url);
            out.writeString(method);
            out.writeString(remoteAddress);
            out.writeVLong(count.count());
        }
    }
}
