/*
 * Sorts transactions by start time. Those with a null start time come before all dated ones, two
 * null times compare as equal, and dated ones compare by Date.
 */
package com.xk72.charles.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/** Orders transactions by start time; those without one come first. */
public class TransactionComparator implements Comparator<Transaction>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Transaction a, Transaction b) {
        Date da = a.getStartTime();
        Date db = b.getStartTime();
        if (da == null || db == null) {
            return da == db ? 0 : (da == null ? -1 : 1);
        }
        return da.compareTo(db);
    }
}
