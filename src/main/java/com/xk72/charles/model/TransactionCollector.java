/*
 * Walks model nodes depth first and gathers each distinct Transaction object in the order it is
 * first reached, skipping repeats by identity. Each container's children are copied under the
 * container's lock before they are visited.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Gathers the transactions at and beneath the given nodes, each once. */
public class TransactionCollector {

    private final List<Transaction> transactions = new ArrayList<>();
    /**
     * Identity-based, so one object reached twice is kept once, while equal but separate
     * transactions are both kept; the set persists across collect calls.
     */
    private final Set<Transaction> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    public void collect(ModelNode[] nodes) {
        for (ModelNode node : nodes) {
            collect(node);
        }
    }

    private void collect(ModelNode node) {
        if (node instanceof Transaction) {
            if (seen.add((Transaction) node)) {
                transactions.add((Transaction) node);
            }
        } else if (node instanceof NodeContainer) {
            List<ModelNode> children;
            synchronized (node) {
                children = new ArrayList<>(((NodeContainer) node).getContained());
            }
            for (ModelNode child : children) {
                collect(child);
            }
        }
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
