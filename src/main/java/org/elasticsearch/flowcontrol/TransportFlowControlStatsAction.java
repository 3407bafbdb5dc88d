/*
 * Answers the flow control statistics API through the nodes-action flow. Each target node builds a
 * NodeStats snapshot from its FlowControlFilterHandler, the access counter in its settings and the
 * shared HttpStats. The coordinating node then collects these into a NodesResponse keyed by node
 * id. The request's detail flag decides whether the per-request holding list is gathered. Optional
 * parts travel as optional arrays and are left out of the JSON when absent.
 */
package org.elasticsearch.flowcontrol;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContentFragment;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.flowcontrol.AccessCounter.AccessLogItem;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler.FilterHttpStats;
import org.elasticsearch.http.netty4.HoldingHandler.HoldingItem;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Gathers each chosen node's flow control statistics for GET /_nodes/stats/filter/v2.
 */
public class TransportFlowControlStatsAction extends TransportNodesAction<TransportFlowControlStatsAction.NodesRequest,
        TransportFlowControlStatsAction.NodesResponse, FlowControlNodeRequest<TransportFlowControlStatsAction.NodesRequest>,
        TransportFlowControlStatsAction.NodeStats> {

    /**
     * RestFlowControlStatsAction calls this name; the reader decodes the answers from remote
     * nodes.
     */
    public static final ActionType<NodesResponse> TYPE = new ActionType<>("cluster:monitor/flowcontrol/stats", NodesResponse::new);

    private final FlowControlFilterHandler flowControlFilterHandler;
    /**
     * The same instance FlowControlPlugin hands to the HTTP transport, so the counts reported are
     * the ones that transport records.
     */
    private final HttpStats httpStats;

    @Inject
    public TransportFlowControlStatsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                           ActionFilters actionFilters, FlowControlFilterHandler flowControlFilterHandler,
                                           HttpStats httpStats) {
        super(TYPE.name(), threadPool, clusterService, transportService, actionFilters, NodesRequest::new,
                in -> new FlowControlNodeRequest<>(in, NodesRequest::new),
                ThreadPool.Names.MANAGEMENT, NodeStats.class);
        this.flowControlFilterHandler = flowControlFilterHandler;
        this.httpStats = httpStats;
    }

    @Override
    protected NodesResponse newResponse(NodesRequest request, List<NodeStats> nodes, List<FailedNodeException> failures) {
        return new NodesResponse(clusterService.getClusterName(), nodes, failures);
    }

    @Override
    protected FlowControlNodeRequest<NodesRequest> newNodeRequest(NodesRequest request) {
        return new FlowControlNodeRequest<>(request);
    }

    @Override
    protected NodeStats newNodeResponse(StreamInput in) throws IOException {
        return new NodeStats(in);
    }

    @Override
    protected NodeStats nodeOperation(FlowControlNodeRequest<NodesRequest> request) {
        // Each node stamps its own wall clock, so timestamps from different nodes are only as
        // comparable as their clocks. The holding list is fetched only with detail; otherwise null
        // goes out as an absent optional array. The live HttpStats reference is passed as is.
        return new NodeStats(clusterService.localNode(), System.currentTimeMillis(), flowControlFilterHandler.getHttpFilterStats(),
                flowControlFilterHandler.getFlowControlSettings().getAccessCounter().transferItemsArray(),
                flowControlFilterHandler.getHoldingSize(), request.getRequest().detail ? flowControlFilterHandler.getHoldingDetail() : null,
                httpStats);
    }

    public static class NodesRequest extends BaseNodesRequest<NodesRequest> {

        /**
         * Set from ?detail and serialized with the request so every node sees it.
         */
        private final boolean detail;

        public NodesRequest(boolean detail, String... nodesIds) {
            super(nodesIds);
            this.detail = detail;
        }

        /**
         * Reads the base node ids, then detail, matching writeTo.
         */
        public NodesRequest(StreamInput in) throws IOException {
            super(in);
            detail = in.readBoolean();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeBoolean(detail);
        }
    }

    public static class NodeStats extends BaseNodeResponse implements ToXContentFragment {

        private final long timestamp;
        private final FilterHttpStats http;
        /**
         * Whatever transferItemsArray returned; it may be null, which both the optional array
         * encoding and toXContent allow.
         */
        private final AccessLogItem[] accessItems;
        /**
         * The count of held requests, always sent, whereas holding is the detailed list and is
         * sent only with detail.
         */
        private final int holdingRequests;
        private final HoldingItem[] holding;
        private final HttpStats httpStatus;

        public NodeStats(DiscoveryNode node, long timestamp, FilterHttpStats http, AccessLogItem[] accessItems, int holdingRequests,
                         HoldingItem[] holding, HttpStats httpStatus) {
            super(node);
            this.timestamp = timestamp;
            this.http = http;
            this.accessItems = accessItems;
            this.holdingRequests = holdingRequests;
            this.holding = holding;
            this.httpStatus = httpStatus;
        }

        /**
         * Field order must match writeTo exactly: timestamp, http, access items, holding count,
         * holding list, then status counts.
         */
        public NodeStats(StreamInput in) throws IOException {
            super(in);
            timestamp = in.readVLong();
            http = new FilterHttpStats(in);
            accessItems = in.readOptionalArray(AccessLogItem::new, AccessLogItem[]::new);
            holdingRequests = in.readVInt();
            holding = in.readOptionalArray(HoldingItem::new, HoldingItem[]::new);
            httpStatus = new HttpStats(in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            // A vLong takes fewer bytes for small values and fits a non-negative millisecond time.
            out.writeVLong(timestamp);
            http.writeTo(out);
            out.writeOptionalArray(accessItems);
            out.writeVInt(holdingRequests);
            out.writeOptionalArray(holding);
            httpStatus.writeTo(out);
        }

        /**
         * Writes a fragment inside the per-node object that NodesResponse opens; access_items and
         * holding are omitted when null rather than written as null.
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.field("name", getNode().getName());
            builder.field("host", getNode().getHostName());
            builder.field("timestamp", timestamp);
            builder.startObject("flow_control");
            builder.field("http", http);
            if (accessItems != null) {
                // The cast selects the varargs array overload, so each item is written as its own
                // element instead of the array being written as one value.
                builder.array("access_items", (Object[]) accessItems);
            }
            builder.field("holding_requests", holdingRequests);
            if (holding != null) {
                builder.array("holding", (Object[]) holding);
            }
            // HttpStats opens its own object, so this renders as http_status holding code-to-count
            // pairs.
            builder.field("http_status", httpStatus);
            builder.endObject();
            return builder;
        }
    }

    public static class NodesResponse extends BaseNodesResponse<NodeStats> implements ToXContentFragment {

        public NodesResponse(StreamInput in) throws IOException {
            super(in);
        }

        public NodesResponse(ClusterName clusterName, List<NodeStats> nodes, List<FailedNodeException> failures) {
            super(clusterName, nodes, failures);
        }

        @Override
        protected List<NodeStats> readNodesFrom(StreamInput in) throws IOException {
            return in.readList(NodeStats::new);
        }

        @Override
        protected void writeNodesTo(StreamOutput out, List<NodeStats> nodes) throws IOException {
            out.writeList(nodes);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Output takes the form nodes, then one object per node id holding name, host,
            // timestamp and flow_control; only successful nodes appear in this loop.
            builder.startObject("nodes");
            for (NodeStats nodeStats : getNodes()) {
                builder.startObject(nodeStats.getNode().getId());
                nodeStats.toXContent(builder, params);
                builder.endObject();
            }
            builder.endObject();
            return builder;
        }
    }
}
