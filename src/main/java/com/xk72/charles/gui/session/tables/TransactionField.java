/*
 * Lists the columns of the sequence table. Each constant carries a short header name, a full name
 * for the column menu, and the value class reported for the column. get works out a cell's value
 * from a Transaction; isEditable and setValue let only the notes column write back, and setValue
 * then notifies the transaction's session.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.DecoratedTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.text.SimpleDateFormat;

/**
 * The columns of the sequence table; the enum order is the model's column order.
 */
public enum TransactionField {
    ICON("", "状态图标", String.class),
    HTTP_STATUS("代码", "响应代码", Integer.class),
    HTTP_METHOD("方法", "请求方法", String.class),
    HOST("主机", "主机", String.class),
    PATH("路径", "路径", String.class),
    REQUEST_TIME("开始", "请求开始时间", String.class),
    DURATION("持续时间", "持续时间 (毫秒)", Long.class),
    TOTAL_SIZE("大小", "总大小 (字节)", Long.class),
    STATUS("状态", "状态", String.class),
    INFO("信息", "信息", String.class),
    PROTOCOL("协议", "协议", String.class),
    KEPT_ALIVE("保持活动", "保持活动", Boolean.class),
    NOTES("注释", "注释", String.class);

    private final String name;
    private final String fullName;
    /**
     * KEPT_ALIVE declares Boolean, which pairs it with the Boolean renderer the sequence table
     * installs.
     */
    private final Class<?> type;

    TransactionField(String name, String fullName, Class<?> type) {
        this.name = name;
        this.fullName = fullName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public Class<?> getType() {
        return type;
    }

    /** Only the notes of a transaction can be edited in the table. */
    public boolean isEditable(ModelNode node) {
        return this == NOTES && (node instanceof Transaction || node instanceof DecoratedTransaction);
    }

    public void setValue(Object value, ModelNode node) {
        if (!isEditable(node)) {
            return;
        }
        // A decorated transaction is unwrapped, so the notes are stored on the underlying
        // transaction.
        Transaction t = node instanceof DecoratedTransaction ? ((DecoratedTransaction) node).getTransaction() : (Transaction) node;
        // Null or empty input clears the notes to null rather than storing an empty string.
        t.setNotes(value == null || value.toString().isEmpty() ? null : value.toString());
        // A transaction not attached to a session is updated without notification.
        if (t.getSession() != null) {
            t.getSession().transactionChanged(t);
        }
    }

    public Object getDecoratedTransactionValue(DecoratedTransaction d) {
        return get(d.getTransaction());
    }

    public Object get(Transaction t) {
        switch (this) {
            case ICON:
                // Four cases: complete without exception, complete with exception, not complete
                // with exception, and still in progress.
                return t.getStatus() == ProxyEventStatus.COMPLETE ? (t.getException() == null ? "✓" : "!") : t.getException() != null ? "✗" : "…";
            case HTTP_STATUS:
                // Stays null until a response header exists, so the column is empty rather than
                // showing a status.
                return t.getResponseHeader() != null ? Integer.valueOf(t.getResponseStatus()) : null;
            case HTTP_METHOD:
                return t.getMethod();
            case HOST:
                return t.getHost();
            case PATH:
                return t.getFile();
            case REQUEST_TIME:
                // A new SimpleDateFormat is made on each call, since that class is not
                // thread-safe; only the time of day is shown.
                return t.getStartTime() != null ? new SimpleDateFormat("HH:mm:ss").format(t.getStartTime()) : null;
            case DURATION:
                // Gives milliseconds, e.g. a start at 10:00:00.250 and an end at 10:00:01.000 give
                // 750; null until both times are set.
                return t.getStartTime() != null && t.getEndTime() != null ? Long.valueOf(t.getEndTime().getTime() - t.getStartTime().getTime()) : null;
            case TOTAL_SIZE:
                return Long.valueOf(t.getTotalSize());
            case STATUS:
                return Transaction.getStatusName(t.getStatus());
            case INFO:
                // An exception's message takes priority over the notes.
                return t.getException() != null ? t.getException().getMessage() : t.getNotes();
            case PROTOCOL:
                return t.getProtocolVersion();
            case KEPT_ALIVE:
                return t.getKeptAlive();
            default:
                // Only NOTES reaches this branch.
                return t.getNotes();
        }
    }
}
