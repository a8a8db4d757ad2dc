package com.xk72.charles.model;

import java.util.List;

/** A node whose children are shown beneath it in the session tree. */
public interface NodeContainer {

    List<ModelNode> getContained();
}
