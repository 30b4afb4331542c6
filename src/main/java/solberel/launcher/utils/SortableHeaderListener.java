/*
 * Mouse listener for a table header that sorts the table's model by the clicked column, but
 * ignores presses and releases within NO_SORT_SIZE pixels of a column border, so grabbing a border
 * does not sort. A press marks the column as pressed and selected in the renderer, ends any cell
 * edit, and sorts ascending unless the renderer reports DOWN for that column; a release clears the
 * pressed column.
 */
package solberel.launcher.utils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

public class SortableHeaderListener extends MouseAdapter {

    JTableHeader header;
    SortButtonRenderer renderer;

    public SortableHeaderListener(JTableHeader header, SortButtonRenderer renderer) {
	this.header = header;
	this.renderer = renderer;
    }

    /**
     * Pixel margin on each side of a column border; it is static and not final, so changing it
     * affects every listener at once.
     */
    public static int NO_SORT_SIZE = 5;

    public void mousePressed(MouseEvent e) {
	int col = header.columnAtPoint(e.getPoint());

	Rectangle rect = header.getHeaderRect(col);
	Point mp = e.getPoint();
	// Example: header rect x=100, width=80; a press at x=103 is within 5 of the left edge and does
	// nothing, while x=140 sorts.
	if (Math.abs(mp.x - rect.x) > NO_SORT_SIZE &&
	    Math.abs(mp.x - rect.x - rect.width) > NO_SORT_SIZE) {
	    // The renderer works with the view index and the model with the model index, so sorting
	    // still hits the right column after columns are dragged into a new order.
	    int sortCol = header.getTable().convertColumnIndexToModel(col);
	    renderer.setPressedColumn(col);
	    renderer.setSelectedColumn(col);
	    header.repaint();

	    // The edit is ended before the rows are reordered, so any pending value is committed while
	    // the editor's row index still matches its row.
	    if (header.getTable().isEditing()) {
		header.getTable().getCellEditor().stopCellEditing();
	    }

	    boolean isAscent;
	    // Only renderer state DOWN leads to a descending sort. The model must be a
	    // SortableTableModel, or the cast below throws.
	    if (SortButtonRenderer.DOWN == renderer.getState(col)) {
		isAscent = false;
	    } else {
		isAscent = true;
	    }
	    ((SortableTableModel)header.getTable().getModel())
		.sortByColumn(sortCol, isAscent);
	}
    }

    public void mouseReleased(MouseEvent e) {
	int col = header.columnAtPoint(e.getPoint());

	Rectangle rect = header.getHeaderRect(col);
	Point mp = e.getPoint();
	if (Math.abs(mp.x - rect.x) > NO_SORT_SIZE &&
	    Math.abs(mp.x - rect.x - rect.width) > NO_SORT_SIZE) {
	    // -1 clears the pressed look; a release near a border leaves it set.
	    renderer.setPressedColumn(-1);
	    header.repaint();
	}
    }
}
