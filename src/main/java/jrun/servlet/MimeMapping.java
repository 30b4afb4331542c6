/*
 * Holds one pair of file extension and MIME type. The extension is stored in lower case, so "GIF"
 * and "gif" match, and toString gives "gif=image/gif".
 */
package jrun.servlet;

public class MimeMapping
{
    private String ext;
    private String type;

    public MimeMapping() {
    }

    public MimeMapping(String ext, String type) {
        setExtension(ext);
        setType(type);
    }

    public void setExtension(String ext) {
	if (ext != null)
	    ext = ext.toLowerCase();
        this.ext = ext;
    }

    public String getExtension() {
        return ext;
    }


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return ext + "=" + type;
    }
}
