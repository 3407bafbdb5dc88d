/*
 * Holds the node's flow-control configuration: declares the flowcontrol.* settings with their
 * defaults, bounds and validators, and keeps their current values in instance fields. The
 * constructor reads each setting once from the node settings, then registers a cluster-settings
 * consumer for each dynamic one so later updates overwrite the matching field. Values that depend
 * on more than one setting, such as the new-request rate limiter (rate plus warmup) and the access
 * counter (enabled flag plus size), are rebuilt from the other field's current value whenever
 * either input changes. Heap shares are turned into byte counts against the JVM's max heap, and
 * times into milliseconds, before they are stored.
 */
package org.elasticsearch.flowcontrol;

import com.google.common.util.concurrent.RateLimiter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.flowcontrol.rule.FlowControlFilterRule;
import org.elasticsearch.monitor.jvm.JvmInfo;

public class FlowControlSettings {
    /**
     * Read once when the class loads, and used to scale the HTTP defaults: on 8 processors the
     * concurrent default is 4800 and the new-connection default is 1600.
     */
    private static final int AVAIL_PROCESSORS = Runtime.getRuntime().availableProcessors();

    // for requests in memory
    public static final Setting<Boolean> FLOWCONTROL_MEMORY_ENABLE_SETTING = Setting.boolSetting("flowcontrol.memory.enabled", true, Setting.Property.Dynamic, Setting.Property.NodeScope);
    /**
     * The default "90%" and the bounds 10.0 and 100.0 are passed to
     * parseHeapRatio. The resulting bytes are stored, for example 90% of a 4 GB
     * heap is about 3.6 GB.
     */
    public static final Setting<ByteSizeValue> FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING = new Setting<ByteSizeValue>("flowcontrol.memory.heap_limit",
            s -> "90%", s -> parseHeapRatio(s, 10.0F, 100.0F), Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Not marked Dynamic and has no update consumer, so the interval is fixed at the value read in
     * the constructor.
     */
    public static final Setting<TimeValue> FLOWCONTROL_CHECK_TIME = Setting.positiveTimeSetting("flowcontrol.memory.check_time",
            TimeValue.timeValueSeconds(1), Setting.Property.NodeScope);


    /**
     * Defaults to 1.0, and values below 0.5 are rejected.
     */
    public static final Setting<Float> HOLDING_FREE_FACTOR = Setting.floatSetting("flowcontrol.holding.in_flight_factor", 1f, 0.5f,
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Defaults to 60 seconds with a 15 second minimum; the stored value is in milliseconds.
     */
    public static final Setting<TimeValue> FLOWCONTROL_MAX_HOLDING_TIME = Setting.timeSetting("flowcontrol.holding.max",
            TimeValue.timeValueSeconds(60), TimeValue.timeValueSeconds(15), Setting.Property.Dynamic,  Setting.Property.NodeScope);

    /**
     * Validated by checkStrategy, which compares case-insensitively, so "Hard" is accepted and
     * later mapped to HARD.
     */
    public static final Setting<String> FLOWCONTROL_HOLDING_MAX_STRATEGY = Setting.simpleString("flowcontrol.holding.max_strategy", MaxHoldingStrategy.KEEP.getStrategy(),
            strategy -> checkStrategy(strategy), Setting.Property.Dynamic,  Setting.Property.NodeScope);

    public static final Setting<Boolean> FLOWCONTROL_MEMORY_GC_ENABLE = Setting.boolSetting("flowcontrol.memory.nudges_gc", true,
            Setting.Property.Dynamic,  Setting.Property.NodeScope);

    /**
     * Accepts 1% to 50% of the max heap: "5%" of a 4 GB heap is about 205 MB, while "0.5%" or
     * "60%" is rejected.
     */
    public static final Setting<ByteSizeValue> FLOWCONTROL_MEMORY_MAX_FREE = new Setting<ByteSizeValue>("flowcontrol.memory.once_free_max",
            s -> "5%", s -> parseHeapRatio(s, 1.0F, 50.0F), Setting.Property.Dynamic, Setting.Property.NodeScope);

    // for http
    public static final Setting<Boolean> FLOWCONTROL_HTTP_ENABLE_SETTING = Setting.boolSetting("flowcontrol.http.enabled", false, Setting.Property.Dynamic, Setting.Property.NodeScope);
    /**
     * Each list is passed to FlowControlFilterRule.checkRules as its validator, and the accepted
     * strings are turned into allow rules by createRules.
     */
    public static final Setting<List<String>> FLOWCONTROL_HTTP_ALLOW_SETTING = Setting.listSetting("flowcontrol.http.allow",
            new ArrayList<>(), Function.identity(), rules -> FlowControlFilterRule.checkRules(rules), Setting.Property.Dynamic, Setting.Property.NodeScope);
    public static final Setting<List<String>> FLOWCONTROL_HTTP_DENY_SETTING = Setting.listSetting("flowcontrol.http.deny", Collections.emptyList(),
            Function.identity(), rules -> FlowControlFilterRule.checkRules(rules), Setting.Property.Dynamic, Setting.Property.NodeScope);
    /**
     * The minimum accepted value is 10.
     */
    public static final Setting<Integer> FLOWCONTROL_HTTP_CONCURRENT_SETTING = Setting.intSetting("flowcontrol.http.concurrent", AVAIL_PROCESSORS * 600, 10,
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    public static final Setting<Integer> FLOWCONTROL_HTTP_NEWCONNECT_SETTING = Setting.intSetting("flowcontrol.http.newconnect", AVAIL_PROCESSORS * 200, 10,
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Warmup in milliseconds, from 0 to 10000; 0 makes createRateLimiter build a limiter with no
     * warmup.
     */
    public static final Setting<Integer> FLOWCONTROL_HTTP_WARMUP_PERIOD_SETTING = Setting.intSetting("flowcontrol.http.warmup_period", 0, 0, 10000,
            Setting.Property.Dynamic,Setting.Property.NodeScope);

    public static final Setting<Boolean> FLOWCONTROL_BREAK_ENABLED_SETTING = Setting.boolSetting("flowcontrol.break.enabled", false, Setting.Property.Dynamic, Setting.Property.NodeScope);

    public static final Setting<Boolean> FLOWCONTROL_ACCESS_ENABLE = Setting.boolSetting("flowcontrol.log.access.enabled", false, Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Accepted range is 0 to 100, and the value sizes the AccessCounter.
     */
    public static final Setting<Integer> FLOWCONTROL_ACCESS_COUNT = Setting.intSetting("flowcontrol.log.access.count", 10,  0, 100,
            Setting.Property.Dynamic,Setting.Property.NodeScope);

    // enables the CPU usage filter
    public static final Setting<Boolean> FLOWCONTROL_CPU_ENABLE_SETTING = Setting.boolSetting("flowcontrol.cpu.enabled", false, Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * A percentage, limited to 0 to 100.
     */
    public static final Setting<Integer> FLOWCONTROL_CPU_PERCENT_LIMIT_SETTING = Setting.intSetting("flowcontrol.cpu.percent_limit", 90,  0, 100,
            Setting.Property.Dynamic,Setting.Property.NodeScope);

    public static final Setting<Boolean> FLOWCONTROL_ACCESSLOG_FILE_ENABLE = Setting.boolSetting("flowcontrol.log.file.enabled", false, Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * Throws unless the lowercased value matches one of the three MaxHoldingStrategy names; a null
     * value becomes "" and is therefore rejected.
     */
    private static void checkStrategy(String settingValue) {
        String strategy = settingValue == null ? "" : settingValue.toLowerCase(Locale.ROOT);
        if (MaxHoldingStrategy.HARD.getStrategy().equals(strategy) || MaxHoldingStrategy.SOFT.getStrategy().equals(strategy)
                || MaxHoldingStrategy.KEEP.getStrategy().equals(strategy)) {
            return;
        }
        throw new IllegalArgumentException("illegal value can not update to [flowcontrol.holding.max_strategy], valid strategy are: [keep, soft, hard]");
    }


    /**
     * Parses a share of the heap such as "90%", which must lie within [min, max], into that many
     * bytes of the JVM's max heap.
     */
    private static ByteSizeValue parseHeapRatio(String settingValue, float min, float max) {
        // A null value, or one without a trailing "%" such as "90", skips parsing and falls to the
        // exception.
        if (settingValue != null && settingValue.endsWith("%")) {
            try {
                // Only the text before the "%" is parsed, so "90%" yields 90.0.
                double percent = Double.parseDouble(settingValue.substring(0, settingValue.length() - 1));
                // Both bounds are inclusive; NaN fails both comparisons and so is rejected.
                if (percent >= min && percent <= max) {
                    // The max heap is looked up on each parse, so the byte count follows the
                    // running JVM's heap size.
                    long heapMax = JvmInfo.jvmInfo().getMem().getHeapMax().getBytes();
                    // The cast truncates, so fractional bytes are dropped.
                    return new ByteSizeValue((long) (heapMax * percent / 100.0), ByteSizeUnit.BYTES);
                }
            } catch (NumberFormatException e) {
                // falls through to the rejection below
            }
        }
        throw new IllegalArgumentException("failed to parse [" + settingValue + "] as a share of the heap, must be a percentage within ["
                + min + "%, " + max + "%]");
    }


    private boolean memoryEnabled;

    private boolean nudgesGcEnabled;

    /**
     * In bytes, converted from the heap-share setting.
     */
    private long heapMemoryLimit;


    /**
     * In milliseconds.
     */
    private long holdingCheckInterval;

    private Float holdingFreeFactor;

    /**
     * In milliseconds.
     */
    private long maxHoldingTime;

    private MaxHoldingStrategy holdingMaxStrategy;

    /**
     * In bytes, converted from the once_free_max heap share.
     */
    private long onceFreeMax;

    private boolean httpEnabled;

    private List<FlowControlFilterRule> httpAllowRules;

    private List<FlowControlFilterRule> httpDenyRules;

    private int httpConcurrentLimit;

    private int httpWarmupPeriod;

    private int httpNewConnect;

    /**
     * Built from httpNewConnect (permits per second) and httpWarmupPeriod, and replaced whenever
     * either changes.
     */
    private RateLimiter newReqRateLimiter;

    private boolean breakEnabled;

    private boolean cpuFilterEnabled;


    private int cpuPercentLimit;

    private boolean accessCounterEnabled;

    private Integer accessCounterSize;

    /**
     * Rebuilt from accessCounterEnabled and accessCounterSize whenever either changes.
     */
    private AccessCounter accessCounter;

    private boolean accessLogFileEnabled;

    public FlowControlSettings(Settings settings, ClusterSettings clusterSettings) {
        breakEnabled = FLOWCONTROL_BREAK_ENABLED_SETTING.get(settings);
        httpEnabled = FLOWCONTROL_HTTP_ENABLE_SETTING.get(settings);
        httpAllowRules = createRules(FLOWCONTROL_HTTP_ALLOW_SETTING.get(settings), true);
        httpDenyRules = createRules(FLOWCONTROL_HTTP_DENY_SETTING.get(settings), false);
        httpConcurrentLimit = FLOWCONTROL_HTTP_CONCURRENT_SETTING.get(settings);
        httpWarmupPeriod = FLOWCONTROL_HTTP_WARMUP_PERIOD_SETTING.get(settings);
        httpNewConnect = FLOWCONTROL_HTTP_NEWCONNECT_SETTING.get(settings);
        // Must run after the warmup and new-connection fields are read, because the limiter is
        // built from both.
        newReqRateLimiter = createRateLimiter(httpNewConnect, httpWarmupPeriod);
        memoryEnabled = FLOWCONTROL_MEMORY_ENABLE_SETTING.get(settings);
        nudgesGcEnabled = FLOWCONTROL_MEMORY_GC_ENABLE.get(settings);
        heapMemoryLimit = FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING.get(settings).getBytes();
        holdingCheckInterval = FLOWCONTROL_CHECK_TIME.get(settings).getMillis();
        holdingFreeFactor = HOLDING_FREE_FACTOR.get(settings);
        maxHoldingTime = FLOWCONTROL_MAX_HOLDING_TIME.get(settings).getMillis();
        // The validated lowercase strategy name is uppercased to match the enum constant, so
        // "keep" becomes KEEP.
        holdingMaxStrategy = MaxHoldingStrategy.valueOf(FLOWCONTROL_HOLDING_MAX_STRATEGY.get(settings).toUpperCase());
        onceFreeMax = FLOWCONTROL_MEMORY_MAX_FREE.get(settings).getBytes();
        cpuFilterEnabled = FLOWCONTROL_CPU_ENABLE_SETTING.get(settings);
        cpuPercentLimit = FLOWCONTROL_CPU_PERCENT_LIMIT_SETTING.get(settings);
        accessCounterEnabled = FLOWCONTROL_ACCESS_ENABLE.get(settings);
        accessCounterSize = FLOWCONTROL_ACCESS_COUNT.get(settings);
        // Must follow the enabled flag and size reads, since the counter is built from both.
        accessCounter = new AccessCounter(accessCounterEnabled, accessCounterSize);
        accessLogFileEnabled = FLOWCONTROL_ACCESSLOG_FILE_ENABLE.get(settings);

        // Every dynamic setting gets a consumer that updates its field on a cluster-settings
        // change; FLOWCONTROL_CHECK_TIME is the only declared setting without one.
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_BREAK_ENABLED_SETTING, enabled -> setBreakEnabled(enabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_ENABLE_SETTING, enabled -> setHttpEnabled(enabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_ALLOW_SETTING, allowList -> setHttpAllow(allowList));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_DENY_SETTING, denyList -> setHttpDeny(denyList));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_CONCURRENT_SETTING, httpConcurrentUpperLimit -> setHttpConcurrentLimit(httpConcurrentUpperLimit));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_WARMUP_PERIOD_SETTING, httpWarmupPeriod -> setHttpWarmupPeriod(httpWarmupPeriod));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HTTP_NEWCONNECT_SETTING, httpNewConnect -> setHttpNewUpperLimit(httpNewConnect));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_MEMORY_ENABLE_SETTING, memoryEnabled -> setMemoryEnabled(memoryEnabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_MEMORY_GC_ENABLE, enabled -> setNudgesGc(enabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING, memoryLimit -> setHeapMemoryLimit(memoryLimit));
        clusterSettings.addSettingsUpdateConsumer(HOLDING_FREE_FACTOR, freeFactor -> setFreeFactor(freeFactor));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_MAX_HOLDING_TIME, holdingTime -> setMaxHoldingTime(holdingTime));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_HOLDING_MAX_STRATEGY, maxStrategy -> setHoldingMaxStrategy(maxStrategy));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_MEMORY_MAX_FREE, memoryFree -> setOnceFreeMax(memoryFree));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_CPU_ENABLE_SETTING, cpuFilterEnabled -> setCpuFilterEnabled(cpuFilterEnabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_CPU_PERCENT_LIMIT_SETTING, cpuPercentLimit -> setCpuPercentLimit(cpuPercentLimit));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_ACCESS_ENABLE, accessEnabled -> setAccessEnabled(accessEnabled));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_ACCESS_COUNT, accessCounterSize -> setAccessCounterSize(accessCounterSize));
        clusterSettings.addSettingsUpdateConsumer(FLOWCONTROL_ACCESSLOG_FILE_ENABLE, accessLogEnabled -> setAccessLogFileEnabled(accessLogEnabled));

    }


