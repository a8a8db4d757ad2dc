package com.xk72.charles.export;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the session file readers share: times and addresses as the exporters write them. */
public abstract class AbstractSessionImporter {

    /** Times in session files, e.g. "2026-12-17T16:58:00.123+00:00". */
    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private static final Pattern FRACTION = Pattern.compile("(.*T\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(.*)");

    static String formatTime(Date date) {
        return date == null ? null : new SimpleDateFormat(TIME_FORMAT).format(date);
    }

    protected Date parseTime(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // any precision of seconds, as other programs write them, is read to the millisecond
        Matcher m = FRACTION.matcher(text);
        if (m.matches()) {
            text = m.group(1) + "." + ((m.group(2) == null ? "" : m.group(2)) + "000").substring(0, 3) + m.group(3);
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("无效的时间: " + text, e);
        }
    }

    /**
     * Reads an IP literal, optionally preceded by a host name and '/' as InetAddress.toString
     * writes it. Anything else gives null: no name is looked up.
     */
    protected InetAddress parseAddress(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        int slash = text.indexOf('/');
        String name = slash > 0 ? text.substring(0, slash) : null;
        String ip = text.substring(slash + 1);
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:.%]*:[0-9a-fA-F:.%]*")) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            return name == null ? address : InetAddress.getByAddress(name, address.getAddress());
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
