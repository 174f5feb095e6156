// Stand-in for the platform's TaskdFacadeDebug: prints each TaskdFacade call, then delegates it.
package com.erad.pacs.common.interfaces.debug;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.services.usermanager.client.descriptors.Session;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

public class TaskdFacadeDebug implements TaskdFacade
{
    private final TaskdFacade delegate;

    public TaskdFacadeDebug(TaskdFacade delegate)
    {
        this.delegate = delegate;
    }

    public boolean schedule(String jobID, String subjobID, String taskID)
    {
        System.out.println("TaskdFacade.schedule(" + jobID + ", " + subjobID + ", " + taskID + ")");
        return delegate.schedule(jobID, subjobID, taskID);
    }

    public boolean suspend(String jobID, String subjobID, String taskID)
    {
        System.out.println("TaskdFacade.suspend(" + jobID + ", " + subjobID + ", " + taskID + ")");
        return delegate.suspend(jobID, subjobID, taskID);
    }

    public boolean delete(String jobID, String subjobID, String taskID)
    {
        System.out.println("TaskdFacade.delete(" + jobID + ", " + subjobID + ", " + taskID + ")");
        return delegate.delete(jobID, subjobID, taskID);
    }

    public boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID)
    {
        System.out.println("TaskdFacade.changeRelPriority(" + jobID + ", " + relPri + ", " + subjobID + ", " + taskID + ")");
        return delegate.changeRelPriority(jobID, relPri, subjobID, taskID);
    }

    public int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID)
    {
        System.out.println("TaskdFacade.writeInfo(" + session + ", " + Arrays.toString(fields) + ", " + type + ", " + filters + ", " + jobID + ")");
        return delegate.writeInfo(session, fields, type, filters, jobID);
    }

    public Job[] getJobsAfter(Date date)
    {
        System.out.println("TaskdFacade.getJobsAfter(" + date + ")");
        return delegate.getJobsAfter(date);
    }
}
