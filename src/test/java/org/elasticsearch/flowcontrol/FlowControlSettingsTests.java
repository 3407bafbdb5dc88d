/*
 * Checks setting parsing: the holding strategy accepts only known names, and heap-based limits
 * take percentages of the maximum heap within fixed bounds, with absolute sizes and malformed
 * values rejected.
 */
package org.elasticsearch.flowcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.monitor.jvm.JvmInfo;
import org.junit.Test;

public class FlowControlSettingsTests {

    private static Settings settings(String key, String value) {
        return Settings.builder().put(key, value).build();
    }

    @Test
    public void testStrategyCheck() {
        assertThrows(IllegalArgumentException.class,
                () -> FlowControlSettings.FLOWCONTROL_HOLDING_MAX_STRATEGY.get(settings("flowcontrol.holding.max_strategy", "fast")));
        Settings hard = settings("flowcontrol.holding.max_strategy", "HARD");
        FlowControlSettings flowControlSettings = new FlowControlSettings(hard,
                new ClusterSettings(hard, new HashSet<>(FlowControlSettings.getSettings())));
        // "HARD" in upper case maps to MaxHoldingStrategy.HARD.
        assertEquals(MaxHoldingStrategy.HARD, flowControlSettings.getHoldingMaxStrategy());
    }

    @Test
    public void testHeapRatioBounds() {
        long heapMax = JvmInfo.jvmInfo().getMem().getHeapMax().getBytes();
        // Percent values resolve against the running JVM's maximum heap, e.g. 50% gives heapMax /
        // 2.
        assertEquals(heapMax / 2, FlowControlSettings.FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING
                .get(settings("flowcontrol.memory.heap_limit", "50%")).getBytes());
        // When unset, the limit equals 90% of the heap.
        assertEquals((long) (heapMax * 0.9), FlowControlSettings.FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING.get(Settings.EMPTY).getBytes());
        // Rejected, in order: below the allowed minimum, above 100%, a number without "%", a
        // non-number before "%", and an absolute size.
        for (String value : new String[] {"5%", "100.5%", "90", "abc%", "1gb"}) {
            assertThrows(value, IllegalArgumentException.class,
                    () -> FlowControlSettings.FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING.get(settings("flowcontrol.memory.heap_limit", value)));
        }
        // 1% of the heap is accepted for the single free limit.
        assertEquals(heapMax / 100, FlowControlSettings.FLOWCONTROL_MEMORY_MAX_FREE
                .get(settings("flowcontrol.memory.once_free_max", "1%")).getBytes());
        // 60% is over the allowed bound for the single free limit.
        assertThrows(IllegalArgumentException.class,
                () -> FlowControlSettings.FLOWCONTROL_MEMORY_MAX_FREE.get(settings("flowcontrol.memory.once_free_max", "60%")));
    }
}
