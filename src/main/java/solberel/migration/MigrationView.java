package solberel.migration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import solberel.util.FileUtils;
import solberel.util.RB;

/**
 * Writes the migration report to the console and to an HTML file.
 */

public class MigrationView {
    private PrintWriter html;
    private File htmlFile;

    /* Initializes the HTML report, copying any old copies out of the way */
    public MigrationView(String base) throws IOException {
        htmlFile = new File(base + "migration.html");

        /* If there is a pre-existing version of the file, copy it to the
           first free numbered name */
        File tempFile = htmlFile;
        int r = 0;

        // Example: if migration.html and migration.html.1 exist, the loop stops at
        // migration.html.2 with r = 2.
        while (tempFile.exists())
            tempFile = new File(base + "migration.html." + (++r));

        // r stays 0 only when no report exists yet, so nothing is copied then.
        if (r > 0) {
            System.out.println(RB.getString(this, "MigrationView.RenamingMigration", tempFile));
            FileUtils.copyFile(htmlFile, tempFile);
        }

        // FileWriter truncates the report, so earlier content survives only in the numbered copy
        // made above.
        html = new PrintWriter(new BufferedWriter(new FileWriter(htmlFile)));
    }

    /* Announce the report and write the HTML header */
    public void begin() {
        System.out.println("");
        System.out.println(RB.getString(this, "MigrationView.Begin"));
        System.out.println(RB.getString(this, "MigrationView.ReportAvailable", htmlFile));
        System.out.println("");

        this.print("<html><head><title>JRun 3.x to 4.0 Migration</title>");
        this.print("<link rel=\"StyleSheet\" href=\"lib/jrunstyles.css\"></head>");
        this.print("<body><h1>" + RB.getString(this, "MigrationView.Title") + "</h1><br><hr>");
    }

    /* Close pending elements, close writer. */
    public void end() {
        this.println(RB.getString(this, "MigrationView.Completed", new Date()));
        this.println("</body></html>");

        // Output after this goes to a closed PrintWriter, which drops it without throwing, so
        // end() must be the last call.
        html.close();

        System.out.println("");
        System.out.println(RB.getString(this, "MigrationView.Finished"));
        System.out.println(RB.getString(this, "MigrationView.FurtherInfo", htmlFile));
        System.out.println("");
    }

    /* Print HTML for the given section title */
    public void sectionBegin(String name) {
        // print, not println, so the text from sectionEnd finishes this console line.
        System.out.print(name + "... ");
        this.print("<h2>" + name + "</h2><p><br>");
    }

    /* Close section HTML */
    public void sectionEnd() {
        System.out.println(RB.getString(this, "MigrationView.Done"));
        this.print("<hr>");
    }

    /* Pass-thru to the PrintWriter used to generate the page */
    public void print(String line) {
        // Every call ends a line in the file; only println adds a visible break.
        html.println(line);
    }

    /* Write the line and a <br> to the HTML page. */
    public void println(String line) {
        this.print(line + "<br>");
    }

    /* Write a warning to the HTML page */
    public void warning(String message) {
        this.print("<font color=\"800000\">" + message + "</font><p>");
    }

    /* In the case of an uncaught exception, print the output,
       as well as the trace, to the report page */
    public void error(Exception e) {
        this.error(RB.getString(this, "MigrationView.Exception"), e);
    }

    /* Print the error message to the console and the report */
    public void error(String error) {
        this.error(error, null);
    }
    
    /* Print the error message and exception to the console and the report */
    public void error(String error, Exception e) {
        System.out.println(error);
        if (e != null) {
            e.printStackTrace();
        }

        // The pre block stays open until the trace is written, so the trace keeps its line breaks
        // on the page.
        this.println("<font color=\"#FF0000\">" + error + "<p><pre>");

        if (e != null) {
            e.printStackTrace(html);
        }

        this.println("</pre></font><p>");
        
        /* Make sure this last output isn't swallowed. */
        html.flush();
    }
}
