package jrun.ejb.beans;

/** Test bean: a CMP 1.1 entity bean; the container stores its public fields. */
public class ProductBean extends EntityAdapter {
    /**
     * Container-managed fields must stay public for CMP 1.1; id is the primary key.
     */
    public String id;
    public String name;
    public int price;

    public String getName() { return name; }
    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }

    public String ejbCreate(String id, String name, int price) {
        this.id = id;
        this.name = name;
        this.price = price;
        // A CMP 1.1 create returns null; the container takes the key from the id field.
        return null;
    }

    public void ejbPostCreate(String id, String name, int price) {}
}
