/*
 * Carries the two capture limits to every target node, defaulting to 30 seconds and 1 MB when the
 * caller sets none.
 */
package org.elasticsearch.access;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;

/**
 * Starts an access log capture on the chosen nodes, kept for at most the duration limit and up to
 * the capacity limit.
 */
public class SetAccessLogRequest extends BaseNodesRequest<SetAccessLogRequest> {

    public static final TimeValue DEFAULT_DURATION_LIMIT = TimeValue.timeValueSeconds(30);

    public static final ByteSizeValue DEFAULT_CAPACITY_LIMIT = new ByteSizeValue(1, ByteSizeUnit.MB);

    private TimeValue durationLimit = DEFAULT_DURATION_LIMIT;

    /**
     * AccessLogHandle reads this as whole bytes (1 MB is 1048576) and compares it with the
     * character count of kept entries; 0 means nothing is kept in memory.
     */
    private ByteSizeValue capacityLimit = DEFAULT_CAPACITY_LIMIT;

    public SetAccessLogRequest(String... nodesIds) {
        super(nodesIds);
    }

    /**
     * Reads in the same order writeTo writes: the base node ids, then the duration, then the
     * capacity.
     */
    public SetAccessLogRequest(StreamInput in) throws IOException {
        super(in);
        durationLimit = in.readTimeValue();
        capacityLimit = new ByteSizeValue(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeTimeValue(durationLimit);
        capacityLimit.writeTo(out);
    }

    public TimeValue getDurationLimit() {
        return durationLimit;
    }

    public void setDurationLimit(TimeValue durationLimit) {
        this.durationLimit = durationLimit;
    }

    public ByteSizeValue getCapacityLimit() {
        return capacityLimit;
    }

    public void setCapacityLimit(ByteSizeValue capacityLimit) {
        this.capacityLimit = capacityLimit;
    }
}
