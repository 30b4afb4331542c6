package solberel.pool;

/**
 * Constants shared by the pools.
 */
public interface Constants {
}
