/*
 * Abstracts where queued tasks live: each task is a text body stored under a name within one
 * Queue. Callers address a task only by that queue and name pair.
 */
package mellevex.taskd;

public interface Storage
{
    public String[] getTaskNamesFromQueue(Queue queue);

    public boolean isTaskExists(Queue queue, String name);

    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName);

    public boolean deleteTask(Queue fromQueue, String taskName);

    public String readTask(Queue fromQueue, String taskName);

    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer);
}
