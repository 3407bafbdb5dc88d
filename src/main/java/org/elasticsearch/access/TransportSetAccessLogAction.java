/*
 * Serves PUT on the access log through the same nodes-action flow as the read action. Each target
 * node hands the SetAccessLogRequest to its FlowControlFilterHandler to reset the handle, then
 * reports the logs it holds. It reuses NodeAccessLogs and NodesResponse, so a PUT answers in the
 * same shape as a GET.
 */
package org.elasticsearch.access;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.access.TransportAccessLogAction.NodeAccessLogs;
import org.elasticsearch.access.TransportAccessLogAction.NodesResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlNodeRequest;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Starts a new access log capture on each chosen node (PUT /_access_log), dropping what the node
 * had captured before.
 */
public class TransportSetAccessLogAction extends TransportNodesAction<SetAccessLogRequest, NodesResponse,
        FlowControlNodeRequest<SetAccessLogRequest>, NodeAccessLogs> {

    /**
     * Distinct from the read action's name under the same prefix; the REST PUT branch calls this
     * TYPE.
     */
    public static final ActionType<NodesResponse> TYPE = new ActionType<>("cluster:admin/flowcontrol/access_log/set", NodesResponse::new);

    private final FlowControlFilterHandler flowControlFilterHandler;

    @Inject
    public TransportSetAccessLogAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                       ActionFilters actionFilters, FlowControlFilterHandler flowControlFilterHandler) {
        // Each node rebuilds the whole SetAccessLogRequest, limits included, from the wrapped
        // stream.
        super(TYPE.name(), threadPool, clusterService, transportService, actionFilters, SetAccessLogRequest::new,
                in -> new FlowControlNodeRequest<>(in, SetAccessLogRequest::new),
                ThreadPool.Names.MANAGEMENT, NodeAccessLogs.class);
        this.flowControlFilterHandler = flowControlFilterHandler;
    }

    @Override
    protected NodesResponse newResponse(SetAccessLogRequest request, List<NodeAccessLogs> nodes, List<FailedNodeException> failures) {
        // The merged answer carries node failures alongside successes, and a node that failed to
        // reset appears only among the failures.
        return new NodesResponse(clusterService.getClusterName(), nodes, failures);
    }

    @Override
    protected FlowControlNodeRequest<SetAccessLogRequest> newNodeRequest(SetAccessLogRequest request) {
        return new FlowControlNodeRequest<>(request);
    }

    @Override
    protected NodeAccessLogs newNodeResponse(StreamInput in) throws IOException {
        return new NodeAccessLogs(in);
    }

    @Override
    protected NodeAccessLogs nodeOperation(FlowControlNodeRequest<SetAccessLogRequest> request) {
        // The reset runs before the read, so the answer reflects the handler after this request's
        // limits were applied, not its earlier state.
        flowControlFilterHandler.resetAccessLogHandle(request.getRequest());
        return new NodeAccessLogs(clusterService.localNode(), flowControlFilterHandler.getAccessLogs());
    }
}