    /**
     * A new AccessCounter replaces the old one using the current size, so a caller that fetched
     * the earlier instance through getAccessCounter keeps holding the old object.
     */
    private void setAccessEnabled(Boolean accessEnabled) {
        this.accessCounterEnabled = accessEnabled;
        this.accessCounter = new AccessCounter(accessEnabled, accessCounterSize);
    }

    public boolean isAccessCounterEnabled() {
        return accessCounterEnabled;
    }


    /**
     * Rebuilds the counter with the current enabled flag and the new size.
     */
    private void setAccessCounterSize(Integer accessCounterSize) {
        this.accessCounterSize = accessCounterSize;
        this.accessCounter =  new AccessCounter(this.accessCounterEnabled, accessCounterSize);
    }

    public AccessCounter getAccessCounter() {
        return accessCounter;
    }

    public void setAccessLogFileEnabled(boolean accessLogFileEnabled) {
        this.accessLogFileEnabled = accessLogFileEnabled;
    }

    public boolean isAccessLogFileEnabled() {
        return accessLogFileEnabled;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }


    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    public List<FlowControlFilterRule> getHttpAllowRules() {
        return httpAllowRules;
    }

    public List<FlowControlFilterRule> getHttpDenyRules() {
        return httpDenyRules;
    }

    public int getHttpConcurrentLimit() {
        return httpConcurrentLimit;
    }


