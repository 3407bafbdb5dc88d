/*
 * Serves GET and DELETE on the access log through the nodes-action framework. The coordinating
 * node wraps the NodesRequest in a FlowControlNodeRequest for each target. Each node runs
 * nodeOperation on its MANAGEMENT pool against its own FlowControlFilterHandler, and the per-node
 * NodeAccessLogs are merged into one NodesResponse together with any node failures. The delete
 * flag decides whether a node drops its handle before reading. The set action reuses
 * NodeAccessLogs and NodesResponse, so both APIs answer in the same shape.
 */
package org.elasticsearch.access;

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
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlNodeRequest;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Returns (GET /_access_log) or drops (DELETE /_access_log) the access logs each chosen node has
 * captured; a node answers with the logs it keeps afterwards.
 */
public class TransportAccessLogAction extends TransportNodesAction<TransportAccessLogAction.NodesRequest,
        TransportAccessLogAction.NodesResponse, FlowControlNodeRequest<TransportAccessLogAction.NodesRequest>,
        TransportAccessLogAction.NodeAccessLogs> {

    /**
     * FlowControlPlugin registers this name and RestAccessLogAction calls it; the NodesResponse
     * reader decodes answers from remote nodes.
     */
    public static final ActionType<NodesResponse> TYPE = new ActionType<>("cluster:admin/flowcontrol/access_log", NodesResponse::new);

    private final FlowControlFilterHandler flowControlFilterHandler;

    @Inject
    public TransportAccessLogAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                    ActionFilters actionFilters, FlowControlFilterHandler flowControlFilterHandler) {
        // The node request reader wraps NodesRequest::new so a receiving node can rebuild the full
        // nodes request, delete flag included, inside FlowControlNodeRequest.
        super(TYPE.name(), threadPool, clusterService, transportService, actionFilters, NodesRequest::new,
                in -> new FlowControlNodeRequest<>(in, NodesRequest::new),
                ThreadPool.Names.MANAGEMENT, NodeAccessLogs.class);
        this.flowControlFilterHandler = flowControlFilterHandler;
    }

    @Override
    protected NodesResponse newResponse(NodesRequest request, List<NodeAccessLogs> nodes, List<FailedNodeException> failures) {
        return new NodesResponse(clusterService.getClusterName(), nodes, failures);
    }

    @Override
    protected FlowControlNodeRequest<NodesRequest> newNodeRequest(NodesRequest request) {
        return new FlowControlNodeRequest<>(request);
    }

    @Override
    protected NodeAccessLogs newNodeResponse(StreamInput in) throws IOException {
        return new NodeAccessLogs(in);
    }

    @Override
    protected NodeAccessLogs nodeOperation(FlowControlNodeRequest<NodesRequest> request) {
        // The drop happens before the read, so a DELETE answers with what the node keeps after
        // dropping rather than with the logs it just removed.
        if (request.getRequest().delete) {
            flowControlFilterHandler.deleteLogHandle();
        }
        // The local node tags the answer so NodesResponse can key it by node id.
        return new NodeAccessLogs(clusterService.localNode(), flowControlFilterHandler.getAccessLogs());
    }

    public static class NodesRequest extends BaseNodesRequest<NodesRequest> {

        /**
         * True only for DELETE; it travels with the request so each node sees it.
         */
        private final boolean delete;

        public NodesRequest(boolean delete, String... nodesIds) {
            super(nodesIds);
            this.delete = delete;
        }

        /**
         * Stream order must match writeTo: the base node ids, then the flag.
         */
        public NodesRequest(StreamInput in) throws IOException {
            super(in);
            delete = in.readBoolean();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeBoolean(delete);
        }
    }

    public static class NodeAccessLogs extends BaseNodeResponse implements ToXContentFragment {

        private final List<AccessLogHandle.AccessLog> accessLogs;

        public NodeAccessLogs(DiscoveryNode node, List<AccessLogHandle.AccessLog> accessLogs) {
            super(node);
            this.accessLogs = accessLogs;
        }

        public NodeAccessLogs(StreamInput in) throws IOException {
            super(in);
            // Each element is rebuilt with AccessLog's stream constructor, mirroring writeList in
            // writeTo.
            accessLogs = in.readList(AccessLogHandle.AccessLog::new);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeList(accessLogs);
        }

        /**
         * Writes fields only, with no enclosing object, because NodesResponse opens one per node
         * id. Count equals the length of access, and each entry becomes an object with time,
         * remote_address, url, method and content.
         */
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            builder.field("name", getNode().getName());
            builder.field("host", getNode().getHostName());
            builder.field("count", accessLogs.size());
            builder.field("access", accessLogs);
            return builder;
        }
    }

    public static class NodesResponse extends BaseNodesResponse<NodeAccessLogs> implements ToXContentFragment {

        public NodesResponse(StreamInput in) throws IOException {
            super(in);
        }

        public NodesResponse(ClusterName clusterName, List<NodeAccessLogs> nodes, List<FailedNodeException> failures) {
            super(clusterName, nodes, failures);
        }

        @Override
        protected List<NodeAccessLogs> readNodesFrom(StreamInput in) throws IOException {
            return in.readList(NodeAccessLogs::new);
        }

        @Override
        protected void writeNodesTo(StreamOutput out, List<NodeAccessLogs> nodes) throws IOException {
            out.writeList(nodes);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Output takes the form nodes, then one object per node id holding name, host, count
            // and access, all inside the object the REST listener opens. Failed nodes are not
            // listed in this loop.
            builder.startObject("nodes");
            for (NodeAccessLogs nodeAccessLogs : getNodes()) {
                builder.startObject(nodeAccessLogs.getNode().getId());
                nodeAccessLogs.toXContent(builder, params);
                builder.endObject();
            }
            builder.endObject();
            return builder;
        }
    }
}
