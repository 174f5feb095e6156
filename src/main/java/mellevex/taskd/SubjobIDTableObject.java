/*
 * Holds a subjob's relative priority, where Integer.MAX_VALUE means none was set.
 * TaskObject.copyFromSubjobObj ignores that value.
 */
package mellevex.taskd;

public class SubjobIDTableObject
{
    private int relPriority = Integer.MAX_VALUE;

    public int getRelPriority()
    {
        return relPriority;
    }

    public void setRelPriority(int relPriority)
    {
        this.relPriority = relPriority;
    }
}
