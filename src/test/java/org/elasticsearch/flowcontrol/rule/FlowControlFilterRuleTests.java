/*
 * Exercises FlowControlFilterRule's spec validation and address matching. checkRule returns a
 * valid spec unchanged and throws IllegalArgumentException otherwise, and checkRules fails the
 * whole list on one bad entry. Matching is checked for a prefix length, a dotted netmask, a single
 * host, full-length prefixes and a rule whose spec cannot be parsed.
 */
package org.elasticsearch.flowcontrol.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class FlowControlFilterRuleTests {

    private static InetSocketAddress address(String ip) {
        // The port is fixed, so each case varies only the IP.
        return new InetSocketAddress(ip, 40000);
    }

    @Test
    public void testRuleSpecs() {
        // Accepted forms: an IPv4 host, an IPv6 host, a prefix length, a dotted mask and a hex
        // "0x10" mask.
        for (String spec : Arrays.asList("127.0.0.3", "::1", "10.0.0.0/8", "10.0.0.0/255.255.0.0", "10.0.0.0/0x10")) {
            assertEquals(spec, FlowControlFilterRule.checkRule(spec));
        }
        // Rejected: the all-zero address alone or as a network, non-IP text, an empty or
        // non-numeric suffix, and prefixes beyond 32 bits for IPv4 or 128 for IPv6.
        for (String spec : Arrays.asList("0.0.0.0", "abc", "10.0.0.0/", "10.0.0.0/x", "10.0.0.0/33", "fd00::/129", "0.0.0.0/8")) {
            assertThrows(spec, IllegalArgumentException.class, () -> FlowControlFilterRule.checkRule(spec));
        }
        assertThrows(IllegalArgumentException.class, () -> FlowControlFilterRule.checkRules(Arrays.asList("127.0.0.3", "0.0.0.0")));
    }

    @Test
    public void testMatches() {
        FlowControlFilterRule subnet = FlowControlFilterRule.createDenyRule("127.0.0.0/24");
        assertTrue(subnet.matches(address("127.0.0.5")));
        assertFalse(subnet.matches(address("127.0.1.5")));
        assertTrue(FlowControlFilterRule.createAllowRule("10.1.0.0/255.255.0.0").matches(address("10.1.3.4")));
        FlowControlFilterRule host = FlowControlFilterRule.createAllowRule("127.0.0.3");
        assertTrue(host.matches(address("127.0.0.3")));
        assertFalse(host.matches(address("127.0.0.2")));
        // Built directly, this rule skips checkRule; createRule reports false and the rule then
        // does not match.
        FlowControlFilterRule broken = new FlowControlFilterRule(false, "not-an-ip");
        assertFalse(broken.createRule());
        assertFalse(broken.matches(address("127.0.0.3")));
    }

    @Test
    public void testFullLengthPrefixesAreAccepted() {
        assertEquals("127.0.0.2/32", FlowControlFilterRule.checkRule("127.0.0.2/32"));
        assertEquals("fd00::/64", FlowControlFilterRule.checkRule("fd00::/64"));
        FlowControlFilterRule host = FlowControlFilterRule.createDenyRule("127.0.0.2/32");
        assertTrue(host.matches(address("127.0.0.2")));
        assertFalse(host.matches(address("127.0.0.3")));
        assertTrue(FlowControlFilterRule.createDenyRule("fd00::/64").matches(address("fd00::1")));
    }
}
