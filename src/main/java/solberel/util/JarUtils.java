package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import solberel.logger.Logger;

/**
 * JAR Utils.
 */
public class JarUtils {
  private static String[] manifests = {"Manifest.mf", "manifest.mf", "MANIFEST.MF"};

  /**
   * Private constructor.
   */
  private JarUtils() {
  }

  /**
   * Expands a JAR into a directory.  The JAR may actually be any kind of
   * ZIP file, and the destination directory should be empty before calling
   * this method.
   *
   * @param in Stream of the JAR to expand.
   * @param dir Destination directory.
   */
  public static void expandJar(InputStream in, File dir) throws IOException {
    if (!dir.exists()) {
      // -- Try to create the directory
      if (!dir.mkdirs()) {
        throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", dir.getAbsolutePath()));
      }
    } else if (!dir.isDirectory()) {
      // -- The destination dir is actually a file: can't do that
      throw new IllegalArgumentException(RB.getString(JarUtils.class, "JarUtils.ExpectedDirectory", dir.getAbsolutePath()));
    }

    // -- This is the directory we will put files in
    String expandPath = dir.getCanonicalPath();

    // Entries are copied 1024 bytes at a time; the buffer is reused across all entries.
    byte[] buf = new byte[1024];

    // -- Create the jar input stream
    ZipInputStream zin = new ZipInputStream(in);

    // -- Get the first entry
    ZipEntry entry = zin.getNextEntry();

    // -- Loop as long as there are more entries
    for (boolean hasMoreEntries = entry != null; hasMoreEntries; hasMoreEntries = entry != null) {
      // -- Save the current
      ZipEntry currEntry = entry;

      // -- Get the name of the current entry
      String name = entry.getName();

      // -- Create the string for the entry's file path
      String outPath = expandPath + File.separator + name.replace('/', File.separatorChar);

      // -- The entry must resolve to a location inside the destination directory
      if (!isInsideDirectory(expandPath, new File(outPath).getCanonicalPath())) {
        // The check compares canonical paths, so a name such as "../x" or one that reaches outside
        // through a symbolic link is rejected before anything is written. Entries already expanded
        // stay on disk.
        throw new IOException("Entry is outside of the target directory: " + name);
      }

      // -- Is it a directory?
      if (entry.isDirectory()) {
        // -- The entry is a directory: try to create it
        File outDir = new File(outPath);
        // An existing plain file with the entry's name is treated as a failure. An existing
        // directory is accepted as it is.
        if (outDir.isFile() || (!outDir.exists() && !outDir.mkdirs())) {
          throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", outDir.getAbsolutePath()));
        }
      } else {
        // -- It's a file: make sure the parent dirs exist
        int index = outPath.lastIndexOf(File.separatorChar);
        // Entries without a "/" still get a separator from the destination prefix, so index is -1
        // only when no separator is present at all.
        if (index != -1) {
          File outDir = new File(outPath.substring(0, index));
          if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", outDir.getAbsolutePath()));
          }
        }

        File outFile = new File(outPath);
        // An existing file at this path is overwritten without a check.
        FileOutputStream fout = new FileOutputStream(outFile);
        try {
          // The stream returns -1 at the end of the current entry, not at the end of the archive,
          // so each file gets exactly its own bytes.
          int numRead = zin.read(buf);
          while (numRead != -1) {
            fout.write(buf, 0, numRead);
            numRead = zin.read(buf);
          }
        } finally {
          fout.close();
        }
      }

      // -- We're done with this entry
      zin.closeEntry();

      // -- Get the next entry
      entry = zin.getNextEntry();
    }
  }

  /**
   * Returns true if the canonical path lies within the canonical base directory.
   */
  private static boolean isInsideDirectory(String basePath, String path) {
    // This lets an entry that resolves to the destination directory itself, such as "./", pass the
    // check.
    if (path.equals(basePath)) {
      return true;
    }
    // The separator is appended so that a sibling such as "/out2" does not count as inside "/out".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.startsWith(prefix);
  }

  /**
   * Expands a JAR into a directory.  The JAR may actually be any kind of
   * ZIP file, and the destination directory should be empty before calling
   * this method.
   *
   * @param jar JAR file to expand.
   * @param dir Destination directory.
   */
  public static void expandJar(File jar, File dir) throws IOException {
    // -- Make sure the jar is really a file
    if (!jar.exists()) {
      // Only existence is checked here. A directory passed as jar fails later, when the stream is
      // opened.
      throw new IllegalArgumentException(RB.getString(JarUtils.class, "JarUtils.NoSuchJar", jar.getAbsolutePath()));
    }

    // -- We'll use this to read the jar
    FileInputStream in = new FileInputStream(jar);
    try {
      // The stream is closed here even if expansion throws, because the stream-based overload
      // never closes what it is given.
      expandJar(in, dir);
    } finally {
      in.close();
    }
  }


  /**
   * Gets an ArrayList of paths with the classpath specified in the Manifest.
   */
  public static List getClasspathAttributes(URL url, ArrayList classpath, Logger logger, boolean warnIfMissing) {
    // Only file URLs are resolved. Any other protocol returns null, and the given classpath list
    // is ignored.
    if ("file".equals(url.getProtocol())) {
      File f = new File(url.getFile());
      return getClasspathAttributes(f, classpath, logger, warnIfMissing);
    }
    return null;
  }


  /**
   * Gets an ArrayList of paths with the classpath specified in the Manifest.
   */
  public static List getClasspathAttributes(File f, List classpath, Logger logger, boolean warnIfMissing) {
    // A plain file is read as a JAR. Anything else is treated as an expanded directory with a
    // META-INF manifest.
    Manifest manifest = null;
    String base = null;

    if (f.isFile()) {
      base = f.getParent();
      FileInputStream fis = null;

      try {
        base = f.getParent();
        fis = new FileInputStream(f);
        // The JarFile is what gets read. The separate FileInputStream is only opened and closed,
        // and a read failure leaves manifest null.
        JarFile jar = new JarFile(f);
        try {
          manifest = jar.getManifest();
        } finally {
          jar.close();
        }
      } catch (IOException ioe) {
        // Ignore
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException ioe2) {
            // Ignore
          }
        }
      }

    } else {
      File mFile = null;
      File metaDir = new File(f, "META-INF");
      if (metaDir.isDirectory()) {
        // Candidate names are tried in order, and the first one that is a regular file wins. On a
        // case-insensitive file system the first name already matches.
        for (int i = 0; (i < manifests.length) && (mFile == null); i++) {
          mFile = new File(metaDir, manifests[i]);
          if (!mFile.isFile()) {
            mFile = null;
          }
        }
      }

      if (mFile != null) {
        // For an expanded directory, Class-Path entries are relative to the directory itself. For
        // a JAR they are relative to its parent.
        base = f.toString();
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(mFile);
          manifest = new Manifest(fis);
        } catch (IOException ioe) {
          if (logger.isDebugEnabled()) {
            logger.logError(ioe);
          }
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException ioe2) {
              // Ignore
            }
          }
        }
      }
    }

    if (manifest != null) {
      Attributes attributes = manifest.getMainAttributes();
      if (attributes != null) {
        String s = attributes.getValue(Attributes.Name.CLASS_PATH);
        if (s != null) {
          File realBaseDir = null;
          try {
            if (base != null) {
              File baseCanon = new File(base).getCanonicalFile();
              if (baseCanon != null) {
                // realBaseDir is the fallback base used when an entry does not exist relative to
                // base.
                File realJar = URLUtil.getUnexpandedFile(baseCanon);
                if (realJar != null) {
                  realBaseDir = realJar.getParentFile();
                }
              }
            }
          } catch (IOException ioe) {
            if (logger.isDebugEnabled()) {
              logger.logError(ioe);
            }
          }

          // Class-Path is split on single spaces only, and runs of spaces yield no empty tokens.
          StringTokenizer st = new StringTokenizer(s, " ");
          while (st.hasMoreTokens()) {
            try {
              boolean found = false;

              String t = st.nextToken();
              // If base is null, for example a JAR with no parent path, this builds
              // "null/<entry>". The fallback below may still find the entry.
              File file = new File(base + File.separatorChar + t);

              // Try to canonicalize the path
              file = file.getCanonicalFile();

              if (file.exists()) {
                // The list is created only when the first entry is found. With no manifest or no
                // hits, the caller's list, possibly null, is returned unchanged.
                if (classpath == null) {
                  classpath = new ArrayList();
                }
                classpath.add(file);
                found = true;
              } else {
                if (realBaseDir != null) {
                  // Try relative to a real (non-expanded) jar directory.
                  File realFile = new File(realBaseDir, t);
                  if (realFile.exists()) {
                    if (classpath == null) {
                      classpath = new ArrayList();
                    }
                    classpath.add(realFile);
                    found = true;
                  }
                }
              }

              if (!found && warnIfMissing) {
                // The warning names the canonical path tried relative to base, not the fallback
                // path.
                logger.logWarning(RB.getString(JarUtils.class, "JarUtils.ClassPathNotFound", file, f));
              }
            } catch (Exception e) {
              if (logger.isDebugEnabled()) {
                logger.logError(e);
              }
            }
          }
        }
      }
    }

    return classpath;
  }


  /**
   * Gets an URL[] of paths with the classpath specified in the Manifest.
   */
  public static URL[] getClasspathURLs(URL url, Logger logger) {
    URL[] classpathURLs = null;

    List urls = getClasspathAttributes(url, null, logger, true);
    if (urls == null) {
      // A non-file URL or an empty result gives an empty array, never null.
      classpathURLs = new URL[0];
    } else {
      // The list holds File objects, as added by getClasspathAttributes. A conversion failure
      // leaves a null slot at that index.
      classpathURLs = new URL[urls.size()];
      Iterator iterator = urls.iterator();
      int i = 0;
      while (iterator.hasNext()) {
        try {
          File file = (File) iterator.next();
          classpathURLs[i] = file.toURL();

        } catch (MalformedURLException e) {
          if (logger.isDebugEnabled()) {
            logger.logError(e);
          }
        }
        i++;
      }
    }

    return classpathURLs;
  }


  /**
   * Returns true if the input stream is a JAR.
   */
  public static boolean isJar(InputStream is) {
    try {
      // The stream counts as a JAR only if a manifest or an entry is read, and the stream is
      // neither closed nor rewound. A caller cannot reuse is afterwards.
      JarInputStream jis = new JarInputStream(is);
      return jis.getManifest() != null || jis.getNextEntry() != null;
    } catch (IOException ioe) {
      return false;
    }
  }

}
