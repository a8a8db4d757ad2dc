/*
 * Reads or writes one object as java.beans XML in a file. Problems that the decoder or encoder
 * reports to its listener are turned into an IOException once the stream is closed. Each report
 * overwrites the one before, so the last one is thrown.
 */
package com.xk72.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes a JavaBean (or an array of them) as java.beans XML.
 */
public final class XmlBeanSerializer {

    private XmlBeanSerializer() {
    }

    public static Object read(File file) throws IOException {
        // A one-element array is used because the lambda can only capture effectively final locals
        // but still has to record the failure.
        final Exception[] failure = new Exception[1];
        Object bean;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, e -> failure[0] = e)) {
            bean = decoder.readObject();
        }
        // This is checked after try-with-resources has closed the decoder, so the file is released
        // before the throw; any partly read bean is discarded.
        if (failure[0] != null) {
            throw new IOException("无法读取 " + file + ": " + failure[0], failure[0]);
        }
        return bean;
    }

    public static void write(File file, Object bean) throws IOException {
        final Exception[] failure = new Exception[1];
        // The check comes after the encoder is closed, which also flushes the buffered output, so
        // problems reported while closing are caught as well.
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.setExceptionListener(e -> failure[0] = e);
            encoder.writeObject(bean);
        }
        if (failure[0] != null) {
            throw new IOException("无法写入 " + file + ": " + failure[0], failure[0]);
        }
    }
}
