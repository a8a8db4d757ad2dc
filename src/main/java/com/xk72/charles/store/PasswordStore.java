package com.xk72.charles.store;

/**
 * Passwords kept by key, e.g. for PKCS#12 files and generated keystores.
 */
public interface PasswordStore {
    /** The password stored under key, or null. */
    String getPassword(String key);

    void setPassword(String key, String password);
}
