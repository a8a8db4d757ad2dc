package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.ModelNode;

/**
 * Holds several navigators over one model ("Structure", "Sequence") and shows one at a time.
 */
public interface NavigatorContainer<T> {
    T getNavigator();

    /** Shows the named navigator and selects the given nodes in it. */
    void switchNavigator(String name, ModelNode[] select);
}
