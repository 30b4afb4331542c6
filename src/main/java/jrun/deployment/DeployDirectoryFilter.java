package jrun.deployment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Accepts directories and deployable archives found in a deploy directory,
 * skipping names that match an exclusion pattern.
 * 
 */
public class DeployDirectoryFilter
    implements
    FilenameFilter
{
    List excludes = new ArrayList();
    List includes = new ArrayList();

    public DeployDirectoryFilter()
    {
        // Patterns to exclude
        this.excludes.add("SERVER-INF");
        // Patterns to include (everything else will be excluded)
        this.includes.add(".ear");
        this.includes.add(".war");
        this.includes.add(".jar");
        this.includes.add(".rar");
        this.includes.add(".zip");
    }

    /**
     * @param name
     *            file name
     * @param dir
     *            containing directory
     */
    public boolean accept(File dir, String name)
    {
        // A directory is accepted unless its name ends with an exclusion pattern; a plain file
        // needs a matching extension too.
        boolean accepted = false;
        boolean inc = false;
        boolean exc = false;
        // check for exclusion pattern
        Iterator iterator = this.excludes.iterator();
        String pattern;
        while (iterator.hasNext())
        {
            pattern = (String) iterator.next();
            // The match is a case-sensitive suffix test, so "app.EAR" is rejected and any name
            // ending in "SERVER-INF" is excluded, file or directory.
            if (name.endsWith(pattern))
                exc = true;
        }
        // check major filters
        if (!exc)
        {
            // The file system is only touched for names that passed the exclusion check.
            File file = new File(dir, name);
            accepted = file.isDirectory();
            // Check inclusion patterns
            if (!accepted)
            {
                iterator = this.includes.iterator();
                while (iterator.hasNext())
                {
                    pattern = (String) iterator.next();
                    if (name.endsWith(pattern))
                        inc = true;
                }
            }
        }
        // Return result
        return accepted || (inc && !exc);
    }
}
