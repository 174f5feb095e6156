// Stand-in for the platform's TaskdFacade interface: what callers of the task daemon may ask.
package com.erad.pacs.common.interfaces;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.services.usermanager.client.descriptors.Session;

import java.util.Date;
import java.util.Properties;

public interface TaskdFacade
{
    Connector.Caller Caller = new Connector.Caller();

    boolean schedule(String jobID, String subjobID, String taskID);

    boolean suspend(String jobID, String subjobID, String taskID);

    boolean delete(String jobID, String subjobID, String taskID);

    boolean changeRelPriority(String jobID, int relPri, String subjobID, String taskID);

    int writeInfo(Session session, String[] fields, String type, Properties filters, String jobID);

    Job[] getJobsAfter(Date date);
}
