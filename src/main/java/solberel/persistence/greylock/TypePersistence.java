package solberel.persistence.greylock;

/**
 * Marks the store of the object store's type definitions.
 */
public interface TypePersistence {
}
