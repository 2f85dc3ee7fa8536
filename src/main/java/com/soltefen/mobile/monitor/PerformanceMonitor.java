/*
 * Judges whether the device is in good enough shape from battery level, average screenshot
 * duration and average network throughput, set against thresholds read from configuration. Samples
 * arrive through accumulateNetworkPerMs and onSnapshot, which feed the PerformanceAggregator and
 * copy the new averages to the SessionInfo. checkDeviceState then stores a combined score scaled
 * by 100 in the same SessionInfo and applies the threshold and device-filter checks in turn.
 */
package com.soltefen.mobile.monitor;

import com.soltefen.mobile.core.Feature;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.SessionInfo;
import com.soltefen.mobile.utils.DeviceStateProvider;
import com.soltefen.mobile.work.config.ConfigListener;
import com.soltefen.mobile.work.config.Configuration;
import com.soltefen.mobile.work.config.DeviceFilter;
import com.soltefen.mobile.work.config.DeviceFilterParser;
import com.soltefen.mobile.work.config.FeatureToggles;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PerformanceMonitor implements ConfigListener {

    public static final String PERFORMANCE_THRESHOLDS_KEY = "performanceThresholds";
    public static final String CPU_THRESHOLD_KEY = "cpuThreshold";
    public static final String NETWORK_LEVEL_KEY = "networkLevel";
    public static final String BATTERY_LEVEL_KEY = "batteryLevel";
    public static final String BEST_NETWORK_LEVEL_KEY = "bestNetworkLevelThreshold";
    public static final boolean DEFAULT_FLAG = false;

    public static final int DEFAULT_CPU_THRESHOLD = 200;
    public static final int DEFAULT_NETWORK_LEVEL = 5;
    public static final int DEFAULT_BEST_NETWORK_LEVEL = 400;
    public static final int DEFAULT_BATTERY_LEVEL = 15;

    public static final Logger LOG = LogFactory.getLogger(PerformanceMonitor.class);

    /**
     * Keys handed to the device filter when it is matched against the session.
     */
    public static final Set<String> FILTERED_DEVICE_KEYS = new HashSet<>(Arrays.asList("manufacturer", "osName", "model", "connection", "core", "ram"));

    public final DeviceStateProvider batteryProvider;
    public final SessionInfo sink;
    /**
     * Null until a configuration with a device section arrives; while it is null, no device is
     * filtered out.
     */
    public DeviceFilter deviceFilter;
    public int cpuThreshold = DEFAULT_CPU_THRESHOLD;
    public int networkLevelThreshold = DEFAULT_NETWORK_LEVEL;
    public int batteryLevelThreshold = DEFAULT_BATTERY_LEVEL;
    public int bestNetworkLevelThreshold = DEFAULT_BEST_NETWORK_LEVEL;
    public final PerformanceAggregator aggregator;
    public FeatureToggles featureFlags;

    public PerformanceMonitor(DeviceStateProvider batteryProvider, SessionInfo sink, FeatureToggles featureFlags) {
        this.batteryProvider = batteryProvider;
        this.sink = sink;
        this.featureFlags = featureFlags;
        aggregator = new PerformanceAggregator();
    }

    /**
     * (divide(sub(value, threshold), value))
     */
    private double computeRatio(int value, int threshold) {
        // Returns (value - threshold) / value, floored at 0: computeRatio(200, 50) gives 0.75, and
        // computeRatio(200, 250) gives 0.
        double result = value - threshold;
        result /= value;
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Averages three terms: the battery ratio (1 minus (100 - battery)/100), cpuScore and 1 -
     * netScore. Example: battery 15, cpu 50, net 100, defaults 200/400 give (0.15+0.75+0.25)/3 =
     * 0.38. When cpu or net exceeds its threshold, that ratio drops to 0.
     */
    public double computeScore(int cpu, int net, int battery) {
        double batteryScore = computeRatio(100, battery);
        double cpuScore = computeRatio(cpuThreshold, cpu);
        double netScore = computeRatio(bestNetworkLevelThreshold, net);
        // computeRatio(100, battery) is (100 - battery) / 100, so for levels from 0 to 100 this
        // term equals battery / 100.
        double score = 1 - batteryScore;
        score += cpuScore;
        // Higher throughput lowers netScore and so raises this term; at or above
        // bestNetworkLevelThreshold it adds a full 1.
        score += 1 - netScore;
        score = score / 3;
        return score;
    }

    public int getCpuThreshold() {
        return cpuThreshold;
    }

    @Override
    public void onConfig(Configuration config) {
        Configuration performanceThresholds = config.getSection(PERFORMANCE_THRESHOLDS_KEY);
        // Each threshold is read again on every configuration, with its constant as the fallback
        // passed to getValue.
        cpuThreshold = performanceThresholds.getValue(CPU_THRESHOLD_KEY, DEFAULT_CPU_THRESHOLD);
        networkLevelThreshold = performanceThresholds.getValue(NETWORK_LEVEL_KEY, DEFAULT_NETWORK_LEVEL);
        batteryLevelThreshold = performanceThresholds.getValue(BATTERY_LEVEL_KEY, DEFAULT_BATTERY_LEVEL);
        bestNetworkLevelThreshold = performanceThresholds.getValue(BEST_NETWORK_LEVEL_KEY, DEFAULT_BEST_NETWORK_LEVEL);
        Map<String, Object> deviceProps = config.getObject("device");
        // Without a device section, any filter from an earlier configuration stays in place.
        if (deviceProps != null) {
            deviceFilter = new DeviceFilterParser().parse(deviceProps);
        }
        LOG.log('d', "on config: snapshotDurationThreshold=%d, networkLevelThreshold=%d, batteryLevelThreshold=%d",
                cpuThreshold, networkLevelThreshold, batteryLevelThreshold);
    }


    public void accumulateNetworkPerMs(int bitsPerMs) {
        LOG.log('d', "accumulateNetworkPerMsSum, bitsPerMs=%d", bitsPerMs);
        aggregator.addBitsPerMs(bitsPerMs);
        // The running average is pushed to the session after every sample, not only when
        // flushMetrics runs.
        sink.setAvgBitsPerMs(aggregator.getAvgBitsPerMs());
    }

    public void onSnapshot(long screenshotDuration) {
        LOG.log('d', "onSnapshot, duration=%d", screenshotDuration);
        aggregator.addScreenshotDuration(screenshotDuration);
        sink.setAvgScreenshotDuration(aggregator.getAvgScreenshotDuration());
    }

    public boolean checkDeviceState() {
        // The provider value is scaled by 100 and truncated, so 0.157 becomes 15.
        int batteryLevel = (int) (batteryProvider.getBatteryLevel() * 100);
        // The average screenshot duration goes in as the cpu argument and the average bits per ms
        // as the net argument. The cast truncates, so a score of 0.383 is stored as 38.
        int score = (int) (100 * computeScore(aggregator.getAvgScreenshotDuration(), aggregator.getAvgBitsPerMs(), batteryLevel));
        sink.setPerformanceScore(score);
        // The score is stored before this check, so it is recorded even when thresholds are
        // switched off and the method returns true.
        if (!featureFlags.isEnabled(Feature.performanceThresholds)) {
            LOG.log('w', "performanceThresholds feature close - aggregator=%s", aggregator);
            return true;
        }
        if (batteryLevel < batteryLevelThreshold) {
            LOG.log('w', "low batteryLevel- aggregator=%s", aggregator);
            return false;
        }
        // Throughput is checked only after at least one sample; otherwise an empty average of 0
        // would always fail.
        if (aggregator.getNetCount() > 0 && aggregator.getAvgBitsPerMs() < networkLevelThreshold) {
            LOG.log('w', "low getAvgBitsPerMs - aggregator=%s", aggregator);
            return false;
        }
        // With no screenshots the average is 0, so this check passes.
        if (aggregator.getAvgScreenshotDuration() > cpuThreshold) {
            LOG.log('w', "high AvgScreenshotDuration - aggregator=%s", aggregator);
            return false;
        }

        // A matching filter excludes the device, so a match returns false.
        if (deviceFilter != null && deviceFilter.matches(sink, FILTERED_DEVICE_KEYS)) {
            LOG.log('w', "filter aggregator=%s", aggregator);
            return false;
        }
        LOG.log('d', "Device state look just fine aggregator=%s", aggregator);
        return true;
    }


    /**
     * Copies the current averages to the session without adding any sample.
     */
    public void flushMetrics() {
        sink.setAvgBitsPerMs(aggregator.getAvgBitsPerMs());
        sink.setAvgScreenshotDuration(aggregator.getAvgScreenshotDuration());
    }

    @Override
    public Collection<Integer> getFeatureIds() {
        return Configuration.PERFORMANCE_CONFIG_IDS;
    }

}
