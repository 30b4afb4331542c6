package solberel.kernel;

/**
 * The life cycle every service of the server goes through: init, start, stop and destroy.
 */
public interface Service {

    /**
     * Services go through init, start, stop and destroy in that order.
     */
    public void init() throws Exception;

    public void start() throws Exception;

    public void stop() throws Exception;

    public void destroy() throws Exception;

    /**
     * 0 initializing, 1 initialized, 2 starting, 3 started, 4 stopping, 5 stopped.
     */
    public int getStatus();
}
