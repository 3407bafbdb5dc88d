/*
 * Turns the two stats routes into a TransportFlowControlStatsAction call with the chosen nodes and
 * the detail flag.
 */
package org.elasticsearch.flowcontrol;

import static org.elasticsearch.rest.RestRequest.Method.GET;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestActions.NodesResponseRestListener;

/**
 * GET /_nodes/stats/filter/v2 and GET /_nodes/{nodeId}/stats/filter/v2; ?detail adds the held requests.
 */
public class RestFlowControlStatsAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "flow_control_stats_action";
    }

    @Override
    public List<Route> routes() {
        return Arrays.asList(new Route(GET, "/_nodes/stats/filter/v2"), new Route(GET, "/_nodes/{nodeId}/stats/filter/v2"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The default is whether the parameter exists, so ?detail with no value gives true,
        // ?detail=false gives false, and no parameter gives false.
        boolean detail = request.paramAsBoolean("detail", request.hasParam("detail"));
        // An absent nodeId (the first route) gives an empty array, which the nodes request
        // resolves to every node.
        String[] nodesIds = Strings.splitStringByCommaToArray(request.param("nodeId"));
        TransportFlowControlStatsAction.NodesRequest nodesRequest = new TransportFlowControlStatsAction.NodesRequest(detail, nodesIds);
        return channel -> client.execute(TransportFlowControlStatsAction.TYPE, nodesRequest, new NodesResponseRestListener<>(channel));
    }
}
