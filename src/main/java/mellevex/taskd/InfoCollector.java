/*
 * Keeps in-memory task counts per queue for each job and its subjobs, for reporting. addTask and
 * removeTask change the counts of a job and its subjob in the given queue. taskCompleted moves one
 * task from RUNNING to COMPLETED and stops tracking the job once all its tasks are complete.
 * getJobsAfter lists tracked jobs in creation order. Jobs are held both in a map by ID and in a
 * list sorted by JobDateComparator, and both are changed together under the collector's lock.
 */
package mellevex.taskd;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;

import mellevex.util.SortedList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InfoCollector {
    
    /**
     * Queue values not listed here fall back to SCHEDULED.
     */
    private static TaskQueue toTaskQueue(Queue queue)
    {
        switch(queue)
        {
            case DELAY:
                return TaskQueue.DELAY;
            case FAILED:
                return TaskQueue.FAILED;
            case FUTURE:
                return TaskQueue.FUTURE;
            case RETRY:
                return TaskQueue.RETRY;
            case RUNNING:
                return TaskQueue.RUNNING;
            case SCHEDULED:
                return TaskQueue.SCHEDULED;
            case SUSPENDED:
                return TaskQueue.SUSPENDED;
            default:
                return TaskQueue.SCHEDULED;
        }
    }
    
    private Map<String, Job> jobsByJobId = new HashMap<String, Job>();
    private SortedList<Job> jobsSortedByCreationDate = new SortedList<Job>(new JobDateComparator());
    
    private void printJob(Job job)
    {
        System.out.println("" + job.getJobId() + " (" + job.getTaskCount() + ")");
        
        Map<TaskQueue, Integer> q = job.getTaskCountByQueue();
        for(Map.Entry<TaskQueue, Integer> e : q.entrySet())
        {
            System.out.println("  " + e.getKey().name() + ": " + e.getValue());
        }
    }
    
    /**
     * A job is created the first time one of its tasks is seen, taking name, study and creation
     * time from that task; later tasks do not change these fields. The new job goes into both the
     * map and the sorted list.
     */
    private Job getOrCreateJob(TaskObject taskObject)
    {
        String jobId = taskObject.getJobID();
        
        Job job = jobsByJobId.get(jobId);
        if(null == job)
        {
            job = new Job();
            job.setJobId(jobId);
            job.setJobName(taskObject.getJobName());
            job.setStudyUid(taskObject.getTaskStudyId());
            job.setJobCreationTime(taskObject.getTaskCreationDate().getTime());
            job.setLastUpdateTime(new Date());
            jobsByJobId.put(jobId, job);
            jobsSortedByCreationDate.add(job);
        }
        
        return job;
    }
    
    public synchronized void addTask(TaskObject taskObject, Queue queue)
    {
        Job job = getOrCreateJob(taskObject);
        
        job.addTaskToQueue(toTaskQueue(queue), 1);
        job.setLastUpdateTime(new Date());
        
        Job subJob = job.getSubjob(taskObject.getSubjobID());
        // A new subjob has an empty study UID and takes its creation time from its first task.
        if(null == subJob)
        {
            subJob = new Job();
            subJob.setJobId(taskObject.getSubjobID());
            subJob.setJobName(taskObject.getSubjobName());
            subJob.setStudyUid("");
            subJob.setJobCreationTime(taskObject.getTaskCreationDate().getTime());
            
            job.addSubjob(subJob);
        }
        
        subJob.addTaskToQueue(toTaskQueue(queue), 1);
        subJob.setLastUpdateTime(new Date());
    }
    
    public synchronized void removeTask(TaskObject taskObject, Queue queue)
    {
        // getOrCreateJob recreates a job that is no longer tracked. The subjob must already exist,
        // as addTask creates it, because it is used without a null check.
        Job job = getOrCreateJob(taskObject);
        
        job.addTaskToQueue(toTaskQueue(queue), -1);
        job.setLastUpdateTime(new Date());
        
        Job subJob = job.getSubjob(taskObject.getSubjobID());
        subJob.addTaskToQueue(toTaskQueue(queue), -1);
        subJob.setLastUpdateTime(new Date());
    }
    
    public synchronized void taskCompleted(TaskObject taskObject)
    {
        // Expects the task to be counted in RUNNING; its count moves from there to COMPLETED in
        // both the job and the subjob.
        Job job = getOrCreateJob(taskObject);
        
        job.addTaskToQueue(TaskQueue.RUNNING, -1);
        job.addTaskToQueue(TaskQueue.COMPLETED, 1);
        job.setLastUpdateTime(new Date());
        
        Job subJob = job.getSubjob(taskObject.getSubjobID());
        
        subJob.addTaskToQueue(TaskQueue.RUNNING, -1);
        subJob.addTaskToQueue(TaskQueue.COMPLETED, 1);
        subJob.setLastUpdateTime(new Date());
        
        // once every task of the job has completed, stop tracking it
        if(job.getTaskCount() == job.getTaskCountByQueue().get(TaskQueue.COMPLETED).intValue())
        {
            // Removing the job from both structures keeps them in step, and a later task with the
            // same job ID starts a fresh Job.
            jobsByJobId.remove(job.getJobId());
            jobsSortedByCreationDate.remove(job);
        }
    }
    
    /**
     * A null date sets no lower bound.
     */
    public synchronized Job[] getJobsAfter(Date date)
    {
        // Only jobs created strictly after the date are kept, compared in milliseconds, in the
        // order of the sorted list.
        ArrayList<Job> jobs = new ArrayList<Job>();
        for(Job job : jobsSortedByCreationDate.toArray(new Job[0]))
        {
            if(null == date || job.getJobCreationTime() > date.getTime())
            {
                jobs.add(job);
            }
        }
        return jobs.toArray(new Job[0]);
    }
}
