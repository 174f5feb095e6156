/*
 * Lists the queues a task can be in. Each carries the lower-case name that MySQLStorage writes
 * into and matches against the queue column.
 */
package mellevex.taskd;

public enum Queue
{
    SCHEDULED("scheduled"),
    RETRY("retry"),
    FAILED("failed"),
    SUSPENDED("suspended"),
    DELAY("delay"),
    FUTURE("future"),
    RUNNING("running");

    private final String name;

    Queue(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
