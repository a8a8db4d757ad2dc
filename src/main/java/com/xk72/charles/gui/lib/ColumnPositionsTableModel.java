package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

/**
 * A table model whose columns have long names and initial display slots (-1 = hidden at first).
 */
public interface ColumnPositionsTableModel extends TableModel {
    String getColumnFullName(int column);

    int[] getInitialPositions();
}
