package solberel.kernel;

/**
 * A service attribute read from a descriptor: its lower-cased name and its value.
 */
public class AttributeHolder {

    private String name;
    private Object value;

    /**
     * Stored as given; the name is not lower-cased here.
     */
    public AttributeHolder(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
