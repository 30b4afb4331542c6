/*
 * Shared, mutable map from an upper-cased vendor name plus one of the suffix constants to an
 * implementation class name.
 */
package solberel.persistence.greylock;

import java.util.HashMap;
import java.util.Map;

public class ClassMappings {

    public static final String SEQUENCER = "_SEQUENCER";
    public static final String DBSCHEMA = "_DBSCHEMA";
    public static final String DBINVOKER = "_DBINVOKER";

    public static Map mappings = new HashMap();
}
