/*
 * Filters numbered log lines passed in one at a time through readLine and keeps the accepted ones
 * for display. Callers set the range, line limit, direction and keywords first, then call readLine
 * for each line. Results are read back by index through getLineNumber and getLine, and
 * clearResults empties them without touching the filters. The direction decides which lines a
 * limit keeps: forward keeps the first accepted lines and backward keeps the last.
 */
package solberel.kernel.agents;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a LogFileViewer implementation.
 *
 */

public class LogFileView implements FileView {

    public static final int DIRECTION_FORWARD = 0;
    public static final int DIRECTION_BACKWARD = 1;
    
    private int direction = DIRECTION_FORWARD;

    private Integer startAt;
    private Integer endAt;
    private Integer maxLines;

    private String[] keywords;
    private boolean caseSensitive;

    private int totalLines = 0;
    /**
     * Parallel to lines: index i of each list holds the number and the text of the same accepted
     * line.
     */
    private List lineNumbers = new ArrayList();
    private List lines = new ArrayList();

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------
    public LogFileView() {
    }
	
    //-------------------------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------------------------
    public int getTotalLineCount() {
        return totalLines;
    }
	
    public int getLineCount() {
        return lineNumbers.size();
    }
	
    public int getLineNumber(int index) {
        return ((Integer)lineNumbers.get(index)).intValue();
    }
	
    public String getLine(int index) {
        return (String)lines.get(index);
    }
	
    public void clearResults() {
        totalLines = 0;
        lineNumbers = new ArrayList();
        lines = new ArrayList();
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
	
    public void setStartAt(int lineNumber) {
        startAt = new Integer(lineNumber);
    }
	
    public void clearStartAt() {
        startAt = null;
    }
	
    public void setEndAt(int lineNumber) {
        endAt = new Integer(lineNumber);
    }
	
    public void clearEndAt() {
        endAt = null;
    }
	
    public void setMaxLines(int maxLines) {
        this.maxLines = new Integer(maxLines);
    }
	
    public void clearMaxLines() {
        maxLines = null;
    }
	
    public void setKeywords(String[] keywords, boolean caseSensitive) {
        if (keywords != null) {
            // Keywords are copied into a new array, and lowercased up front when matching ignores
            // case, so readLine only has to lowercase the line.
            this.keywords = new String[keywords.length];
            this.caseSensitive = caseSensitive;
            if (!caseSensitive) {
                for (int i = 0; i < keywords.length; i++) {
                    this.keywords[i] = keywords[i].toLowerCase();
                }
            } else {
                for (int i = 0; i < keywords.length; i++) {
                    this.keywords[i] = keywords[i];
                }
            }
        } else {
            this.keywords = null;
        }
    }
	
    /*
     * Accepts the line if it lies in the configured range and contains all
     * keywords. Reading backward keeps only the last maxLines accepted lines.
     */
    public int readLine(int lineNumber, String line) {
        // Counted before any filter, so the total includes rejected lines.
        totalLines++;
        // Both bounds are inclusive, and a null bound leaves that side open.
        if ((startAt != null && lineNumber < startAt.intValue())
            || (endAt != null && lineNumber > endAt.intValue())) {
            return 0;
        }
		
        int numLinesAccepted = lineNumbers.size();
        // Forward reading stops accepting once maxLines lines are held, keeping the first ones. A
        // direction value other than the two constants applies no limit at all.
        if (direction == DIRECTION_FORWARD && maxLines != null 
            && numLinesAccepted >= maxLines.intValue()) {
            return 0;
        }
		
        boolean addLine = true;
        // Every keyword must occur as a substring; a single miss rejects the line.
        if (keywords != null) {
            if (caseSensitive) {
                for (int i = 0; i < keywords.length; i++) {
                    if (line.indexOf(keywords[i]) == -1) {
                        return 0;
                    }
                }
            } else {
                String matchLine = line.toLowerCase();
                for (int i = 0; i < keywords.length; i++) {
                    if (matchLine.indexOf(keywords[i]) == -1) {
                        return 0;
                    }
                }
            }
        }
		
        if (direction == DIRECTION_BACKWARD && maxLines != null 
            && numLinesAccepted >= maxLines.intValue()) {
            lineNumbers.remove(0);
            lines.remove(0);
        }
        lineNumbers.add(new Integer(lineNumber));
        lines.add(line);				
		
        // Returns 0 whether or not the line was kept.
        return 0;
    }

    public String toString () {
        StringBuffer buff = new StringBuffer();
        buff.append("Total Lines: " + totalLines + "\n");
        for (int i = 0; i < getLineCount(); i++) {
            buff.append(getLineNumber(i) + ": " + getLine(i) + "\n");
        }
        return buff.toString();
    }
}
