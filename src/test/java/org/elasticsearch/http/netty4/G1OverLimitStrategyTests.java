/*
 * Drives G1OverLimitStrategy with a fake clock and a handler that counts its memory reads, to
 * check how often a nudge runs. The test is skipped unless the JVM runs G1. At time 0, with memory
 * held at the 1000 threshold, one call reads memory MAX_ALLOCATIONS times. At 4999, inside the
 * 5000 interval, it reads nothing. At 5000, with memory down to 999, it reads only once.
 */
package org.elasticsearch.http.netty4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.flowcontrol.FlowControlSettings;
import org.elasticsearch.monitor.jvm.JvmInfo;
import org.junit.Test;

public class G1OverLimitStrategyTests {

    @Test
    public void testNudgesAtMostOncePerIntervalAndStopsWhenUsageDrops() {
        JvmInfo jvmInfo = JvmInfo.jvmInfo();
        assumeTrue("needs G1", "true".equals(jvmInfo.useG1GC()));
        AtomicLong now = new AtomicLong();
        AtomicLong mem = new AtomicLong(1000);
        AtomicInteger reads = new AtomicInteger();
        FlowControlFilterHandler handler = new FlowControlFilterHandler(new FlowControlSettings(Settings.EMPTY,
                new ClusterSettings(Settings.EMPTY, new HashSet<>(FlowControlSettings.getSettings())))) {
            @Override
            public long getCurrentMem() {
                reads.incrementAndGet();
                return mem.get();
            }
        };
        // now::get is the clock, and 5000 is the minimum gap between nudges that the later calls
        // probe.
        G1OverLimitStrategy strategy = new G1OverLimitStrategy(jvmInfo, handler, now::get, 5000, TimeValue.timeValueMillis(500));

        // Memory never drops below 1000 here, so the reads run their full MAX_ALLOCATIONS count.
        strategy.nudgesG1GC(1000);
        assertEquals(G1OverLimitStrategy.MAX_ALLOCATIONS, reads.get());
        now.set(4999);
        strategy.nudgesG1GC(1000);
        assertEquals(G1OverLimitStrategy.MAX_ALLOCATIONS, reads.get());
        now.set(5000);
        // Dropping just below the 1000 passed in ends the loop after its first read.
        mem.set(999);
        strategy.nudgesG1GC(1000);
        assertEquals(G1OverLimitStrategy.MAX_ALLOCATIONS + 1, reads.get());
    }
}
