/*
 * Tracks one job while its tasks are alive: its job info, its relative priority, a count of live
 * tasks and a table of per-subjob entries keyed by subjob ID. countTask raises the count, taskOver
 * lowers it, and isOld reports true once it is zero or below. The full constructor starts the
 * count at one, for the task that created the entry. The priority-only constructor builds an empty
 * placeholder with count zero, marked temporary.
 */
package mellevex.taskd;

import java.util.Hashtable;
import java.util.Properties;

public class JobIDTableObject
{
    private Properties jobInfo;
    private int relPriority;
    private int taskCount;
    private boolean temporary;
    private Hashtable<String, SubjobIDTableObject> subjobIDTable = new Hashtable<String, SubjobIDTableObject>();

    public JobIDTableObject(Properties jobInfo, int relPriority)
    {
        this.jobInfo = jobInfo;
        this.relPriority = relPriority;
        this.taskCount = 1;
        this.temporary = false;
    }

    public JobIDTableObject(int relPriority)
    {
        this.jobInfo = new Properties();
        this.relPriority = relPriority;
        this.taskCount = 0;
        this.temporary = true;
    }

    /**
     * Synchronized so that tasks ending on several threads never lose an update to the count.
     */
    synchronized public void countTask()
    {
        taskCount++;
    }

    synchronized public void taskOver()
    {
        taskCount--;
    }

    synchronized public boolean isOld()
    {
        return taskCount <= 0;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    public void setTemporary(boolean temporary)
    {
        this.temporary = temporary;
    }

    public Properties getJobInfo()
    {
        return jobInfo;
    }

    public void setJobInfo(Properties jobInfo)
    {
        this.jobInfo = jobInfo;
    }

    public int getRelPriority()
    {
        return relPriority;
    }

    public void setRelPriority(int relPriority)
    {
        this.relPriority = relPriority;
    }

    public Hashtable<String, SubjobIDTableObject> getSubjobIDTable()
    {
        return subjobIDTable;
    }

    public SubjobIDTableObject getSubjobObj(String subjobID)
    {
        return subjobIDTable.get(subjobID);
    }

    public void createNewSubjobObj(TaskObject task)
    {
        // Overwrites any entry already stored under this subjob ID. This resets its priority to
        // the Integer.MAX_VALUE default of SubjobIDTableObject.
        subjobIDTable.put(task.getSubjobID(), new SubjobIDTableObject());
    }
}
