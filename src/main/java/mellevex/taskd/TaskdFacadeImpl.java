/*
 * Implements TaskdFacade by passing each call on to Taskd's static methods, so remote and
 * WebSocket callers act on the same daemon state as the control socket. Only changeRelPriority
 * guards against failure: it turns any Throwable into a logged error and a false result. Every
 * other call lets exceptions travel back to the exporter, which reports their message.
 * getJobsAfter reads through Taskd's info collector rather than a Taskd method.
 */
package mellevex.taskd;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.services.usermanager.client.descriptors.Session;

import mellevex.util.Helper;

import java.util.Date;
import java.util.Properties;

public class TaskdFacadeImpl implements TaskdFacade
{
    @Override
    public boolean schedule(String jobID, String subjobID, String taskID)
    {
        return Taskd.schedule(jobID, subjobID, taskID);
    }

    @Override
    public boolean suspend(String jobID, String subjobID, String taskID)
    {
        return Taskd.suspend(jobID, subjobID, taskID);
    }

    @Override
    public boolean delete(String jobID, String subjobID, String taskID)
    {
        return Taskd.delete(jobID, subjobID, taskID);
    }

    @Override
    public boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID)
    {
        // Catching Throwable means even an Error here yields false for the caller instead of an
        // exception reply.
        try
        {
            return Taskd.changeRelPriority(jobID, relPri, subjobID, taskID);
        }
        catch(Throwable ex)
        {
            Helper.ERRORLOG("TaskdFacadeImpl.changeRelPriority", "EXCEPTION: " + Helper.toString(ex));
            return false;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID)
    {
        return Taskd.writeInfo(session, fields, type, filters, jobID);
    }

    @Override
    public Job[] getJobsAfter(Date date)
    {
        // Throws NullPointerException if Taskd.getInfoCollector() returns null.
        return Taskd.getInfoCollector().getJobsAfter(date);
    }
}
