package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 是/否表格单元格渲染器
 */
public class YesNoTableCellRenderer extends DefaultTableCellRenderer.UIResource {

    /**
     * 获取表绘制单元
     *
     * @param table      表
     * @param value      值
     * @param isSelected 是否选中
     * @param hasFocus   焦点
     * @param row        行号
     * @param column     列号
     * @return 组件
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // The superclass runs first so selection and focus colours still apply. Only the text is
        // replaced below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Boolean) {
            setText((Boolean) value ? "是" : "否");
        } else {
            // Non-Boolean values, including null, render as an empty cell.
            setText(null);
        }
        return this;
    }
}
