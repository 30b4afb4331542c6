/*
 * Shared constants: the package's own negative type codes, which CFODBColumnMetaData maps to Java
 * classes and SQL literals, plus the table, column and keyword names used to build SQL.
 */
package solberel.persistence.greylock;

public interface Const {

    /**
     * ID = "$JRunID"
     */
    String ID = "$" + "JRunID";   
    String INSTANCE = "JRunID";
    /**
     * The codes are negative and distinct, so the 0 that CFODBMetaData.getTypeCode returns never
     * matches one.
     */
    int BYTE = -5;
    int BIT = -10;
    int SHORT = -15;
    int INTEGER = -20;
    int BIGINT = -30;
    int FLOAT = -40;
    int DOUBLE = -50;
    int VARCHAR = -60;
    int CHAR = -70;
    int TIMESTAMP = -80;
    int BLOB = -90;
    int TYPE_FORGE_IDS = 10;
    /**
     * DBForgeFactory passes this as the increment when it creates its sequencer.
     */
    int INSTANCE_FORGE_IDS = 500;

    String SEARCHABLE = "searchable";
    String ARRAYED = "arrayed";
    String NAME = "name";
    String PARENT = "parent";
    String INCREMENT = "increment";
    String TYPE_ID = "typeID";
    String PROPERTY_ID = "propertyTypeID";
    String INSTANCE_ID = "instanceID";
    String RELATION_ID = "relationID";
    String UNDERSCORE = "_";
    String SOURCE = "source";
    String SINK = "sink";
    String VIEW = "_view";
    String INDEX = "index";
    String INTERNALID = "internalID";

    String INSTANCE_TABLE = "jrun_insts";
    String TYPE_TABLE = "jrun_types";
    String ID_TABLE = "jrun_id";
    String PROPERTY_TABLE = "jrun_props";

    String SEQUENCE_PROCEDURE = "get_next_sequence";
}
