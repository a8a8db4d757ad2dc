/*
 * Keeps passwords in a map guarded by the instance lock and lost when the program exits; storing
 * null under a key makes getPassword return null.
 */
package com.xk72.charles.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Passwords kept only while the program runs.
 */
public class MemoryPasswordStore implements PasswordStore {
    private final Map<String, String> passwords = new HashMap<String, String>();

    @Override
    public synchronized String getPassword(String key) {
        return passwords.get(key);
    }

    @Override
    public synchronized void setPassword(String key, String password) {
        passwords.put(key, password);
    }
}
