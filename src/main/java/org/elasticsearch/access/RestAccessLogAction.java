/*
 * Maps the access log REST routes onto the two transport actions. PUT goes to the set action with
 * limits read from the query, and GET and DELETE go to the read action with a flag telling them
 * apart.
 */
package org.elasticsearch.access;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.PUT;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestActions.NodesResponseRestListener;

/**
 * PUT /_access_log[/{nodeId}]?duration_limit=30s&amp;capacity_limit=1mb starts a capture,
 * GET /_access_log[/{nodeId}] shows it and DELETE /_access_log[/{nodeId}] drops it.
 */
public class RestAccessLogAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "flow_control_access_log_action";
    }

    @Override
    public List<Route> routes() {
        return Arrays.asList(new Route(PUT, "/_access_log"), new Route(PUT, "/_access_log/{nodeId}"),
                new Route(GET, "/_access_log"), new Route(GET, "/_access_log/{nodeId}"),
                new Route(DELETE, "/_access_log"), new Route(DELETE, "/_access_log/{nodeId}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // An absent nodeId gives an empty array, which the nodes request resolves to every node; a
        // value such as n1,n2 gives two ids.
        String[] nodesIds = Strings.splitStringByCommaToArray(request.param("nodeId"));
        if (request.method() == PUT) {
            SetAccessLogRequest setRequest = new SetAccessLogRequest(nodesIds);
            // Missing limits fall back to 30s and 1mb. Only this branch reads them, so on GET or
            // DELETE these parameters stay unconsumed and BaseRestHandler rejects the request.
            setRequest.setDurationLimit(request.paramAsTime("duration_limit", SetAccessLogRequest.DEFAULT_DURATION_LIMIT));
            setRequest.setCapacityLimit(request.paramAsSize("capacity_limit", SetAccessLogRequest.DEFAULT_CAPACITY_LIMIT));
            return channel -> client.execute(TransportSetAccessLogAction.TYPE, setRequest, new NodesResponseRestListener<>(channel));
        }
        // By the routes, anything that is not PUT is GET or DELETE, and only DELETE sets the drop
        // flag.
        TransportAccessLogAction.NodesRequest nodesRequest = new TransportAccessLogAction.NodesRequest(request.method() == DELETE, nodesIds);
        return channel -> client.execute(TransportAccessLogAction.TYPE, nodesRequest, new NodesResponseRestListener<>(channel));
    }
}
