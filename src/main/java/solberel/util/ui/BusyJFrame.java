package solberel.util.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JFrame;

/**
 * A frame that can be marked busy: it then shows the wait cursor and ignores the mouse.
 */
public class BusyJFrame extends JFrame
{
    public BusyJFrame(String title)
    {
        super(title);
        // the glass pane swallows mouse events while it is visible
        getGlassPane().addMouseListener(new MouseAdapter() {});
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void setBusy(boolean busy)
    {
        getGlassPane().setVisible(busy);
    }
}
