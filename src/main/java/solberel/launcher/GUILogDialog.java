/*
 * A non-modal dialog that shows either a short message or a log file's contents above an OK button
 * that disposes it. The private constructor lays out the panels, packs, centres and shows the
 * window, then fills the text. It packs again afterwards so the size follows the row count chosen
 * by setText or loadFile. File contents are read by a LoadThread that is given this dialog, and
 * append and scrollToBottom let outside code add text and jump to the end.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import solberel.util.RB;

public class GUILogDialog extends JDialog {

	public static String NEWLINE = System.getProperty("line.separator");
	private JTextArea txtArea = null;
	private JScrollPane scroll = null;
	private JButton okBtn = null;
	private String title;

	public GUILogDialog(Frame fr, String title, File log) {
		this(fr, title, null, log);
	}

	public GUILogDialog(Frame fr, String title, String message) {
		this(fr, title, message, null);
	}

	private GUILogDialog(Frame fr, String title, String message, File log) {
		super(fr, title, false);
		this.title = title;
		txtArea = new JTextArea();
		txtArea.setColumns(80);

		scroll = new JScrollPane(txtArea);
		okBtn = new JButton(RB.getString(GUILogDialog.class, "GUILogDialog.okButton"));
		txtArea.setBorder(BorderFactory.createEmptyBorder());

		txtArea.setWrapStyleWord(true);
		txtArea.setEditable(false);
		txtArea.setLineWrap(true);
		txtArea.setOpaque(true);
		scroll.setBorder(BorderFactory.createEmptyBorder());

		JPanel mainPanel = new JPanel();
		// A log fills the window edge to edge, while a message gets a 10-pixel margin on every
		// side.
		if (log != null)
			mainPanel.setBorder(BorderFactory.createEmptyBorder());
		else
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		mainPanel.setLayout(new BorderLayout());
		JPanel btnPanel = new JPanel();

		btnPanel.setBackground(GUIView.getJRunDarkColor());
		btnPanel.add(okBtn);
		mainPanel.add("Center", scroll);
		mainPanel.add("South", btnPanel);

		setContentPane(mainPanel);

		addUIListeners();
		pack();
		centerWindow(this);
		setVisible(true);
		// A non-null log takes priority over message. When both are null, the text area stays
		// empty.
		if (log != null) {
			loadFile(log);
		} else if (message != null) {
			setText(message);
		}
		pack();
	}

	public void addUIListeners() {
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		});
	}

	public void setText(String text) {
		txtArea.setRows(5);

		// A message gets 5 rows and the content pane's background colour, while loadFile uses 25
		// rows on white.
		txtArea.setBackground(getContentPane().getBackground());

		txtArea.setText(GUILogDialog.NEWLINE + text);
	}

	public void loadFile(File logFile) {
		// Clears any earlier text before the loader starts.
		txtArea.setText("");

		txtArea.setBackground(Color.white);

		txtArea.setRows(25);
		setTitle(title + " - " + logFile.getAbsolutePath());
		// The file is read on a separate thread, so this method returns before loading finishes.
		LoadThread loader = new LoadThread(this, logFile);
		loader.start();
	}

	public static void centerWindow(Window win) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int xpos = (d.width - win.getSize().width) / 2;
		int ypos = (d.height - win.getSize().height) / 2;
		win.setLocation(xpos, ypos);
	}

	public void append(String text) {
		txtArea.append(text);
	}

	public void scrollToBottom() {
		// Setting the value to the scroll bar's maximum brings the last lines into view.
		int scrollBarMax = scroll.getVerticalScrollBar().getMaximum();
		scroll.getVerticalScrollBar().setValue(scrollBarMax);
		repaint();
	}
}
