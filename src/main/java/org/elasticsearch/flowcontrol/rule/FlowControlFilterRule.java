/*
 * Turns a textual IP rule into a Netty subnet filter rule that accepts or rejects matching remote
 * addresses. The rule is either a single address or an address/prefix, with the prefix given as a
 * number or a dotted netmask. The static check methods validate rule strings by throwing
 * IllegalArgumentException, while createRule reports failure by logging and returning false. The
 * constructor only stores the spec, so until createRule succeeds the wrapped Netty rule is null
 * and matches answers false.
 */
package org.elasticsearch.flowcontrol.rule;

import io.netty.handler.ipfilter.IpFilterRule;
import io.netty.handler.ipfilter.IpFilterRuleType;
import io.netty.handler.ipfilter.IpSubnetFilterRule;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.network.InetAddresses;

public class FlowControlFilterRule implements IpFilterRule {


    private static final Logger logger = Loggers.getLogger(FlowControlFilterRule.class, "flow control");

    /**
     * True builds an ACCEPT rule, false a REJECT rule.
     */
    private final boolean isAllowRule;
    private final String ruleSpec;
    private IpFilterRule ipFilterRule;

    public FlowControlFilterRule(boolean isAllowRule, String ruleSpec) {
        this.isAllowRule = isAllowRule;
        this.ruleSpec = ruleSpec;
    }

    /**
     * The boolean from createRule is ignored, so a bad spec still yields an object, one whose
     * matches always returns false.
     */
    public static FlowControlFilterRule createAllowRule(String ruleSpec) {
        FlowControlFilterRule flowControlFilterRule = new FlowControlFilterRule(true, ruleSpec);
        flowControlFilterRule.createRule();
        return flowControlFilterRule;
    }

    public static FlowControlFilterRule createDenyRule(String ruleSpec) {
        FlowControlFilterRule flowControlFilterRule = new FlowControlFilterRule(false, ruleSpec);
        flowControlFilterRule.createRule();
        return flowControlFilterRule;
    }

    /**
     * Validates without building a rule. A spec containing '/' goes through parseSubnetMask, and
     * any failure there is rethrown as IllegalArgumentException. A bare address must pass checkIp.
     * The input is returned unchanged.
     */
    public static String checkRule(String rule) {
        if (rule.contains("/")) {
            try {
                FlowControlFilterRule.parseSubnetMask(rule);
            } catch (Exception e) {
                throw new IllegalArgumentException("unable to create ip filter for rule ", e);
            }
        } else {
            checkIp(rule);
        }
        return rule;
    }

    /**
     * The first bad rule ends the loop with checkRule's exception; an empty list passes.
     */
    public static List<String> checkRules(List<String> rules) {
        for (String rule : rules) {
            checkRule(rule);
        }
        return rules;
    }

    /**
     * Logs and returns false instead of throwing, leaving ipFilterRule unchanged, which is null on
     * a first call.
     */
    public boolean createRule() {
        IpFilterRuleType filterRuleType = isAllowRule ? IpFilterRuleType.ACCEPT : IpFilterRuleType.REJECT;
        if (ruleSpec.contains("/")) {
            try {
                Tuple<InetAddress, Integer> ipAddressTuple = parseSubnetMask(ruleSpec);
                ipFilterRule = new IpSubnetFilterRule(ipAddressTuple.v1(), ipAddressTuple.v2(), filterRuleType);
            } catch (Exception e) {
                String ruleType = isAllowRule ? "allow " : "deny ";
                logger.error("unable to create ip filter for rule [" + ruleType + " " + ruleSpec + "]", e);
                return false;
            }
        } else {
            if (!InetAddresses.isInetAddress(ruleSpec)) {
                logger.error("create rule invalid ip address " + ruleSpec);
                return false;
            }
            // special IPv4 address, no mask information
            int mask = 32;
            InetAddress inetAddress = InetAddresses.forString(ruleSpec);
            // A bare address matches exactly one host: the prefix is the full address length, 32
            // for IPv4 and 32 + 96 = 128 for IPv6.
            if (inetAddress instanceof Inet6Address) {
                mask += 96;
            }
            ipFilterRule = new IpSubnetFilterRule(inetAddress, mask, filterRuleType);
        }
        return true;
    }

    /**
     * Parse CIDR mask notation address
     *
     * @param address Address to be parsed
     * @return Tuple containing the address and prefix length
     * @throws UnknownHostException
     */
    public static Tuple<InetAddress, Integer> parseSubnetMask(final String address) throws UnknownHostException {
        final int p = address.indexOf('/');
        if (p < 0) {
            throw new IllegalArgumentException("Invalid CIDR notation used: " + address);
        }
        // no end with `/`
        if (p == address.length() - 1) {
            throw new IllegalArgumentException("address must not end with a '/");
        }
        String addrString = address.substring(0, p);
        checkIp(addrString);
        String maskString = address.substring(p + 1);
        InetAddress addr = InetAddress.getByName(addrString);
        int mask;
        if (maskString.indexOf('.') < 0) {
            try {
                // Integer.decode accepts a sign and hex or octal forms, so "0x18" gives 24 and
                // "010" gives 8; a negative value such as "-1" passes the range check and is
                // rejected by the mask < 0 test below.
                mask = Integer.decode(maskString);
                // A prefix longer than the address (32 bits for IPv4, 128 for IPv6) is rejected;
                // the catch below turns this into mask -1 and the generic error.
                if (mask > (addr instanceof Inet6Address ? 128 : 32)) {
                    throw new IllegalArgumentException("address mask is invalid, mask is " + mask);
                }
            } catch (Exception e) {
                mask = -1;
            }
        } else {
            mask = getNetMask(maskString);
            if (addr instanceof Inet6Address) {
                // netMask is for IPv4, add an offset if network address is IPv6
                mask += 96;
            }
        }
        // Covers both an undecodable prefix and one longer than the address.
        if (mask < 0) {
            throw new IllegalArgumentException("Invalid mask length used: " + maskString);
        }
        return new Tuple<>(addr, mask);
    }

    /**
     * check ip valid；
     * <p>
     * rejects invalid addresses and 0.0.0.0, does not check whether the ip is a public address.
     */
    private static void checkIp(String ipString) {
        if (!InetAddresses.isInetAddress(ipString)) {
            throw new IllegalArgumentException("invalid ip address " + ipString);
        }
        // The comparison is on the text, so only this exact spelling is refused.
        if (ipString.equals("0.0.0.0")) {
            throw new IllegalArgumentException("invalid ip address, not allow config  " + ipString);
        }
    }

    /**
     * convert netMask(e.g. 255.255.255.0) to prefix length
     */
    private static int getNetMask(final String netMask) {
        // Missing octets stay 0, so "255.255" gives 16. More than four parts throw
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException; both
        // reach parseSubnetMask's callers.
        StringTokenizer tokens = new StringTokenizer(netMask, ".");
        int i = 0;

        int[] octets = new int[4];
        while (tokens.hasMoreTokens()) {
            octets[i] = Integer.parseInt(tokens.nextToken());
            i++;
        }

        int mask = 0;
        for (i = 0; i < 4; i++) {
            mask += Integer.bitCount(octets[i]);
        }

        return mask;
    }

    @Override
    public boolean matches(InetSocketAddress inetSocketAddress) {
        // A rule whose createRule failed or was never called matches no address.
        if (ipFilterRule == null) {
            return false;
        }
        return ipFilterRule.matches(inetSocketAddress);
    }

    @Override
    public IpFilterRuleType ruleType() {
        // Needs a built rule, so call it only after createRule has returned true.
        return ipFilterRule.ruleType();
    }
}
