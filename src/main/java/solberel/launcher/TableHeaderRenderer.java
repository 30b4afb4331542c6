/*
 * Renders table header cells with the shared system control background. The cell whose view index
 * equals the last model column skips the SortButtonRenderer rendering and shows only the value's
 * text.
 */
package solberel.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.border.Border;

import solberel.launcher.utils.SortButtonRenderer;

public class TableHeaderRenderer extends SortButtonRenderer {
    private Font normalFont;
    private Font boldFont;
    protected static Border headerBorder;
    private static Color headerColor = SystemColor.control;

    /**
     * From the TableCellRenderer interface
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,	
                                                   int col) {
	Component c;
	// Compares the view index col against the model's column count. For example, with 4 model
	// columns, col 3 shows plain text, which is empty for a null value; every other column goes to
	// the superclass.
	if (col==table.getModel().getColumnCount()-1) {
	    setText((value == null) ? "" : value.toString());
	    c = this;
	} else {
	    c = super.getTableCellRendererComponent(table, value, isSelected, 
						    hasFocus, row, col);
	}
	// Applied in both branches, so the plain last column and the sort-button columns share one
	// background.
	c.setBackground(headerColor);
	return c;
    }
}
