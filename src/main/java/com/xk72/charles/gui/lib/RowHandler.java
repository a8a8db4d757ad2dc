package com.xk72.charles.gui.lib;

/** Asked by EditableTablePanel before removing rows (model indexes). */
public interface RowHandler {

    boolean confirmRemove(int[] rows);
}
