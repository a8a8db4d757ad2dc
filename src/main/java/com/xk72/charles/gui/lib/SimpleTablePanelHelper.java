package com.xk72.charles.gui.lib;

/** A TablePanelHelper with the default Add and Remove buttons. */
public class SimpleTablePanelHelper<T> extends TablePanelHelper<T> {

    public SimpleTablePanelHelper(AbstractRowsTableModel<T> model) {
        super(model);
    }
}
