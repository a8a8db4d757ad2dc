package com.xk72.charles.model;

import java.util.List;

public interface TransactionSource {

    /** A fresh, modifiable list of Transaction. */
    List getTransactions();
}
