/*
 * Holds seven lower-case queue name constants; they are plain Strings, so compare with equals.
 */
package mellevex.types.enumeration;

/* the names of mellevex.taskd.Queue */
public class IMTypequ {

    public static final String SCHEDULED = "scheduled";
    public static final String RETRY = "retry";
    public static final String FAILED = "failed";
    public static final String SUSPENDED = "suspended";
    public static final String DELAY = "delay";
    public static final String FUTURE = "future";
    public static final String RUNNING = "running";
}
