/*
 * Sends the complete nodes request to each node so nodeOperation can read its fields. The stream
 * reader is passed in because the generic request type cannot be constructed here.
 */
package org.elasticsearch.flowcontrol;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeRequest;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * The node-level request of the flow control nodes actions: carries the nodes request to each node.
 */
public class FlowControlNodeRequest<Request extends BaseNodesRequest<Request>> extends BaseNodeRequest {

    private final Request request;

    public FlowControlNodeRequest(Request request) {
        this.request = request;
    }

    public FlowControlNodeRequest(StreamInput in, Writeable.Reader<Request> reader) throws IOException {
        // Base fields are read first and the nested request second, matching writeTo.
        super(in);
        request = reader.read(in);
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        request.writeTo(out);
    }
}
