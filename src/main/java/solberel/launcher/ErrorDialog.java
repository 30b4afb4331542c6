/*
 * Shows a non-modal dialog with a caller's description followed by the stack trace of a Throwable,
 * one trace line per row. An OK button disposes the dialog, and centerWindow places any window
 * using its current size.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import solberel.util.RB;

public class ErrorDialog extends JDialog {
	private JTextArea txtArea = null;
	private JScrollPane scroll = null;
	private JButton okBtn = null;
	private String errorDesc;
	
	/**
	 * Order matters here: pack must run before centerWindow, which reads the packed size, and the
	 * text is filled in only after the dialog is shown.
	 */
	public ErrorDialog(Frame fr, String title, String errorDesc, Throwable t) {
		super(fr, title, false);		
		this.errorDesc = errorDesc;
		txtArea = new JTextArea(15, 120);
		scroll = new JScrollPane(txtArea);
		okBtn = new JButton(RB.getString(GUILogDialog.class, "GUILogDialog.okButton"));
		txtArea.setBorder(BorderFactory.createLoweredBevelBorder());
		txtArea.setWrapStyleWord(true);
		txtArea.setEditable(false);
		txtArea.setLineWrap(true);
		txtArea.setOpaque(false);
			
		getContentPane().setLayout(new BorderLayout());
		JPanel btnPanel = new JPanel();
		btnPanel.setBackground(GUIView.getJRunDarkColor());			
		btnPanel.add(okBtn);
		getContentPane().add("Center", scroll);
		getContentPane().add("South", btnPanel);		
		addUIListeners();
		pack();
		centerWindow(this);
		setVisible(true);	
		loadError(t);
	}
	
	public void addUIListeners() {
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		});		
	}	
	
	private void loadError(Throwable t) {
		// The description replaces any earlier text. If t is null, printStackTrace throws, the
		// empty catch swallows it and only the description remains.
		txtArea.setText(errorDesc + GUIView.NEWLINE);
		try {
			StringWriter strbuf = new StringWriter();			
			PrintWriter prw = new PrintWriter(strbuf);
			t.printStackTrace(prw);
			String text = strbuf.toString();
			strbuf.close();
			prw.close();
			// Each character of GUIView.NEWLINE is a delimiter and runs of them count as one, so
			// blank lines in the trace are dropped.
			StringTokenizer st = new StringTokenizer(text,	GUIView.NEWLINE);
			while (st.hasMoreTokens())
				txtArea.append(st.nextToken() + GUIView.NEWLINE);
			scroll.getVerticalScrollBar().setValue(0);	
			repaint();
		} catch (Exception e) {}
	}
	
	public static void centerWindow(Window win) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 1920x1080 screen and an 800x400 window give (560, 340). A window larger than
		// the screen gets a negative offset.
		int xpos = (d.width - win.getSize().width) / 2;
		int ypos = (d.height - win.getSize().height) / 2;
		win.setLocation(xpos, ypos);		
	}	
}
