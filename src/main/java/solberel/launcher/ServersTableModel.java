/*
 * Table model for the launcher's list of servers. Its cells cannot be edited, and sortByColumn
 * reorders the rows in place.
 */
package solberel.launcher;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import solberel.launcher.utils.SortableTableModel;

/**
 * The read-only table of servers in the launcher, sortable by any column.
 */
public class ServersTableModel extends DefaultTableModel implements SortableTableModel {

    public ServersTableModel(String[] columns) {
        super(columns, 0);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void removeAllRows() {
        getDataVector().removeAllElements();
        fireTableDataChanged();
    }

    public void sortByColumn(final int column, final boolean ascending) {
        Collections.sort(getDataVector(), new Comparator() {
            public int compare(Object o1, Object o2) {
                Object v1 = ((Vector)o1).elementAt(column);
                Object v2 = ((Vector)o2).elementAt(column);
                // Cells compare by their String.valueOf text, so null reads as "null" and numbers
                // compare as text, with "10" before "9". Descending order just negates the result.
                int c = String.valueOf(v1).compareTo(String.valueOf(v2));
                return ascending ? c : -c;
            }
        });
        // Views learn of the new order only here, because sorting the data vector directly fires
        // no event.
        fireTableDataChanged();
    }
}
