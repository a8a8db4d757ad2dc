package com.xk72.charles.model;

/** A node shown in the sequence table in place of the transaction it decorates. */
public interface DecoratedTransaction {

    Transaction getTransaction();
}
