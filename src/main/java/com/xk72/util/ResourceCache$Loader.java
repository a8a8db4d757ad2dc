package com.xk72.util;

import java.net.URI;

/** Fetches a resource; given the cached one, returns null when it has not changed. */
public interface ResourceCache$Loader<T, E extends Exception> {
    T load(URI uri, T cached) throws E;
}
