/*
 * Builds the directory tree under a Host. Session makes sub-paths with subPath and places
 * transactions with add, and remove reports when a path is left empty so the caller can prune
 * upward. fullPath and toLocation derive a path pattern from the chain of parents, and changes to
 * children are made while holding this path's lock.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One directory level of the session tree. Holds the sub-paths and the transactions whose path
 * ends in this directory.
 */
public class Path extends ModelNode implements NodeContainer {

    private static final long serialVersionUID = 1L;

    private final String pathName;
    private final List<ModelNode> children = new ArrayList<>();

    public Path(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }

    public List<ModelNode> getChildren() {
        return children;
    }

    @Override
    public List<ModelNode> getContained() {
        return children;
    }

    /**
     * Only addChild fires "nodeAdded", after the lock is released and only when a Session is above
     * this node; subPath and add fire nothing.
     */
    @Override
    public void addChild(ModelNode child) {
        synchronized (this) {
            child.setParent(this);
            children.add(child);
        }
        Session session = getSession();
        if (session != null) {
            session.fireNodeAdded(child);
        }
    }

    /** The sub-path with the given name, made when missing. */
    synchronized Path subPath(String name) {
        for (ModelNode child : children) {
            if (child instanceof Path && name.equals(((Path) child).pathName)) {
                return (Path) child;
            }
        }
        // A missing name is created and linked at once, so a second call with the same name
        // returns this same Path.
        Path path = new Path(name);
        path.setParent(this);
        children.add(path);
        return path;
    }

    synchronized void add(Transaction transaction) {
        transaction.setParent(this);
        children.add(transaction);
    }

    /** Removes the child; true when this path is left empty. */
    synchronized boolean remove(ModelNode child) {
        children.remove(child);
        return children.isEmpty();
    }

    /** Sub-paths by name first, then transactions by start time. */
    synchronized void sortChildren(boolean recursive) {
        Comparator<Transaction> byTime = new TransactionComparator();
        // Paths sort before transactions, and two non-transactions compare by toString, which for
        // a Path is its name.
        children.sort((a, b) -> {
            boolean at = a instanceof Transaction, bt = b instanceof Transaction;
            if (at && bt) {
                return byTime.compare((Transaction) a, (Transaction) b);
            }
            if (at != bt) {
                return at ? 1 : -1;
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        });
        if (recursive) {
            for (ModelNode child : children) {
                if (child instanceof Path) {
                    ((Path) child).sortChildren(true);
                }
            }
        }
    }

    /** The full directory path, e.g. "/a/b". */
    String fullPath() {
        ModelNode p = getParent();
        // Host returns "" from fullPath, so a path "a" under a host gives "/a" and a path "b"
        // below it gives "/a/b".
        String prefix = p instanceof Path ? ((Path) p).fullPath() : "";
        return prefix + "/" + pathName;
    }

    @Override
    public Location toLocation() {
        ModelNode p = this;
        while (p != null && !(p instanceof Host)) {
            p = p.getParent();
        }
        Location location = p == null ? new Location() : p.toLocation();
        location.setPath(fullPath() + "/*");
        return location;
    }

    @Override
    public String toString() {
        return pathName;
    }
}
