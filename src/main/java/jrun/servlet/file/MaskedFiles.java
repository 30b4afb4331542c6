package jrun.servlet.file;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class MaskedFiles {

	private Set maskedFolders;
	private Set maskedExtns;

	private static MaskedFiles defaultMaskedFile = null;
	private static Set defaultMaskedFolders;
	private static Set defaultMaskedExtns;
	
	/**
	 * A null string gives a null set, which means defaults only; an empty string gives an empty
	 * set, which still gets the default folders but masks no extensions.
	 */
	public MaskedFiles(String maskedFolders, String maskedExtns) {
		this(tokenize(maskedFolders), tokenize(maskedExtns));
	}
	
	public MaskedFiles(Set maskedFolders, Set maskedExts) {
		super();
		this.maskedFolders = maskedFolders;
		this.maskedExtns = maskedExts;
		if (this.maskedFolders != null) {
			// The configured folders always get WEB-INF and META-INF added; configured extensions
			// replace the default extensions instead of adding to them.
			this.maskedFolders.addAll(MaskedFiles.getDefaultMaskedFolders());
		}
	}
	
	/**
	 * Returns the default MaskedFiles
	 * @return MaskedFiles with default folders and extensions
	 */
	public static synchronized MaskedFiles getDefaultMaskedFiles() {
		// Synchronized so that only one shared default instance is created.
		if(MaskedFiles.defaultMaskedFile == null) {
			Set folders = MaskedFiles.getDefaultMaskedFolders();
			Set exts = MaskedFiles.getDefaultMaskedExtensions();
			MaskedFiles.defaultMaskedFile = new MaskedFiles(folders, exts);	
		}
		return MaskedFiles.defaultMaskedFile;
	}
	
	private static Set getDefaultMaskedExtensions() {
		// These lazy initializers are not synchronized on their own. A race can only build an
		// equal set twice.
		if(MaskedFiles.defaultMaskedExtns == null) {
			defaultMaskedExtns = new HashSet(5);
			defaultMaskedExtns.add(".java");
			defaultMaskedExtns.add(".jsp");
			defaultMaskedExtns.add(".cfm");
			defaultMaskedExtns.add(".cfml");
			defaultMaskedExtns.add(".classes");
		}
		return defaultMaskedExtns;
	}
	
	private static Set getDefaultMaskedFolders() {
		if(MaskedFiles.defaultMaskedFolders == null) {
			MaskedFiles.defaultMaskedFolders = new HashSet(2);
			MaskedFiles.defaultMaskedFolders.add("WEB-INF");
			MaskedFiles.defaultMaskedFolders.add("META-INF");
		}
		return MaskedFiles.defaultMaskedFolders;
	}
	
	/**
	 * 
	 * @return Set containing the folders that are masked
	 */
	public Set getMaskedFolders() {
		return (this.maskedFolders == null
				 ? MaskedFiles.getDefaultMaskedFolders() 
				 : this.maskedFolders);
		
	}
	
	/**
	 * 
	 * @return Set containing the file extensions that are masked
	 */
	public Set getMaskedExtns() {
		return (this.maskedExtns == null
				 ? MaskedFiles.getDefaultMaskedExtensions()
				 : this.maskedExtns);
	}
	
	/**
	 * Splits a comma separated list into a set.
	 * 
	 * @param value the list, e.g. <code>".jsp,.java"</code>
	 * @return null if <code>value</code> is null, an empty set if it is
	 *     empty or only whitespace, otherwise the set of its entries
	 */
	private static Set tokenize(String value) {
        if(value == null) {
			return null;
		}
     
		value = value.trim();
		if(value.length() == 0) {
			return new HashSet();
		}

        Set set = new HashSet();
        StringTokenizer st = new StringTokenizer(value, ",");
        while(st.hasMoreTokens()) {
            String nextExtn = st.nextToken();
			if (File.separatorChar == '\\') {
				// Tokens are neither trimmed nor checked for a leading dot. On Windows-style
				// systems they are lower-cased to match the lower-cased extension in isMasked.
				nextExtn = nextExtn.toLowerCase();
			}
            set.add(nextExtn);
        }
        return set;		
	}
	
}