    public RateLimiter getNewReqRateLimiter() {
        return newReqRateLimiter;
    }

    /**
     * Replaces the whole allow list with freshly built rules rather than merging with the old
     * ones.
     */
    public void setHttpAllow(List<String> allowStr) {
         this.httpAllowRules = createRules(allowStr, true);
    }


    /**
     * Replaces the whole deny list with freshly built rules.
     */
    public void setHttpDeny(List<String> deny) {
        this.httpDenyRules = createRules(deny, false);
    }

    public void setHttpConcurrentLimit(int httpConcurrentLimit) {
        this.httpConcurrentLimit = httpConcurrentLimit;
    }

    /**
     * Stores the new warmup and rebuilds the limiter with the current new-connection rate.
     */
    public void setHttpWarmupPeriod(int httpWarmupPeriod) {
        this.httpWarmupPeriod = httpWarmupPeriod;
        this.newReqRateLimiter = createRateLimiter(this.httpNewConnect, httpWarmupPeriod);
    }

    /**
     * Stores the new rate and rebuilds the limiter with the current warmup, so the two setters
     * together keep the limiter matched to both fields.
     */
    public void setHttpNewUpperLimit(int httpNewUpperLimit) {
        this.httpNewConnect = httpNewUpperLimit;
        this.newReqRateLimiter = createRateLimiter(httpNewUpperLimit, this.httpWarmupPeriod);
    }


