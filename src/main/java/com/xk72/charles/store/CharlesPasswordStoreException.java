/*
 * Checked exception carrying a message and the underlying cause when a password store cannot be
 * opened.
 */
package com.xk72.charles.store;

public class CharlesPasswordStoreException extends Exception {
    public CharlesPasswordStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
