package com.xk72.charles.model;

import com.xk72.net.Location;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A node of the session tree: Session, Host, Path or Transaction.
 */
public abstract class ModelNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelNode parent;
    private Map<String, Object> properties;

    public ModelNode getParent() {
        return parent;
    }

    public void setParent(ModelNode parent) {
        this.parent = parent;
    }

    /** The location this node stands for, or null when it has none. */
    public abstract Location toLocation();

    /** Only container nodes take children. */
    public void addChild(ModelNode child) {
        throw new UnsupportedOperationException("节点不能包含子节点: " + this);
    }

    public synchronized void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    public synchronized Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    /** Copies get their own property map. */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        ModelNode node = (ModelNode) super.clone();
        synchronized (this) {
            node.properties = properties == null ? null : new HashMap<>(properties);
        }
        return node;
    }

    /** The session at the top of this node's tree, or null. */
    public Session getSession() {
        ModelNode node = this;
        while (node != null && !(node instanceof Session)) {
            node = node.getParent();
        }
        return (Session) node;
    }
}
