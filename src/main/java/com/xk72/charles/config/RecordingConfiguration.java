/*
 * A bean of three recording limits whose getters and setters store values unchanged. The 0 and -1
 * meanings rest on the int values alone, since no separate flag records whether a limit is set.
 */
package com.xk72.charles.config;

/**
 * Recording limits: size in MB, transactions (0 = none) and WebSocket messages (-1 = none).
 */
public class RecordingConfiguration {
    private int limit = 100;
    private int maxTransactions;
    private int maxWebSocketMessages = -1;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMaxTransactions() {
        return maxTransactions;
    }

    public void setMaxTransactions(int maxTransactions) {
        this.maxTransactions = maxTransactions;
    }

    public int getMaxWebSocketMessages() {
        return maxWebSocketMessages;
    }

    public void setMaxWebSocketMessages(int maxWebSocketMessages) {
        this.maxWebSocketMessages = maxWebSocketMessages;
    }
}
