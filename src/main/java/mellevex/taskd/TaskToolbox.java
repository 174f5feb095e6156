/*
 * Returns true only while Taskd.getStorage() yields a non-null storage.
 */
package mellevex.taskd;

public class TaskToolbox
{
    public static boolean isInTaskdVM()
    {
        return Taskd.getStorage() != null;
    }
}
