package solberel.pool;

import solberel.xml.XMLMetaData;

/**
 * The settings of an object pool. Times are in seconds. The name, initial objects and object
 * timeout are set by the pool's owner (a JDBC pool copies its initial-connections and
 * connection-timeout into them); the other fields are read from the descriptor's elements
 * (minimum-size, maximum-size, maximum-soft, disable-pooling, user-timeout, skimmer-frequency,
 * shrink-by, debugging).
 */
public class PoolMetaData extends XMLMetaData {

    /**
     * Transient fields are left out of Java serialization, since the pool's owner sets them rather
     * than the descriptor.
     */
    private transient String name;
    /**
     * One object at start unless the owner says otherwise; the idle timeout below defaults to 1200
     * seconds, 20 minutes.
     */
    private transient int initialObjects = 1;
    /** Seconds an idle object may stay in the pool before the skimmer closes it. */
    private transient int objectTimeout = 1200;

    private int minimumSize = 0;
    /**
     * Integer.MAX_VALUE unless maximum-size is given, which in effect sets no upper bound.
     */
    private int maximumSize = Integer.MAX_VALUE;
    /** When true, callers get a new object beyond the maximum instead of waiting. */
    private boolean maximumSoft = false;
    private boolean disablePooling = false;
    /** Seconds an object may stay checked out before the lifeguard takes it back. */
    private int userTimeout = 20;
    /**
     * Seconds between skimmer runs. With the defaults, an object past its 1200-second timeout can
     * wait up to 420 more seconds, 1620 in all, for the next run.
     */
    private int skimmerFrequency = 420;
    private int shrinkBy = 5;
    private boolean debugging = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInitialObjects() {
        return initialObjects;
    }

    public void setInitialObjects(int initialObjects) {
        this.initialObjects = initialObjects;
    }

    public int getObjectTimeout() {
        return objectTimeout;
    }

    public void setObjectTimeout(int objectTimeout) {
        this.objectTimeout = objectTimeout;
    }

    public int getMinimumSize() {
        return minimumSize;
    }

    /**
     * No setter checks its range; a zero, negative or inverted minimum and maximum reach the pool
     * as given.
     */
    public void setMinimumSize(int minimumSize) {
        this.minimumSize = minimumSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public boolean isMaximumSoft() {
        return maximumSoft;
    }

    public void setMaximumSoft(boolean maximumSoft) {
        this.maximumSoft = maximumSoft;
    }

    public boolean isDisablePooling() {
        return disablePooling;
    }

    public void setDisablePooling(boolean disablePooling) {
        this.disablePooling = disablePooling;
    }

    public int getUserTimeout() {
        return userTimeout;
    }

    public void setUserTimeout(int userTimeout) {
        this.userTimeout = userTimeout;
    }

    public int getSkimmerFrequency() {
        return skimmerFrequency;
    }

    public void setSkimmerFrequency(int skimmerFrequency) {
        this.skimmerFrequency = skimmerFrequency;
    }

    public int getShrinkBy() {
        return shrinkBy;
    }

    public void setShrinkBy(int shrinkBy) {
        this.shrinkBy = shrinkBy;
    }

    public boolean isDebugging() {
        return debugging;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }
}
