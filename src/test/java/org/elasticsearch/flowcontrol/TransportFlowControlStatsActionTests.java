/*
 * Checks that NodeStats survive a binary round trip through writeTo and the stream-reading
 * constructor, and pins the JSON layout of its flow_control section. The json helper opens and
 * closes the outer object itself, so toXContent is expected to write fields into an object that is
 * already open. Round trips are compared on the node and on the full JSON text of the original and
 * the copy.
 */
package org.elasticsearch.flowcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.net.InetAddress;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.flowcontrol.TransportFlowControlStatsAction.NodeStats;
import org.elasticsearch.http.netty4.HoldingHandler;
import org.junit.Test;

public class TransportFlowControlStatsActionTests {

    private static String json(NodeStats stats) throws IOException {
        XContentBuilder builder = JsonXContent.contentBuilder().startObject();
        stats.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return Strings.toString(builder.endObject());
    }

    /**
     * Comparing the JSON text checks every counter, item array and status map through one
     * rendering, so no per-field equality is needed.
     */
    private static void assertReadsBackEqual(NodeStats stats) throws IOException {
        BytesStreamOutput out = new BytesStreamOutput();
        stats.writeTo(out);
        // The copy is rebuilt from exactly the bytes just written.
        NodeStats read = new NodeStats(out.bytes().streamInput());
        assertEquals(stats.getNode(), read.getNode());
        assertEquals(json(stats), json(read));
    }

    @Test
    public void testNodeStatsReadBackEqual() throws IOException {
        DiscoveryNode node = new DiscoveryNode("node-1", new TransportAddress(InetAddress.getLoopbackAddress(), 9300), Version.CURRENT);
        HttpStats httpStats = new HttpStats();
        // Two 200s and one 404 appear in the expected output as "http_status":{"200":2,"404":1}.
        httpStats.inc(200);
        httpStats.inc(200);
        httpStats.inc(404);
        // The expected JSON shows the order: the first four arguments are rejected_concurrent,
        // rejected_rate, rejected_black and rejected_breaker, and the fifth is current_connect.
        FlowControlFilterHandler.FilterHttpStats http = new FlowControlFilterHandler.FilterHttpStats(1, 2, 3, 4, 5);
        AccessCounter.AccessLogItem[] accessItems = {new AccessCounter.AccessLogItem("127.0.0.2", 1, 2, 3)};
        // An EmbeddedChannel's remote address renders as "embedded"; 8_000_000 and 1234 come back
        // as bytes_block and start_in_millis.
        HoldingHandler.HoldingItem[] holding = {new HoldingHandler.HoldingItem(new EmbeddedChannel(), 8_000_000, 1234)};

        NodeStats detailed = new NodeStats(node, 42, http, accessItems, 1, holding, httpStats);
        assertReadsBackEqual(detailed);
        // Only the tail is pinned because the node fields come first; timestamp 42 is the second
        // constructor argument.
        assertTrue(json(detailed).endsWith("\"timestamp\":42,\"flow_control\":{\"http\":{\"current_connect\":5,"
                + "\"rejected_concurrent\":1,\"rejected_rate\":2,\"rejected_black\":3,\"rejected_breaker\":4},\"access_items\":[{"
                + "\"remote_address\":\"127.0.0.2\",\"search_count\":1,\"bulk_count\":2,\"other_count\":3}],\"holding_requests\":1,"
                + "\"holding\":[{\"remote_address\":\"embedded\",\"bytes_block\":8000000,\"start_in_millis\":1234}],"
                + "\"http_status\":{\"200\":2,\"404\":1}}}"));
        // Null access and holding arrays with a zero holding count must also round trip.
        assertReadsBackEqual(new NodeStats(node, 42, http, null, 0, null, new HttpStats()));
    }
}
