/*
 * Keeps an ordered list of welcome file names, created empty with the object, which callers extend
 * one at a time or by copying another list's entries, and read back through an iterator.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * A wrapper for accessing <welcome-file-list> element of web.xml
 */

public class WelcomeFileListMetaData extends XMLMetaData {

    private List welcomeFiles = new ArrayList();

    public Iterator getWelcomeFiles() {
        return welcomeFiles.iterator();
    }

    public void addWelcomeFile(String welcomeFile) {
        welcomeFiles.add(welcomeFile);
    }

    /**
     * Appends the other list's files after the current ones and keeps any duplicates; a null
     * argument is ignored.
     */
    public void addAll(WelcomeFileListMetaData wflmd) {
        if (wflmd != null) {
            this.welcomeFiles.addAll(wflmd.welcomeFiles);
        }
    }

    public String removeWelcomeFile(int index) {
        return (String)welcomeFiles.remove(index);
    }

    public void clearWelcomeFiles() {
        welcomeFiles.clear();
    }

}
