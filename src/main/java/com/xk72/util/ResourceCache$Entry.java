/*
 * Holds one cached value and the millisecond time it was last loaded or revalidated.
 */
package com.xk72.util;

final class ResourceCache$Entry<T> {
    T value;
    long fetched;
}
