/*
 * A gson read step that may throw IOException and returns its result.
 */
package com.xk72.lib;

import java.io.IOException;

@FunctionalInterface
interface ExtendedJsonReader$Call<T> {
    T call() throws IOException;
}
