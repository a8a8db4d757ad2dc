/*
 * Groups other session nodes under one tree node labelled "其他主机". It is parented to the given
 * session, exposes the caller's list unchanged as its contents and has no location of its own.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeContainer;
import com.xk72.charles.model.Session;
import com.xk72.net.Location;

import java.util.List;

/**
 * 其他主机
 */
public class OtherHostsNode extends ModelNode implements NodeContainer {

    /**
     * 其他主机
     */
    private final List<ModelNode> otherHosts;

    public OtherHostsNode(Session parent, List<ModelNode> otherHosts) {
        setParent(parent);
        this.otherHosts = otherHosts;
    }

    @Override
    public String toString() {
        return "其他主机";
    }

    @Override
    public Location toLocation() {
        return null;
    }

    @Override
    public List<ModelNode> getContained() {
        return otherHosts;
    }
}
