/*
 * Table model for profiles with two columns: a tick for the active profile and the profile name.
 * Every activation, rename, creation or deletion goes through the context. refreshProfiles then
 * reloads the list and the current profile from the context and fires row events by comparing the
 * old and new sizes. Failures are reported through ctx.error and the table is still refreshed, so
 * it shows the context's state. The row-copy and move methods of EditableRowModel throw
 * UnsupportedOperationException.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class ProfilesDialog$ProfilesTableModel extends AbstractTableModel implements EditableRowModel<String>
{
    /**
     * Null until the first refreshProfiles in the constructor; refreshProfiles treats null as zero
     * rows.
     */
    private List<String> profiles = null;
    private String current = null;
    final ProfilesDialog dialog;

    public ProfilesDialog$ProfilesTableModel(ProfilesDialog dialog)
    {
        this.dialog = dialog;
        refreshProfiles();
    }

    private void refreshProfiles() {
        int oldSize = this.profiles == null ? 0 : this.profiles.size();
        this.profiles = this.dialog.ctx.getProfiles();
        this.current = this.dialog.ctx.getCurrentProfile();
        int newSize = this.profiles.size();
        // If 5 rows become 3, rows 0-2 are updated and rows 3-4 deleted. If 3 become 5, rows 0-2
        // are updated and rows 3-4 inserted.
        if (newSize < oldSize) {
            fireTableRowsUpdated(0, newSize - 1);
            fireTableRowsDeleted(newSize, oldSize - 1);
        } else if (newSize > oldSize) {
            fireTableRowsUpdated(0, oldSize - 1);
            fireTableRowsInserted(oldSize, newSize - 1);
        } else {
            fireTableRowsUpdated(0, oldSize - 1);
        }
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // Declaring column 0 as Boolean makes JTable render and edit it as a checkbox.
        return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        switch (columnIndex) { case 0:
            return "激活";
        case 1:
            return "名称";
        }
        return null;
    }

    @Override
    public int getRowCount()
    {
        return this.profiles.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        String profile = this.profiles.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return Boolean.valueOf(profile.equals(this.current));
            case 1:
                return profile;
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // The active column is always editable. The name column is editable unless the name is
        // null or "default", so that profile cannot be renamed.
        return (columnIndex != 1) || (this.profiles.get(rowIndex) != null) && (!"default".equals(this.profiles.get(rowIndex)));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        String profile = this.profiles.get(rowIndex);
        if (columnIndex == 0) {
            // Unticking, a FALSE value, does nothing: a profile is deactivated only by activating
            // another. current changes only if both the restore and the proxy reconfigure succeed.
            if (Boolean.TRUE.equals(value)) {
                try {
                    this.dialog.ctx.restoreProfile(profile);
                    this.dialog.ctx.getProxyManager().reconfigure();
                    this.current = profile;
                } catch (Exception e) {
                    this.dialog.ctx.error("错误", "还原配置文件时出错 " + profile, e);
                }
            }
        } else if (columnIndex == 1) {
            String newName = String.valueOf(value);
            // An unchanged name skips the rename. current is re-read because renaming the active
            // profile changes the active name.
            if (!newName.equals(profile)) {
                try {
                    this.dialog.ctx.renameProfile(profile, newName);
                    this.profiles.set(rowIndex, newName);
                    this.current = this.dialog.ctx.getCurrentProfile();
                } catch (Exception e) {
                    this.dialog.ctx.error("错误", "重命名配置文件时出错.", e);
                }
            }
        }
        // Runs even after a failed restore or rename, so the row shows the context's state again.
        refreshProfiles();
    }

    @Override
    public String newRow()
    {
        // Tries the base name, then the base name plus " 0", " 1" and so on. For example, if the
        // base name and its " 0" form are taken, the result ends in " 1".
        String name = "未命名";
        int i = 0;
        while (this.dialog.ctx.getProfiles().contains(name)) {
            name = "未命名 " + i;
            i++;
        }
        return name;
    }

    @Override
    public int addRow(String profile) {
        try {
            this.dialog.ctx.createProfile(profile);
        } catch (Exception e) {
            this.dialog.ctx.error("错误", "创建配置文件时出错 " + profile, e);
        }
        refreshProfiles();
        // Returns the new row's index after the refresh, or -1 if creation failed and the name is
        // not in the list.
        return this.profiles.indexOf(profile);
    }

    @Override
    public boolean isRemovable(int rowIndex) {
        String profile = this.profiles.get(rowIndex);
        // The default profile, the active profile and null rows cannot be removed.
        return (profile != null) && (!profile.equals("default")) && (!profile.equals(this.current));
    }

    @Override
    public void removeRows(int[] selectedRows, int[] removableRows) {
        String message = "您确定要删除所有选定的配置文件吗? 此操作无法撤消.";
        // Differing lengths mean some selected rows were filtered out as not removable, so the
        // message explains why.
        if (selectedRows.length != removableRows.length)
            message = message + " 请注意,默认配置文件和当前活动的配置文件不能被删除.";
        // Deletes only when the confirm returns OK. Each failed deletion is reported on its own,
        // and the remaining rows are still attempted.
        if (JOptionPane.OK_OPTION == ExtendedJOptionPane.showConfirmDialog(this.dialog, message, "删除配置文件", JOptionPane.OK_CANCEL_OPTION)) {
            // The row indexes refer to the list from before any deletion. this.profiles is
            // replaced only by the refresh after the loop, so each index still names the intended
            // profile.
            for (int row : removableRows) {
                String profile = this.profiles.get(row);
                try {
                    this.dialog.ctx.deleteProfile(profile);
                } catch (Exception e) {
                    this.dialog.ctx.error("错误", "删除配置文件时出错 " + profile, e);
                }
            }
            refreshProfiles();
        }
    }

    /**
     * The remaining EditableRowModel operations are not supported by this model.
     */
    @Override
    public String getRowAt(int rowIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRowAt(int rowIndex, String row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] moveRows(int[] rows, int target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getRows() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRows(List<String> rows) {
        throw new UnsupportedOperationException();
    }
}
