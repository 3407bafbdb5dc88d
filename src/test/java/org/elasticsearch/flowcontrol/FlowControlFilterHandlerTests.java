/*
 * Checks two parts of the filter handler: which URIs are left out of flow control, and that filter
 * statistics survive a stream round trip.
 */
package org.elasticsearch.flowcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

public class FlowControlFilterHandlerTests {

    @Test
    public void testExcludeUri() {
        // Built from empty settings with every flow control setting registered, so the defaults
        // apply.
        FlowControlFilterHandler handler = new FlowControlFilterHandler(new FlowControlSettings(Settings.EMPTY,
                new ClusterSettings(Settings.EMPTY, new HashSet<>(FlowControlSettings.getSettings()))));
        assertTrue(handler.excludeUri("/_cat/indices?v"));
        assertTrue(handler.excludeUri("/_nodes"));
        assertTrue(handler.excludeUri("/_access_log?duration_limit=30s"));
        // A path without its leading slash is still matched.
        assertTrue(handler.excludeUri("_cluster/health"));
        assertTrue(handler.excludeUri("/"));
        assertTrue(handler.excludeUri("/?pretty"));
        assertFalse(handler.excludeUri("/idx/_search"));
        assertFalse(handler.excludeUri("/idx/_mapping"));
        // "_cat" appearing only in the query string does not exclude the request, so the check
        // looks at the path.
        assertFalse(handler.excludeUri("/_search?q=_cat"));
    }

    @Test
    public void testFilterHttpStatsReadsWhatItWrites() throws IOException {
        // Arguments map to rejected_concurrent, rejected_rate, rejected_black, rejected_breaker
        // and current_connect; 3,000,000,000 is beyond the int range, so the connect count must be
        // written and read as a long.
        FlowControlFilterHandler.FilterHttpStats stats = new FlowControlFilterHandler.FilterHttpStats(1, 2, 3, 4, 3_000_000_000L);
        BytesStreamOutput out = new BytesStreamOutput();
        stats.writeTo(out);
        FlowControlFilterHandler.FilterHttpStats read = new FlowControlFilterHandler.FilterHttpStats(out.bytes().streamInput());
        assertEquals("{\"current_connect\":3000000000,\"rejected_concurrent\":1,\"rejected_rate\":2,\"rejected_black\":3,"
                + "\"rejected_breaker\":4}", Strings.toString(read));
    }
}
