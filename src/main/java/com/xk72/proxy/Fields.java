package com.xk72.proxy;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ordered list of name/value fields, e.g. message headers or query parameters. Names compare
 * case-insensitively.
 */
public class Fields implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    public Fields() {
    }

    /** UTF-8 length of a string; 0 for null. */
    public static int byteLength(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    public void addField(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int i) {
        return names.get(i);
    }

    public String getFieldValue(int i) {
        return values.get(i);
    }

    public Collection<String> getFieldNames() {
        return names;
    }

    public Collection<String> getFieldValues() {
        return values;
    }

    /** The values of every field with the given name, in order; empty if none. */
    public String[] getFieldValues(String name) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) {
            if (name.equalsIgnoreCase(names.get(i))) result.add(values.get(i));
        }
        return result.toArray(new String[0]);
    }

    /** The first value of the named field, or null. */
    public String getField(String name) {
        int i = indexOf(name);
        return i == -1 ? null : values.get(i);
    }

    public int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (name.equalsIgnoreCase(names.get(i))) return i;
        }
        return -1;
    }

    /** Replaces the first field of that name, or adds it. */
    public void setField(String name, String value) {
        int i = indexOf(name);
        if (i == -1) addField(name, value);
        else values.set(i, value);
    }

    public void setField(int i, String name, String value) {
        names.set(i, name);
        values.set(i, value);
    }

    public void removeField(int i) {
        names.remove(i);
        values.remove(i);
    }

    /** Removes every field of that name. */
    public void removeField(String name) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (name.equalsIgnoreCase(names.get(i))) removeField(i);
        }
    }

    public String getHost() {
        return getField("Host");
    }

    public void setHost(String host) {
        setField("Host", host);
    }

    /** The fields as "Name: value" lines, each ending in CRLF. */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            buf.append(names.get(i)).append(": ").append(values.get(i) == null ? "" : values.get(i)).append("\r\n");
        }
        return buf.toString();
    }
}
