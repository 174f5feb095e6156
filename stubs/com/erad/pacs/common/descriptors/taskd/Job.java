// Stand-in for the platform's Job descriptor: a job or sub-job with its task count per queue.
package com.erad.pacs.common.descriptors.taskd;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

public class Job implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String jobName;
    private String studyUid;
    private long jobCreationTime;
    private Date lastUpdateTime;
    private EnumMap<TaskQueue, Integer> taskCountByQueue = new EnumMap<TaskQueue, Integer>(TaskQueue.class);
    private Hashtable<String, Job> subjobs = new Hashtable<String, Job>();

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public void setStudyUid(String studyUid)
    {
        this.studyUid = studyUid;
    }

    public long getJobCreationTime()
    {
        return jobCreationTime;
    }

    public void setJobCreationTime(long jobCreationTime)
    {
        this.jobCreationTime = jobCreationTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void addTaskToQueue(TaskQueue queue, int delta)
    {
        Integer count = taskCountByQueue.get(queue);
        taskCountByQueue.put(queue, (count == null ? 0 : count) + delta);
    }

    public Map<TaskQueue, Integer> getTaskCountByQueue()
    {
        return taskCountByQueue;
    }

    public int getTaskCount()
    {
        int sum = 0;
        for (Integer count : taskCountByQueue.values())
        {
            sum += count;
        }
        return sum;
    }

    public Job getSubjob(String subjobId)
    {
        return subjobs.get(subjobId);
    }

    public void addSubjob(Job subjob)
    {
        subjobs.put(subjob.getJobId(), subjob);
    }
}
