/*
 * A worker loop that runs one task at a time. Taskd hands it a task through the constructor or
 * reinit, and after each run Taskd.getNewObjectForTask may hand back the next task directly. When
 * idle, the thread sleeps for Taskd.WORKINGTHREADSLEEP; if nothing wakes it, it unregisters and
 * ends, unless a task arrived meanwhile, in which case it registers again. Consecutive tasks with
 * the same batch ID share one batchOpen. batchClose runs when the batch ID changes or the thread
 * ends.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

public class TaskThread implements Runnable
{
    public Thread m_thread;

    /**
     * Volatile because reinit writes it from another thread while run reads it without a lock.
     */
    private volatile TaskObject m_taskObj;
    private volatile String m_name = "TaskThread";

    /* the task whose script opened the batch that is still open */
    private TaskObject m_batchObj;

    public TaskThread(TaskObject taskObj)
    {
        m_taskObj = taskObj;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public TaskObject getTaskObj()
    {
        return m_taskObj;
    }

    public void reinit(TaskObject taskObj)
    {
        m_taskObj = taskObj;
    }

    public void run()
    {
        while (true) {
            // Read once into a local variable, so the task that runs is the one seen at this
            // moment.
            TaskObject task = m_taskObj;
            if (task != null) {
                runTask(task);
                // Loops straight back because runTask has already stored the follow-up task, or
                // null.
                continue;
            }

            try {
                Thread.sleep(Taskd.WORKINGTHREADSLEEP);
            } catch (InterruptedException e) {
                // An interrupt means a task was handed over, and the loop picks it up without
                // unregistering.
                continue;
            }

            Taskd.removeThread(getName());
            // Taskd gives a task (reinit, then interrupt) only while it holds the lock that
            // removeThread waits for, so nothing more can come in now.
            if (m_taskObj == null) {
                closeBatch();
                Helper.DEBUG("TaskThread", "Thread ends: " + getName());
                return;
            }
            // A task arrived before removeThread got the lock. The loop clears the interrupt that
            // came with it and registers again, so the task runs on the next pass.
            Thread.interrupted();
            Taskd.addThread(this);
        }
    }

    private void runTask(TaskObject task)
    {
        Taskd.getInfoCollector().addTask(task, Queue.RUNNING);
        // Marks the task as running and drops it from the duplicate handler before execution
        // starts.
        Taskd.getDuplicateHandler().removeTaskObject(task);

        IMScript script = task.getScript();
        int retry = task.getTaskRetry();
        int result;
        int retrySec = 0;
        try {
            result = execute(task);
            // Any nonzero result from a script may produce a DrWatson message, which is logged
            // when the script returns one.
            if (result != 0 && script != null) {
                DrWatson watson = script.getWatsonMessage(task.getTaskArguments(), retry, result);
                if (watson != null) {
                    watson.log();
                }
            }
            // A positive result asks for a retry, and the script gives the delay in seconds for
            // this retry count. Example: result 2 with a delay of 60 keeps result 2 and retrySec
            // 60, while a delay of -1 turns the result into -1. sh tasks return only 0 or -1, so
            // they never reach this branch.
            if (result > 0) {
                retrySec = script.getRetrySec(retry);
                if (retrySec == -1) {
                    result = -1;
                }
            }
        } catch (Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION in task " + task.getActFileName() + ": " + Helper.throwable2String(th));
            // Any throwable, including one from the Watson or retry steps, turns into a final
            // result of -1.
            result = -1;
        }

        TaskObject next;
        try {
            // Taskd decides from the result and the delay what happens to the finished task, and
            // may return the next task for this thread.
            next = Taskd.getNewObjectForTask(task, result, retrySec);
        } catch (Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION in getNewObjectForTask: " + Helper.throwable2String(th));
            // On failure the thread goes idle instead of ending.
            next = null;
        }
        m_taskObj = next;
    }

    private int execute(TaskObject task) throws Throwable
    {
        String batchID = task.getBatchID();
        String openBatchID = (m_batchObj == null) ? null : m_batchObj.getBatchID();
        // A null-aware comparison: changing from one batch ID to another, to null or from null
        // closes the open batch. Example: IDs A, A, B open A once, close it before B, then open B.
        if (batchID == null ? openBatchID != null : !batchID.equals(openBatchID)) {
            closeBatch();
            if (batchID != null) {
                int result = task.getScript().batchOpen(task.getTaskArguments(), task.getTaskRetry());
                // A failed batchOpen becomes the task's result and no batch is recorded, so the
                // next task with this ID tries to open it again.
                if (result != 0) {
                    Helper.ERRORLOG("TaskThread", "batchOpen of " + batchID + " gave " + result);
                    return result;
                }
                // The task itself is kept so that batchClose later gets the same script, arguments
                // and retry count the batch was opened with.
                m_batchObj = task;
            }
        }

        if ("sh".equals(task.getTaskType())) {
            // Runs the command through /bin/sh -c with this process's standard streams and blocks
            // until it exits. Any nonzero exit code becomes -1.
            Process process = new ProcessBuilder("/bin/sh", "-c", task.getTaskCommand()).inheritIO().start();
            return (process.waitFor() == 0) ? 0 : -1;
        }
        // The script's return value is the task result: 0 is success, and a positive value leads
        // to the retry lookup in runTask.
        return task.getScript().run(task.getTaskArguments(), task.getTaskRetry(), task.getJobID(), task.getSubjobID());
    }

    private void closeBatch()
    {
        if (m_batchObj == null) return;
        try {
            m_batchObj.getScript().batchClose(m_batchObj.getTaskArguments(), m_batchObj.getTaskRetry());
        } catch (Throwable th) {
            Helper.ERRORLOG("TaskThread", "EXCEPTION in batchClose of " + m_batchObj.getBatchID() + ": " + Helper.throwable2String(th));
        }
        // Cleared even when batchClose throws, so a close is never attempted twice.
        m_batchObj = null;
    }
}
