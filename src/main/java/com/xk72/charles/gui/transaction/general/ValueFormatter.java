package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;

import java.text.DecimalFormat;

/**
 * Formats sizes, durations and speeds for the detail views, in the units the viewer settings choose.
 */
public class ValueFormatter {
    private static final String[] SIZE_UNITS = {"字节", "KB", "MB", "GB"};

    private static UserInterfaceConfiguration ui() {
        CharlesContext ctx = CharlesContext.getInstance();
        return ctx != null && ctx.getConfiguration() != null ? ctx.getConfiguration().getUserInterfaceConfiguration() : null;
    }

    public String formatSize(long bytes) {
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < SIZE_UNITS.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? bytes + " 字节" : new DecimalFormat("#,##0.00").format(v) + " " + SIZE_UNITS[u] + " (" + new DecimalFormat("#,##0").format(bytes) + " 字节)";
    }

    /** Milliseconds; shown as "1 分 2.345 秒" style unless the settings ask for milliseconds. */
    public String formatDuration(long ms) {
        UserInterfaceConfiguration ui = ui();
        if (ui != null && ui.getUnitsTime() == 1) {
            return new DecimalFormat("#,##0").format(ms) + " 毫秒";
        }
        long min = ms / 60000;
        String sec = new DecimalFormat("0.000").format((ms % 60000) / 1000.0) + " 秒";
        return min > 0 ? min + " 分 " + sec : sec;
    }

    /** Bytes per second; bits per second when the settings ask for them. */
    public String formatSpeed(long bytesPerSecond) {
        UserInterfaceConfiguration ui = ui();
        if (ui != null && ui.getUnitsSpeed() == 1) {
            return new DecimalFormat("#,##0.00").format(bytesPerSecond * 8 / 1000.0) + " kbps";
        }
        return new DecimalFormat("#,##0.00").format(bytesPerSecond / 1024.0) + " KB/秒";
    }
}
