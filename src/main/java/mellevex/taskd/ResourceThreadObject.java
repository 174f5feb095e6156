/*
 * Holds a resource's fixed thread limit next to a running count of threads using it. countThread
 * raises the count and threadOver lowers it, and the count methods are synchronized so worker
 * threads can update it concurrently. The limit is only stored here; comparing it with the count
 * is left to callers, and the resource file uses -1 in the limit for no limit.
 */
package mellevex.taskd;

public class ResourceThreadObject
{
    private String name;
    private int maxThreadNum;
    private int actThreadNum = 0;

    public ResourceThreadObject(String name, int maxThreadNum)
    {
        this.name = name;
        this.maxThreadNum = maxThreadNum;
    }

    public String getName()
    {
        return name;
    }

    public int getMaxThreadNum()
    {
        return maxThreadNum;
    }

    synchronized public int getActThreadNum()
    {
        return actThreadNum;
    }

    synchronized public void countThread()
    {
        actThreadNum++;
    }

    synchronized public void threadOver()
    {
        actThreadNum--;
    }
}
