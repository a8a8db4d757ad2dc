package com.xk72.charles.model;

import com.xk72.net.Location;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A recorded or loaded session: its transactions in arrival order and the host/path tree over
 * them. Listeners hear "transactionAdded", "transactionChanged" and "nodeAdded" (the new value is
 * the node), and "transactionRemoved" (new value the transaction, old value the topmost node taken
 * out of the tree: the transaction or an ancestor it left empty); they are called on the thread
 * that made the change.
 */
public class Session extends ModelNode implements NodeContainer, TransactionSource {

    private static final long serialVersionUID = 1L;

    private final List<ModelNode> hosts = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private transient List<PropertyChangeListener> listeners;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners().add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners().remove(listener);
    }

    private synchronized List<PropertyChangeListener> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    private void fire(String property, ModelNode node) {
        fire(property, null, node);
    }

    private void fire(String property, ModelNode old, ModelNode node) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, old, node);
        for (PropertyChangeListener listener : listeners()) {
            listener.propertyChange(event);
        }
    }

    void fireNodeAdded(ModelNode node) {
        fire("nodeAdded", node);
    }

    /** Tells listeners that a transaction already in this session has changed. */
    public void transactionChanged(Transaction transaction) {
        fire("transactionChanged", transaction);
    }

    public void addTransaction(Transaction transaction) {
        synchronized (this) {
            transactions.add(transaction);
            Host host = null;
            for (ModelNode node : hosts) {
                if (((Host) node).matches(transaction.getProtocol(), transaction.getHost(), transaction.getPort())) {
                    host = (Host) node;
                }
            }
            if (host == null) {
                host = new Host(transaction.getProtocol(), transaction.getHost(), transaction.getPort());
                host.setParent(this);
                hosts.add(host);
            }
            Path dir = host;
            String path = transaction.getPath();
            if (path != null) {
                String[] parts = path.split("/", -1);
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!parts[i].isEmpty()) {
                        dir = dir.subPath(parts[i]);
                    }
                }
            }
            dir.add(transaction);
        }
        fire("transactionAdded", transaction);
    }

    /** Takes the transaction out, with the paths and host it leaves empty; parent links stay for listeners. */
    public void removeTransaction(Transaction transaction) {
        ModelNode top = transaction;
        synchronized (this) {
            if (!transactions.remove(transaction)) {
                return;
            }
            ModelNode parent = transaction.getParent();
            while (parent instanceof Path && ((Path) parent).remove(top)) {
                top = parent;
                parent = parent.getParent();
            }
            if (parent == this) {
                hosts.remove(top);
            }
        }
        fire("transactionRemoved", top, transaction);
    }

    /** Removes the oldest transactions until at most max remain (0 = any number), of at most maxBytes in all (0 = any size). */
    public void trimTransactions(int max, long maxBytes) {
        while (true) {
            Transaction oldest;
            synchronized (this) {
                long size = 0;
                for (Transaction t : transactions) size += t.getTotalSize();
                if ((max <= 0 || transactions.size() <= max) && (maxBytes <= 0 || size <= maxBytes)) {
                    return;
                }
                oldest = transactions.get(0);
            }
            removeTransaction(oldest);
        }
    }

    /** Adds every transaction of the other session to this one. */
    public void addSession(Session other) {
        if (other == null || other == this) {
            return;
        }
        for (Object transaction : other.getTransactions()) {
            addTransaction((Transaction) transaction);
        }
    }

    @Override
    public synchronized List getTransactions() {
        return new ArrayList<>(transactions);
    }

    @Override
    public List<ModelNode> getContained() {
        return hosts;
    }

    /** Sorts hosts by name and the transaction list by start time; recursive sorts the paths too. */
    public void sortChildren(boolean recursive) {
        synchronized (this) {
            hosts.sort((a, b) -> a.toString().compareTo(b.toString()));
            transactions.sort(new TransactionComparator());
            if (recursive) {
                for (ModelNode host : hosts) {
                    ((Host) host).sortChildren(true);
                }
            }
        }
    }

    @Override
    public Location toLocation() {
        return null;
    }

    @Override
    public String toString() {
        return "会话";
    }
}