    /**
     * A warmup of 0 gives a plain Guava limiter at the given permits per second; otherwise Guava's
     * warmup variant ramps the rate up over that many milliseconds, for example 1600 permits per
     * second reached after 500 ms.
     */
    private RateLimiter createRateLimiter(double httpNewUpperLimit, long httpWarmupPeriod) {
        if (httpWarmupPeriod == 0) {
            return RateLimiter.create(httpNewUpperLimit);
        }
        return RateLimiter.create(httpNewUpperLimit, httpWarmupPeriod, TimeUnit.MILLISECONDS);
    }


    /**
     * Keeps the input order, and an empty input yields an empty list; the flag picks whether each
     * string becomes an allow rule or a deny rule.
     */
    public static List<FlowControlFilterRule> createRules(List<String> strings, boolean isAllowRule) {
        List<FlowControlFilterRule> rules = new ArrayList<>();
        for (String ruleSpec : strings) {
            if (isAllowRule) {
                rules.add(FlowControlFilterRule.createAllowRule(ruleSpec));
            } else {
                rules.add(FlowControlFilterRule.createDenyRule(ruleSpec));
            }
        }
        return rules;
    }

    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }


    public void setNudgesGc(boolean gc) {
        this.nudgesGcEnabled = gc;
    }


    public boolean isNudgesGcEnabled() {
        return nudgesGcEnabled;
    }


    /**
     * Stores the byte count that parseHeapRatio already computed from the heap share.
     */
    public void setHeapMemoryLimit(ByteSizeValue heapMemoryLimit) {
        this.heapMemoryLimit = heapMemoryLimit.getBytes();
    }

    /**
     * Stores the byte count from the once_free_max heap share.
     */
    public void setOnceFreeMax(ByteSizeValue onceFreeMax) {
        this.onceFreeMax = onceFreeMax.getBytes();
    }

    public void setCpuFilterEnabled(boolean cpuFilterEnabled) {
        this.cpuFilterEnabled = cpuFilterEnabled;
    }

    public void setCpuPercentLimit(int cpuPercentLimit) {
        this.cpuPercentLimit = cpuPercentLimit;
    }

    public long getHeapMemoryLimit() {
        return heapMemoryLimit;
    }

    public long getOnceFreeMax() {
        return onceFreeMax;
    }

    private void setFreeFactor(Float freeFactor) {
        this.holdingFreeFactor = freeFactor;
    }


    public Float getFreeFactor() {
        return holdingFreeFactor;
    }

    public long getHoldingCheckInterval() {
        return holdingCheckInterval;
    }

    private void setMaxHoldingTime(TimeValue maxHoldingTime) {
        // Kept in milliseconds, the same unit the constructor uses.
        this.maxHoldingTime = maxHoldingTime.getMillis();
    }

    /**
     * Returns the max holding time in milliseconds.
     */
    public long getMaxHolding() {
        return maxHoldingTime;
    }

    private void setHoldingMaxStrategy(String strategy) {
        // The value has already passed checkStrategy, so uppercasing it gives a valid enum
        // constant name.
        this.holdingMaxStrategy = MaxHoldingStrategy.valueOf(strategy.toUpperCase());
    }


    public MaxHoldingStrategy getHoldingMaxStrategy() {
        return holdingMaxStrategy;
    }

    public void setBreakEnabled(boolean breakEnabled) {
        this.breakEnabled = breakEnabled;
    }

    public boolean isBreakEnabled() {
        return breakEnabled;
    }

    /**
     * Returns every setting declared above, including the non-dynamic check interval, for
     * registration with the node's settings.
     */
    public static List<Setting<?>> getSettings() {
        return Arrays.asList(FLOWCONTROL_BREAK_ENABLED_SETTING, FLOWCONTROL_HTTP_ENABLE_SETTING, FLOWCONTROL_HTTP_ALLOW_SETTING,
                FLOWCONTROL_HTTP_DENY_SETTING, FLOWCONTROL_HTTP_CONCURRENT_SETTING, FLOWCONTROL_HTTP_NEWCONNECT_SETTING,
                FLOWCONTROL_HTTP_WARMUP_PERIOD_SETTING, FLOWCONTROL_MEMORY_ENABLE_SETTING, FLOWCONTROL_MEMORY_GC_ENABLE,
                FLOWCONTROL_MEMORY_HEAP_LIMIT_SETTING, FLOWCONTROL_CHECK_TIME, FLOWCONTROL_MAX_HOLDING_TIME,
                FLOWCONTROL_HOLDING_MAX_STRATEGY, HOLDING_FREE_FACTOR, FLOWCONTROL_MEMORY_MAX_FREE,FLOWCONTROL_CPU_ENABLE_SETTING,
                FLOWCONTROL_CPU_PERCENT_LIMIT_SETTING, FLOWCONTROL_ACCESS_ENABLE, FLOWCONTROL_ACCESS_COUNT, FLOWCONTROL_ACCESSLOG_FILE_ENABLE);
    }

}
