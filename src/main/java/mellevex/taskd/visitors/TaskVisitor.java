/*
 * A callback type receiving one TaskObject per visitTask call.
 */
package mellevex.taskd.visitors;

import mellevex.taskd.TaskObject;

public interface TaskVisitor
{
    public void visitTask(TaskObject task);
}
