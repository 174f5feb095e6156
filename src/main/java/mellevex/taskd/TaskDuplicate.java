/*
 * Immutable pair of a duplicate ID string and a priority, as returned by
 * Collapsible.getDuplicateID and kept by TaskObject.
 */
package mellevex.taskd;

public class TaskDuplicate
{
    private String duplicateID;
    private int priority;

    public TaskDuplicate(String duplicateID, int priority)
    {
        this.duplicateID = duplicateID;
        this.priority = priority;
    }

    public String getDuplicateID()
    {
        return duplicateID;
    }

    public int getPriority()
    {
        return priority;
    }
}
