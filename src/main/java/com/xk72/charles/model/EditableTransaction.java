/*
 * Copies from the source, by reflection, each non-static field declared in Transaction and the
 * classes above it, skipping any field named "properties", so the copy starts with no property map
 * of its own. Reference fields are shared with the source rather than deep-copied, and access
 * failures become IllegalStateException.
 */
package com.xk72.charles.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A copy of a transaction that the user edits before sending it again (Compose).
 */
public class EditableTransaction extends Transaction {

    private static final long serialVersionUID = 1L;

    public EditableTransaction(Transaction source) {
        try {
            for (Class<?> c = Transaction.class; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("properties")) {
                        field.setAccessible(true);
                        field.set(this, field.get(source));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
