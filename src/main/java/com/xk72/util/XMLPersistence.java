package com.xk72.util;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes and reads JavaBeans as XML with java.beans.XMLEncoder/XMLDecoder.
 */
public final class XMLPersistence {
    private static final Logger logger = Logger.getLogger(XMLPersistence.class.getName());

    private XMLPersistence() {
    }

    /** Writes the bean graph; properties that cannot be written are logged and left out. */
    public static void write(OutputStream out, Object bean) {
        XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
        encoder.setExceptionListener(new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                logger.log(Level.WARNING, "无法写入XML: " + e, e);
            }
        });
        encoder.writeObject(bean);
        encoder.flush();
        encoder.close();
    }

    /**
     * Reads the first object of the file. A file that does not parse throws IllegalArgumentException;
     * parts that fail to read are logged and skipped.
     */
    public static Object read(File file) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(file);
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in), null, new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                logger.log(Level.WARNING, "无法读取XML " + file + ": " + e, e);
            }
        })) {
            return decoder.readObject();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("没有可读取的对象: " + file, e);
        }
    }
}
