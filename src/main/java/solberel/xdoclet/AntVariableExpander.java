package solberel.xdoclet;

import java.util.Properties;

/**
 * Simple utility to expand Ant variable references in a given string.
 *
 * Example:  suppose we have the following var
 *   v1 = x${v2}z
 *   v2 = y
 * We expand v1 and produce
 *   v1 expanded = xyz
 *
 */
class AntVariableExpander {
    /**
     * Null input or null properties return the input unchanged.
     */
    public static String expand(String strIn, Properties props)  {
	if (strIn == null || props == null) {
	    return strIn;
	}
	return expand(strIn, props, 0);
    }

    
    // We loop to replace variable references in the string,
    // searching again from the work offset after each step.
    private static String expand(String strIn, Properties props, int workOffset)  {
	while (true) {
	int escStartOffset = strIn.indexOf(ESC_BEGIN_STR, workOffset);
	if (escStartOffset == -1) {
	    return strIn;
	}
	
	// The closing brace is searched from the opening one, so "${a${b}" gives the candidate "a${b".
	int escEndOffset = strIn.indexOf(ESC_END_STR, escStartOffset);
	if (escEndOffset == -1) {
	    // Found '${', but no matching '}'
	    // Need to advance the work offset and search again
	    workOffset = escStartOffset + ESC_BEGIN_LEN;
	    continue;
	}

	// OK, found what might be a variable - ${foo}
	String candidate = strIn.substring(escStartOffset + ESC_BEGIN_LEN, escEndOffset);

	String match = props.getProperty(candidate);
	if (match == null) {
	    // Didn't find a variable match.  advance work offset
	    workOffset = escEndOffset + ESC_END_LEN;
	    continue;
	}

	// We found a variable match and we will replace it with our property
	// First we capture the current value of the src string, 
	// up to the location of the variable start.
	// Then, we append the value of the variable replacement.
	// We conclude with the remainder of the original string
	// Note: The search resumes at the variable start, so that the replacement may be searched for more matches.
	StringBuffer buf = new StringBuffer(128);
	buf.append(strIn.substring(0, escStartOffset));
	buf.append(match);
	buf.append(strIn.substring(escEndOffset + ESC_END_LEN));
	strIn = buf.toString();
	// Resuming at the start of the replacement lets nested references expand, e.g. v1 = x${v2}z
	// with v2 = ${v3} and v3 = y gives xyz; a value that refers to itself never ends.
	workOffset = escStartOffset;
	}
    }

    private static final String ESC_BEGIN_STR = "${";
    private static final int ESC_BEGIN_LEN = ESC_BEGIN_STR.length();
    private static final String ESC_END_STR = "}";
    private static final int ESC_END_LEN = ESC_END_STR.length();
}
