package com.xk72.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resources fetched by URI and kept for a time, with counts of hits, misses and revalidations
 * that found the resource unchanged (HTTP 304).
 */
public class ResourceCache<T, E extends Exception> {

    private final Map<URI, ResourceCache$Entry<T>> entries = new LinkedHashMap<>();
    private int hits, misses, notModified;

    /** The cached resource while younger than ttl ms, else loaded (again). */
    public synchronized T get(URI uri, long ttl, ResourceCache$Loader<T, E> loader) throws E {
        ResourceCache$Entry<T> e = entries.get(uri);
        long now = System.currentTimeMillis();
        if (e != null && now - e.fetched < ttl) {
            hits++;
            return e.value;
        }
        T loaded = loader.load(uri, e == null ? null : e.value);
        if (loaded == null && e != null) {
            notModified++;
        } else {
            misses++;
            if (e == null) entries.put(uri, e = new ResourceCache$Entry<>());
            e.value = loaded;
        }
        e.fetched = now;
        return e.value;
    }

    public synchronized List<URI> getLocations() {
        return new ArrayList<>(entries.keySet());
    }

    public synchronized int getSize() {
        return entries.size();
    }

    public synchronized int getHits() {
        return hits;
    }

    public synchronized int getMisses() {
        return misses;
    }

    public synchronized int getNotModifiedCount() {
        return notModified;
    }

    /** Drops every resource and resets the counts. */
    public synchronized void clear() {
        entries.clear();
        hits = misses = notModified = 0;
    }
}
