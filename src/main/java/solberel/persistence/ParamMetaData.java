package solberel.persistence;

import solberel.xml.XMLMetaData;

/**
 * A statement parameter: the bean field it takes its value from and its JDBC type name, or
 * "default" when the driver picks the type.
 */
public class ParamMetaData extends XMLMetaData {

    /**
     * Both fields stay null until the descriptor sets them; nothing here supplies "default" for
     * the type.
     */
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
