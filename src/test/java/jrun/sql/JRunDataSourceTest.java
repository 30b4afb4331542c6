package jrun.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jrun.servlet.Http;

import org.junit.Test;

import solberel.kernel.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A page of the default web application uses jdbc/samples: its pooled connections keep what
 * they write, and one enlisted in a user transaction that rolls back keeps nothing.
 */
public class JRunDataSourceTest {

    @Test
    public void servesConnectionsAndEnlistsThemInTransactions() throws Exception {
        TestServer.start();
        Pattern counts = Pattern.compile("visits (\\d+), sum (\\d+)");
        // the web applications deploy once the server has started
        long end = System.currentTimeMillis() + 60000;
        // Polls every half second for up to a minute. Past that the loop just ends, and the page
        // checks below fail.
        while (Http.get("/index.html").status != 200 && System.currentTimeMillis() < end)
            Thread.sleep(500);
        // Two visits, so the second shows the equality still holds after a rolled-back
        // transaction.
        for (int i = 0; i < 2; i++) {
            Http page = Http.get("/jsp/datasource.jsp");
            assertEquals(page.body, 200, page.status);
            Matcher m = counts.matcher(page.body);
            assertTrue(page.body, m.find());
            // each visit adds 1 outside the transaction; the 100 inside it is rolled back
            assertEquals(m.group(1), m.group(2));
            assertTrue(page.body.indexOf("database H2") > 0);
        }
    }
}
