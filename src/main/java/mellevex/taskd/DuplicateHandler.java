/*
 * Keeps one registered task per duplicate ID so that a later task with the same ID is reported as
 * a duplicate instead of being stored. checkTaskObject either registers the task or reports the
 * clash, and removeTaskObject drops the entry again. Both methods are synchronized and share one
 * table keyed by duplicate ID.
 */
package mellevex.taskd;

import java.util.Hashtable;

public class DuplicateHandler
{
    private Hashtable<String, TaskObject> tasks;

    public DuplicateHandler()
    {
        tasks = new Hashtable<String, TaskObject>();
    }

    /**
     * Any failure while building or reading the ID gives the empty string, which both callers
     * treat as a task that takes no part in duplicate tracking.
     */
    private String getDuplicateId(TaskObject task)
    {
        try 
        {
            task.createDuplicateID();
            return task.getDuplicate().getDuplicateID();
        }
        catch(Throwable ex)
        {
            return "";
        }
    }

    synchronized public boolean checkTaskObject(TaskObject task)
    {
        String duplicateId = getDuplicateId(task);
        if(duplicateId.equals("")) return false;
        
        TaskObject existingTask = tasks.get(duplicateId);
        if(existingTask != null)
        {
            // The comparison uses duplicate priorities, but the kept task is given the new task's
            // task priority. Returning true tells the caller the new task is a duplicate.
            if(task.getDuplicate().getPriority()>existingTask.getDuplicate().getPriority())
            {
                existingTask.setPriority(task.getTaskPriority());
            }
            return true;
        }
        
        tasks.put(duplicateId, task);
        return false;
    }
    
    synchronized public void removeTaskObject(TaskObject task)
    {
        String duplicateId = getDuplicateId(task);
        if(duplicateId.equals("")) return;

        TaskObject existingTask = tasks.get(duplicateId);
        if(null != existingTask)
        {
            tasks.remove(duplicateId);
        }
    }
}
