/*
 * Lets an implementer map a set of arguments to a TaskDuplicate, which is an ID paired with a
 * priority.
 */
package mellevex.taskd;

import java.util.Properties;

public interface Collapsible
{
    public TaskDuplicate getDuplicateID(Properties args);
}
