/* Stand-in for androidplot's DynamicTableModel: the legend's grid of columns and rows. */
package com.androidplot.ui;

public class DynamicTableModel {

    private final int columns;
    private final int rows;

    public DynamicTableModel(int columns, int rows) {
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
