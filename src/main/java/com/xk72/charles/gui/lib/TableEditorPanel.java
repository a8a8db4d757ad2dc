package com.xk72.charles.gui.lib;

/** A TablePanelHelper edited in its cells, with an optional help text above the table. */
public class TableEditorPanel<T> extends TablePanelHelper<T> {

    public TableEditorPanel(AbstractRowsTableModel<T> model) {
        super(model);
        table.setSurrendersFocusOnKeystroke(true);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    public void setHelpText(String text) {
        setHeader(PanelLayout.createWrappedLabel(text));
    }
}
