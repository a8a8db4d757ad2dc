/*
 * Wraps a gson JsonReader so each read method can be called without handling IOException. Every
 * method runs its step through io, which passes the result back and rethrows an IOException
 * unchecked through sneakyThrow. Only close still declares the exception.
 */
package com.xk72.lib;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * A gson JsonReader whose methods declare no checked exception: an IOException (also a malformed
 * document) is rethrown as it is, undeclared.
 */
public class ExtendedJsonReader implements Closeable {

    private final JsonReader in;

    public ExtendedJsonReader(Reader reader) {
        this.in = new JsonReader(reader);
    }

    private static <T> T io(ExtendedJsonReader$Call<T> call) {
        try {
            return call.call();
        } catch (IOException e) {
            // T is inferred as RuntimeException, so the compiler sees no checked exception, yet
            // the IOException itself reaches the caller. A caller can catch it only as Exception,
            // because the compiler rejects catching IOException in a try block that declares none.
            throw ExtendedJsonReader.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Void steps return null only to fit the Call interface.
     */
    public void beginArray() { io(() -> { in.beginArray(); return null; }); }
    public void endArray() { io(() -> { in.endArray(); return null; }); }
    public void beginObject() { io(() -> { in.beginObject(); return null; }); }
    public void endObject() { io(() -> { in.endObject(); return null; }); }
    public boolean hasNext() { return io(in::hasNext); }
    public JsonToken peek() { return io(in::peek); }
    public String nextName() { return io(in::nextName); }
    public String nextString() { return io(in::nextString); }
    public void nextNull() { io(() -> { in.nextNull(); return null; }); }
    public int nextInt() { return io(in::nextInt); }
    public long nextLong() { return io(in::nextLong); }
    public boolean nextBoolean() { return io(in::nextBoolean); }
    public void skipValue() { io(() -> { in.skipValue(); return null; }); }

    /** A string, or null for JSON null. */
    public String nextStringOrNull() {
        // A null token is consumed, so the reader moves past it just as a value read would.
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        }
        return nextString();
    }

    /** A duration in milliseconds, or null for JSON null. */
    public Long nextDuration() {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        }
        return nextLong();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
