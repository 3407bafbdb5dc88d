/*
 * Keeps one counter per HTTP status code and renders them sorted by code. The stream form is a map
 * of code to count, which the receiving side rebuilds into fresh counters.
 */
package org.elasticsearch.flowcontrol;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.metrics.CounterMetric;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * Counts the HTTP responses of this node per status code; HttpStatusHandler adds to it from every
 * channel at once, and the statistics API shows it.
 */
public class HttpStats implements Writeable, ToXContentObject {

    /**
     * The skip-list map keeps keys in ascending order and allows concurrent inserts with weakly
     * consistent iteration while rendering.
     */
    private final Map<Integer, CounterMetric> statusCounts = new ConcurrentSkipListMap<>();

    public HttpStats() {
    }

    public HttpStats(StreamInput in) throws IOException {
        // Each count is restored by a single inc of that amount on a new counter, so a decoded 3
        // becomes a counter reading 3.
        statusCounts.putAll(in.readMap(StreamInput::readVInt, input -> {
            CounterMetric counter = new CounterMetric();
            counter.inc(input.readVLong());
            return counter;
        }));
    }

    public void inc(int status) {
        // computeIfAbsent is atomic on this map, so two threads that meet a new code at once share
        // one counter.
        statusCounts.computeIfAbsent(status, code -> new CounterMetric()).inc();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeMap(statusCounts, StreamOutput::writeVInt, (output, counter) -> output.writeVLong(counter.count()));
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // For example, two 200 responses and one 404 render as "200": 2 and "404": 1, in that
        // order.
        for (Map.Entry<Integer, CounterMetric> entry : statusCounts.entrySet()) {
            builder.field(String.valueOf(entry.getKey()), entry.getValue().count());
        }
        builder.endObject();
        return builder;
    }
}
