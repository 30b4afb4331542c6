package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A set of utility methods for dealing with Zip files.  
 *
 */
public class ZipTool {

  final static String _sep = System.getProperty("file.separator");

  private ZipTool() {
    // private constructor to enforce utility class
    super();
  }

  public static void unZipToPath(String fName, String destPath) throws Exception {
    try {
      String inFilename = destPath + fName;
      
      ZipInputStream in = new ZipInputStream(new FileInputStream(fName));
      ZipEntry entry = null;
      byte[] buf = new byte[1024];
      int len;
      // Entries are written in archive order; a directory entry only creates directories.
      while ((entry = in.getNextEntry()) != null) {
	// create the parent directories of the entry
	String path = destPath+_sep+getZipEntryPath(entry);
	// Each write target is checked against the destination directory, so an entry whose name
	// climbs out with ".." fails with an IOException.
	File tmp = resolveInside(destPath, path);
	if (!tmp.exists())
	  tmp.mkdirs();
	if (!entry.isDirectory()) {
	  OutputStream out = new FileOutputStream(resolveInside(destPath, destPath+_sep+entry));
	  while ((len = in.read(buf)) > 0) {
	    out.write(buf, 0, len);
	  }
	  out.close();
	}
      }
      in.close();
    } catch(IOException e) {
      throw new Exception(e.getMessage());
    }
  } 


  private static String getZipEntryPath(ZipEntry entry) {
    // Splits on both slash kinds and drops the last token, so "a/b/c.txt" gives "a" + sep + "b" +
    // sep, the entry's parent directory.
    StringTokenizer sTok = new StringTokenizer(entry.toString(),"\\/");
    StringBuffer path = new StringBuffer();
    String s = null;
    while (sTok.hasMoreElements()) {
      s = sTok.nextToken().toString();
      if (sTok.hasMoreElements())
	path.append(s+_sep);
    }
    return path.toString();
  }


  private static File resolveInside(String destPath, String path)
    throws IOException {
    File file = new File(path);
    // Canonical paths resolve ".." and links before comparing; the trailing separator in the
    // prefix stops "/dest2" from passing as inside "/dest".
    String base = new File(destPath + _sep).getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    // The destination itself is allowed, which covers entries at the archive root whose parent
    // path is empty.
    if (!target.equals(base) && !target.startsWith(prefix)) {
      throw new IOException("Zip entry is outside of the destination directory: " + path);
    }
    return file;
  }


  /**
   * UnZip a single file from a zip archive
   * @param zipFile String name of Zip file
   * @param destPath String output path to unzip File to
   * @param zipEntryPath String path from top of zip archive to file to unzip
   */
  public static void unZipSingleFile(String zipFile, String destPath, 
				     String zipEntryPath) 
    throws Exception {
    ZipInputStream in = null;
    ZipEntry entry = null;
    OutputStream out = null;
    boolean found = false;
    try {
      in = new ZipInputStream(new FileInputStream(zipFile));
      byte[] buf = new byte[1024];
      int len;
      String tmpZipEntryPath;
      while ((entry = in.getNextEntry()) != null) {
	// Names are matched case-insensitively after turning backslashes into slashes, since entry
	// names use "/".
	tmpZipEntryPath = zipEntryPath.replace('\\', '/');
	if (tmpZipEntryPath.equalsIgnoreCase(entry.getName())) {

	  String path = destPath+_sep+getZipEntryPath(entry);
	  File tmp = resolveInside(destPath, path);
	  if (!tmp.exists())
	    tmp.mkdirs();
	  
	  if (!entry.isDirectory()) {
	    out = new FileOutputStream(resolveInside(destPath, destPath+_sep+entry));
	    while ((len = in.read(buf)) > 0) {
	      out.write(buf, 0, len);
	    }
	  }
	  found = true;
	  // Only the first matching entry is extracted.
	  break;
	}
      } 
    }  catch(Exception e) {
      throw new Exception(e.getMessage());
    } finally {
      if (in != null)
	in.close();
      
      if (out != null)
	out.close();
    }

    // Reported after the streams are closed, when the whole archive held no matching entry.
    if (!found) {
      throw new Exception(RB.getString(ZipTool.class, "ZipTool.FileNotFound",
				       zipEntryPath));
    } 
  }


  
  /**
   * This method is a helper function for zipDir
   */
  private static void zipDirectory(String path, ZipOutputStream _out, 
				   String _fName, int origPathLength)
    throws Exception {
    try {
      File f = new File(path);
      if(f.isDirectory()){
	File []fs = FileUtils.listFiles(f);
	String pth; 
	for(int i=0; i<fs.length; i++) {
	  if(fs[i].isDirectory()) {
	    // Subdirectories recurse with the same prefix length, so names stay relative to the top
	    // directory.
	    zipDirectory(fs[i].getPath().replace('\\', '/'), _out, _fName, origPathLength);
	  } else {
	    pth = fs[i].getPath();
	    // Skips the output file itself when it lies inside the tree being zipped, so the archive
	    // does not include itself.
	    if(!pth.equals(_fName)) {
	      // set up the input stream for the input file
	      FileInputStream in = new FileInputStream(pth);
	      
	      // create a new zip entry
	      _out.putNextEntry(new ZipEntry(pth.substring(origPathLength+1).replace('\\','/')));
	      
	      // copy the file to the zip file
	      byte[] buf = new byte[1024];
	      int len;
	      while ((len = in.read(buf)) > 0) {
		_out.write(buf, 0, len);
	      }
	      
	      // done with this file, go on to the next one
	      _out.closeEntry();
	      in.close();
	    }
	  }
	}
      }
    } catch(Exception e) {
	throw new Exception(e.getMessage());
    }      
  }
  
  /**
   *  This method zips up a directory tree
   *  @param path   String  source directory to zip up
   *  @param _fName String  name of the zip file to create
   *  @param overWrite boolean 
   */
  public static void zipDir(String path, String _fName, boolean overWrite) 
    throws Exception {
    try {
      File file = new File(_fName);
      // An existing archive is replaced only when overWrite is true.
      if(file.exists() && !overWrite) 
	throw new Exception(RB.getString(ZipTool.class, "ZipTool.FileExists",
					 _fName));
      ZipOutputStream _out = new ZipOutputStream(new FileOutputStream(file));
      zipDirectory(path, _out, _fName, path.length());
      _out.close();
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }
  

  public static void main(String[] args) {
    try {
      ZipTool.zipDir("d:\\temp","d:\\foo.zip", false);
    } catch(Exception e) {
      System.out.println(e.getMessage());
    }
  }
}
