/*
 * Reports whether the resource behind a deployment URL has changed or still exists. It compares a
 * last-modified time taken at construction with one read afresh. For file URLs the constructor
 * rebuilds the URL with a ResourceURLStreamHandler, so every later connection opened from it goes
 * through that handler. getTimeStamp and exists each open a new connection from the kept URL and
 * disconnect http ones. Equality and toString both use the URL's string form.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;

import solberel.resource.ResourceURLStreamHandler;

class WatchedURL extends WatchedDeployment
{
    /**
     * Baseline set once in the constructor, and nothing in this class resets it, so changed()
     * always measures against the time the URL was first seen.
     */
    private long originalLastChangedTime;

    private long pointerLastChangedTime;

    private URLConnection watchedURL;

    public WatchedURL(URL url, Collection modules,
                      J2EEModuleFactory moduleFactory,
                      File config)
        throws IOException
    {
        super(url, modules, moduleFactory, config);

        URLStreamHandler ush = new ResourceURLStreamHandler();

        if("file".equals(url.getProtocol()))
        {
            watchedURL = new URL("file", null, 0, url.getFile(), ush)
                .openConnection();
        }
        else
        {
            watchedURL = url.openConnection();
        }

        // This must run after watchedURL is assigned, because getTimeStamp opens its connection
        // from that field's URL.
        originalLastChangedTime = getTimeStamp();
    }

    long getTimeStamp() throws IOException
    {
        URLConnection connection = watchedURL.getURL().openConnection();
        // URLConnection returns 0 when the last-modified time is unknown, so such a resource reads
        // 0 every time and never counts as changed.
        long lastModified = connection.getLastModified();
        if(connection instanceof HttpURLConnection)
        {
            ((HttpURLConnection) connection).disconnect();
        }
        return lastModified;
    }

    public boolean changed() throws IOException
    {
        boolean changed = false;

        // Any difference counts, not just a later time: a baseline of 2000 and a new reading of
        // 1500 also gives true.
        changed = (originalLastChangedTime != getTimeStamp());

        return changed;
    }

    public boolean equals(Object otherURL)
    {
        boolean result = false;

        if(otherURL instanceof WatchedURL)
        {
            WatchedURL watchedURL = (WatchedURL) otherURL;

            if(watchedURL.toString().equals(toString()))
            {
                result = true;
            }
        }

        return result;
    }

    public boolean exists()
    {
        boolean exists = false;

        try
        {
            // Opens a fresh connection on each call instead of reusing the watched one, so the
            // check reflects the resource's current state; an http connection is closed again, as
            // no request is sent on it and the web server would wait for one.
            URLConnection connection = watchedURL.getURL().openConnection();
            connection.connect();
            if(connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }

            exists = true;
        }
        catch(IOException ioException)
        {
            // Any IOException from connecting, such as a missing file or a refused connection, is
            // reported as the resource not existing.
            exists = false;
        }

        return exists;
    }

    public String toString()
    {
        return watchedURL.getURL().toString();
    }
}
