package solberel.pool;

/**
 * A pool of reusable objects.
 */
public interface Pool {
}
