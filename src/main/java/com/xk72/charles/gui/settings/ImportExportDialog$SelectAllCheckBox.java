/*
 * Select-all box kept in step with its registered option boxes in both directions: clicking it
 * sets every enabled child, and any change to a child recomputes its own tick.
 */
package com.xk72.charles.gui.settings;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;

/** Ticks or clears every enabled option box; shows ticked while all enabled ones are. */
class ImportExportDialog$SelectAllCheckBox extends JCheckBox {

    final Collection<ImportExportDialog$OptionCheckBox> children = new ArrayList<>();
    /**
     * Set while the click pushes state to the children, so their item events don't recompute and
     * overwrite this box partway through the loop.
     */
    private boolean updating;

    ImportExportDialog$SelectAllCheckBox(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> {
            updating = true;
            for (ImportExportDialog$OptionCheckBox box : children)
                if (box.isEnabled()) box.setSelected(isSelected());
            updating = false;
        });
    }

    void register(ImportExportDialog$OptionCheckBox box) {
        children.add(box);
        box.addItemListener(e -> {
            if (updating) return;
            boolean all = true;
            for (ImportExportDialog$OptionCheckBox b : children)
                if (b.isEnabled() && !b.isSelected()) all = false;
            // Disabled boxes don't count, so with no enabled children the result is ticked; two
            // enabled boxes with one unticked give false. setSelected fires no action event, so
            // the constructor's listener does not run again.
            setSelected(all);
        });
    }

    Iterable<ImportExportDialog$OptionCheckBox> getChildren() {
        return children;
    }
}
