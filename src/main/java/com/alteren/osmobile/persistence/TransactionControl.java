package com.alteren.osmobile.persistence;

/**
 * Transaction on the shared database: work between beginTransaction and endTransaction is kept
 * only if setTransactionSuccessful was called.
 */
public interface TransactionControl {

    public void beginTransaction();

    public void setTransactionSuccessful();

    public void endTransaction();
}
