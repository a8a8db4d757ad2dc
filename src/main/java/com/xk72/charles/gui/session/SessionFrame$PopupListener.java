/*
 * Right-click handler shared by the session tree and the sequence table. On a popup trigger it
 * moves the selection to the clicked row unless that row is already selected, so a multi-selection
 * survives. It then shows the context menu for the selection.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

final class SessionFrame$PopupListener extends MouseAdapter {
    final SessionFrame frame;

    SessionFrame$PopupListener(SessionFrame frame) {
        this.frame = frame;
    }

    /**
     * Both press and release are checked because platforms raise the popup trigger on different
     * ones.
     */
    public void mousePressed(MouseEvent e) {
        maybeShow(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        // Any component other than the tree is treated as the table.
        if (e.getComponent() == frame.tree) {
            TreePath p = frame.tree.getPathForLocation(e.getX(), e.getY());
            if (p != null && !frame.tree.isPathSelected(p)) {
                frame.tree.setSelectionPath(p);
            }
        } else {
            int row = frame.table.rowAtPoint(e.getPoint());
            if (row >= 0 && !frame.table.isRowSelected(row)) {
                frame.table.setRowSelectionInterval(row, row);
            }
        }
        ModelNode[] nodes = frame.getSelectedNodes();
        // With nothing selected, for example after clicking empty space, no menu appears.
        if (nodes.length > 0) {
            frame.createPopup(nodes).show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
