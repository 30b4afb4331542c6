/*
 * One button renders every header cell of a table. It takes each cell's text and shows as pressed
 * only for the column given to setPressedColumn. It also tracks which column is selected and the
 * sort direction that column cycles through.
 */
package solberel.launcher.utils;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws table headers as buttons and remembers the sort state of the selected column: state 1
 * means the next sort is descending, 2 ascending; other columns are 0.
 */
public class SortButtonRenderer extends JButton implements TableCellRenderer {

    public static final int NONE = 0;
    public static final int DOWN = 1;
    public static final int UP = 2;

    private int pressedColumn = -1;
    private int selectedColumn = -1;
    private int state = NONE;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
        getModel().setPressed(column == pressedColumn);
        getModel().setArmed(column == pressedColumn);
        return this;
    }

    public void setPressedColumn(int column) {
        pressedColumn = column;
    }

    public void setSelectedColumn(int column) {
        if (column < 0) {
            return;
        }
        // Selecting the same column again flips between DOWN and UP. A new column starts at DOWN
        // and the old one reports NONE, so selecting 2, 2, 3 gives 2 at DOWN, then 2 at UP, then 3
        // at DOWN. Negative columns are ignored.
        if (column == selectedColumn) {
            state = (state == DOWN) ? UP : DOWN;
        } else {
            selectedColumn = column;
            state = DOWN;
        }
    }

    public int getState(int column) {
        return column == selectedColumn ? state : NONE;
    }
}
