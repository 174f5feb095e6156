/*
 * Orders Job descriptors by ascending creation time. Long.compare avoids the overflow that
 * subtracting two long values could produce.
 */
package mellevex.taskd;

import com.erad.pacs.common.descriptors.taskd.Job;

import java.util.Comparator;

public class JobDateComparator implements Comparator<Job>
{
    public int compare(Job job1, Job job2)
    {
        return Long.compare(job1.getJobCreationTime(), job2.getJobCreationTime());
    }
}
