package solberel.launcher.utils;

import javax.swing.table.TableModel;

/**
 * A table model that can reorder its rows by a column.
 */
public interface SortableTableModel extends TableModel {

    /**
     * When ascending is false, the order is reversed.
     */
    public void sortByColumn(int column, boolean ascending);
}
