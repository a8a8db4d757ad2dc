package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.Formatters;
import com.xk72.charles.model.ModelNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A detail view of the selected nodes held as a tree-table model.
 */
public abstract class AbstractTreeTableDetails {
    protected final ValueFormatter formatter = new ValueFormatter();

    public abstract TreeTableModel getModel();

    public abstract void update(ModelNode[] nodes);

    public abstract void reset();

    protected String formatTime(Date date) {
        return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /** How much the encoding saved, e.g. "75% (250 字节 / 1000 字节)". */
    protected String formatCompression(long encoded, long decoded) {
        return Formatters.sizeRatioFormatter().formatRatio(encoded, decoded) + " (" + formatter.formatSize(encoded) + " / " + formatter.formatSize(decoded) + ")";
    }
}
