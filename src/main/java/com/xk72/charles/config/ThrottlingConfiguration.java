/*
 * Keeps the throttle configuration: one global ThrottleSetting, a flag and a HostList for limiting
 * it to chosen hosts, and a list of user presets kept apart from the fixed PRESETS list.
 * ThrottleSetting holds ten numbers, ThrottlePreset adds a name, and PermanentThrottlePreset fills
 * all ten through its constructor. The global setting starts as a copy of the first preset, and
 * configure also stores a copy, so editing the stored setting never alters a preset or the
 * caller's object. The setters for hosts and presets store the given objects themselves, so later
 * changes through those references show up here.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;
import com.xk72.net.LocationRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Throttling: the global setting, the hosts it applies to when limited to selected hosts, and the
 * user's presets beside the built-in PRESETS. Bandwidth is in kbps, latency in ms, the rest in
 * percent except the MTU in bytes.
 */
public class ThrottlingConfiguration {
    /**
     * Each row gives, in constructor order, the name, down and up bandwidth, down and up
     * utilisation, latency, reliability, MTU, stability, low quality and high quality. For
     * example, the 2 Mbps ADSL row is 2048 kbps down and 256 up, 95% utilisation each way, 20 ms
     * latency, 100% reliability and a 1500-byte MTU. The list is unmodifiable, so built-ins can
     * only be added or removed here.
     */
    public static final List<PermanentThrottlePreset> PRESETS = Collections.unmodifiableList(Arrays.asList(
            new PermanentThrottlePreset("56 kbps 调制解调器", 55, 33, 100, 100, 200, 100, 576, 100, 0, 100),
            new PermanentThrottlePreset("256 kbps ISDN/DSL", 256, 256, 95, 95, 40, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("512 kbps ISDN/DSL", 512, 256, 95, 95, 30, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("2 Mbps ADSL", 2048, 256, 95, 95, 20, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("8 Mbps ADSL2", 8192, 1024, 95, 95, 10, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("16 Mbps ADSL2+", 16384, 1024, 95, 95, 5, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("32 Mbps 光纤", 32000, 5000, 90, 90, 5, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("100 Mbps", 100000, 100000, 90, 90, 1, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("3G", 1024, 128, 90, 90, 100, 100, 1500, 100, 0, 100),
            new PermanentThrottlePreset("4G", 16384, 4096, 90, 90, 30, 100, 1500, 100, 0, 100)));

    /**
     * Copied through the copy constructor, so the shared first preset is never the object edited.
     * The copy is a plain ThrottleSetting and carries no name.
     */
    private ThrottleSetting globalThrottleSetting = new ThrottleSetting(PRESETS.get(0));
    private boolean selectedHosts;
    private HostList hosts = new HostList();
    /**
     * Starts empty and mutable; getCustomPresets hands out this same list, so callers edit it in
     * place.
     */
    private List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();

    public ThrottleSetting getGlobalThrottleSetting() {
        return globalThrottleSetting;
    }

    public void setGlobalThrottleSetting(ThrottleSetting globalThrottleSetting) {
        this.globalThrottleSetting = globalThrottleSetting;
    }

    /** Makes a copy of setting the global setting. */
    public void configure(ThrottleSetting setting) {
        // The copy takes all ten values, so later changes to setting do not reach the stored one.
        setGlobalThrottleSetting(new ThrottleSetting(setting));
    }

    public boolean isSelectedHosts() {
        return selectedHosts;
    }

    public void setSelectedHosts(boolean selectedHosts) {
        this.selectedHosts = selectedHosts;
    }

    public HostList getHosts() {
        return hosts;
    }

    public void setHosts(HostList hosts) {
        this.hosts = hosts;
    }

    public List<ThrottlePreset> getCustomPresets() {
        return customPresets;
    }

    public void setCustomPresets(List<ThrottlePreset> customPresets) {
        this.customPresets = customPresets;
    }

    /**
     * Holds ten throttle values with no validation: setters accept any number, and the no-argument
     * constructor leaves every value at zero.
     */
    public static class ThrottleSetting implements Serializable {
        private double bandwidthDown;
        private double bandwidthUp;
        private int utilisationDown;
        private int utilisationUp;
        private int latency;
        private int reliability;
        private int mtu;
        private int stability;
        private int lowQuality;
        private int highQuality;

        public ThrottleSetting() {
        }

        /**
         * Copies the ten values field by field. A field added to this class must also be added
         * here and in contentEquals, or copies and comparisons will leave it out.
         */
        public ThrottleSetting(ThrottleSetting o) {
            bandwidthDown = o.bandwidthDown;
            bandwidthUp = o.bandwidthUp;
            utilisationDown = o.utilisationDown;
            utilisationUp = o.utilisationUp;
            latency = o.latency;
            reliability = o.reliability;
            mtu = o.mtu;
            stability = o.stability;
            lowQuality = o.lowQuality;
            highQuality = o.highQuality;
        }

        /** Same values, names aside. */
        public boolean contentEquals(ThrottleSetting o) {
            // Doubles are compared with ==, so bandwidths must match exactly. A null argument
            // gives false rather than an exception.
            return o != null && bandwidthDown == o.bandwidthDown && bandwidthUp == o.bandwidthUp && utilisationDown == o.utilisationDown && utilisationUp == o.utilisationUp && latency == o.latency && reliability == o.reliability && mtu == o.mtu && stability == o.stability && lowQuality == o.lowQuality && highQuality == o.highQuality;
        }

        public double getBandwidthDown() {
            return bandwidthDown;
        }

        public void setBandwidthDown(double bandwidthDown) {
            this.bandwidthDown = bandwidthDown;
        }

        public double getBandwidthUp() {
            return bandwidthUp;
        }

        public void setBandwidthUp(double bandwidthUp) {
            this.bandwidthUp = bandwidthUp;
        }

        public int getUtilisationDown() {
            return utilisationDown;
        }

        public void setUtilisationDown(int utilisationDown) {
            this.utilisationDown = utilisationDown;
        }

        public int getUtilisationUp() {
            return utilisationUp;
        }

        public void setUtilisationUp(int utilisationUp) {
            this.utilisationUp = utilisationUp;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }

        public int getReliability() {
            return reliability;
        }

        public void setReliability(int reliability) {
            this.reliability = reliability;
        }

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public int getStability() {
            return stability;
        }

        public void setStability(int stability) {
            this.stability = stability;
        }

        public int getLowQuality() {
            return lowQuality;
        }

        public void setLowQuality(int lowQuality) {
            this.lowQuality = lowQuality;
        }

        public int getHighQuality() {
            return highQuality;
        }

        public void setHighQuality(int highQuality) {
            this.highQuality = highQuality;
        }
    }

    /**
     * Adds only a name; toString returns that name, or null when none is set.
     */
    public static class ThrottlePreset extends ThrottleSetting {
        private String name;

        public ThrottlePreset() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A built-in preset; never saved and never removed. */
    public static class PermanentThrottlePreset extends ThrottlePreset {
        /**
         * Package-private, so only code in this package can create built-ins. Every value goes
         * through the inherited setters.
         */
        PermanentThrottlePreset(String name, double down, double up, int utilDown, int utilUp, int latency, int reliability, int mtu,
                                int stability, int lowQuality, int highQuality) {
            setName(name);
            setBandwidthDown(down);
            setBandwidthUp(up);
            setUtilisationDown(utilDown);
            setUtilisationUp(utilUp);
            setLatency(latency);
            setReliability(reliability);
            setMtu(mtu);
            setStability(stability);
            setLowQuality(lowQuality);
            setHighQuality(highQuality);
        }
    }

    /** A host location throttled when throttling is limited to selected hosts. */
    public static class ThrottleHost extends LocationRow {

        public ThrottleHost() {
        }

        public ThrottleHost(Location location, boolean enabled) {
            super(location, enabled);
        }
    }

    /**
     * Wraps the host list in its own object, so setList can swap the whole list while the
     * configuration keeps the same HostList.
     */
    public static class HostList {
        private List<ThrottleHost> list = new ArrayList<ThrottleHost>();

        public List<ThrottleHost> getList() {
            return list;
        }

        public void setList(List<ThrottleHost> list) {
            this.list = list;
        }
    }
}
