/*
 * Reads a log file on a background thread into one string, with each line followed by the dialog's
 * NEWLINE. It then appends the text to the GUILogDialog in a single call and scrolls to the
 * bottom. Any failure shows a message dialog with the file's absolute path.
 */
package solberel.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JOptionPane;

import solberel.util.RB;

class LoadThread extends Thread {
    private GUILogDialog dlg;
    private File logFile;

    public LoadThread(GUILogDialog dlg, File logFile) {
	this.dlg = dlg;
	this.logFile = logFile;
    }    

    public void run() {
	try {
	    StringBuffer strbuf = new StringBuffer();
	    BufferedReader frw = new BufferedReader(new FileReader(logFile));
	    String str;
	    
	    while ((str = frw.readLine()) != null) {
		strbuf.append(str + dlg.NEWLINE);
	    }
	    frw.close();
	    dlg.append(strbuf.toString());
	    dlg.scrollToBottom();
	} catch (Exception e) {
	    JOptionPane.showMessageDialog(dlg,
					  RB.getString(this,"GUILogDialog.logFileReadError",
						       logFile.getAbsolutePath()));
	}
    }       
}
