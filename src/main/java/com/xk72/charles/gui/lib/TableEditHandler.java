package com.xk72.charles.gui.lib;

/** Edits a row of a TablePanelHelper in its own editor; row -1 asks for a new row. */
public interface TableEditHandler {

    void edit(int row);
}
