/*
 * Presents a list of session model nodes as a Swing table, with one row per node and one column
 * per TransactionField constant. Every column query goes to the matching field, which supplies the
 * column type, name and editability and reads or writes the cell on the row's node. Rows come
 * straight from the list passed to the constructor. A static table gives each field's starting
 * on-screen position for the column layout.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.ColumnPositionsTableModel;
import com.xk72.charles.model.DecoratedTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * 事务的表模型
 */
public class SessionSequenceTableModel extends AbstractTableModel implements ColumnPositionsTableModel {

    /**
     * Column index equals the constant's ordinal, so reordering TransactionField reorders the
     * model's columns.
     */
    private static final TransactionField[] FIELDS = TransactionField.values();

    /**
     * Indexed like FIELDS: entry i holds where column i first appears on screen, so HOST's column
     * starts at position 3 whatever its ordinal is, and constants not named in the switch get -1.
     */
    private static final int[] columnPositions = new int[FIELDS.length];

    static {
        for (int i = 0; i < FIELDS.length; i++) {
            TransactionField f = FIELDS[i];
            switch (f) {
                case ICON:
                    columnPositions[i] = 0;
                    break;
                case HTTP_STATUS:
                    columnPositions[i] = 1;
                    break;
                case HTTP_METHOD:
                    columnPositions[i] = 2;
                    break;
                case HOST:
                    columnPositions[i] = 3;
                    break;
                case PATH:
                    columnPositions[i] = 4;
                    break;
                case REQUEST_TIME:
                    columnPositions[i] = 5;
                    break;
                case DURATION:
                    columnPositions[i] = 6;
                    break;
                case TOTAL_SIZE:
                    columnPositions[i] = 7;
                    break;
                case STATUS:
                    columnPositions[i] = 8;
                    break;
                case INFO:
                    columnPositions[i] = 9;
                    break;
                default:
                    columnPositions[i] = -1;
            }
        }
    }

    /**
     * 模型节点
     */
    private final List<ModelNode> modelNodes;

    /**
     * Keeps the caller's list itself, so row count and cell values follow whatever the list holds
     * when the table asks.
     */
    SessionSequenceTableModel(List<ModelNode> modelNodes) {
        this.modelNodes = modelNodes;
    }

    /**
     * 获取列类
     *
     * @param columnIndex 列索引
     * @return 类
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return FIELDS[columnIndex].getType();
    }

    /**
     * 指定单元格是否可以编辑
     *
     * @param rowIndex    行号
     * @param columnIndex 列号
     * @return 是/否
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability is decided per node, so the same column can be editable on one row and
        // read-only on another.
        ModelNode modelNode = modelNodes.get(rowIndex);
        return FIELDS[columnIndex].isEditable(modelNode);
    }

    /**
     * 设置值
     *
     * @param value       值
     * @param rowIndex    行号
     * @param columnIndex 列号
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        FIELDS[columnIndex].setValue(value, modelNodes.get(rowIndex));
    }

    /**
     * 获取列名
     *
     * @param column 列号
     * @return 列名
     */
    @Override
    public String getColumnName(int column) {
        return FIELDS[column].getName();
    }

    /**
     * 获取列全名
     *
     * @param column 列号
     * @return 列全名
     */
    @Override
    public String getColumnFullName(int column) {
        return FIELDS[column].getFullName();
    }

    /**
     * 获取列数
     */
    @Override
    public int getColumnCount() {
        return FIELDS.length;
    }

    /**
     * 获取行数
     */
    @Override
    public int getRowCount() {
        return modelNodes.size();
    }

    /**
     * 获取值
     *
     * @param rowIndex    行号
     * @param columnIndex 列号，-1 时返回节点本身
     * @return 值
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ModelNode modelNode = modelNodes.get(rowIndex);
        // Column -1 is not a real column; it lets callers fetch the row's node through the table
        // model.
        if (columnIndex == -1) {
            return modelNode;
        }
        TransactionField f = FIELDS[columnIndex];
        // The decorated check comes first, so a node of both types is read through the decorated
        // accessor; a node of neither type ends in the exception below.
        if (modelNode instanceof DecoratedTransaction) {
            return f.getDecoratedTransactionValue((DecoratedTransaction) modelNode);
        } else if (modelNode instanceof Transaction) {
            return f.get((Transaction) modelNode);
        }
        throw new IllegalArgumentException("模型节点不可接受");
    }

    @Override
    public int[] getInitialPositions() {
        // Returns the one static array shared by all instances, not a copy.
        return columnPositions;
    }
}
