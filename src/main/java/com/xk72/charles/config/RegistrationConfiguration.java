/*
 * Holds a registration name and key, two strings that stay null until their setters are called.
 */
package com.xk72.charles.config;

public class RegistrationConfiguration {
    private String name;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
