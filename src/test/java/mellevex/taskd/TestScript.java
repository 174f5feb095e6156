/*
 * A scriptable task for the integration tests: run with key=value arguments, it sleeps or waits
 * for a file, can create a child task, appends one line per run to runs.log and returns the
 * requested result code. Tests read that log to learn which tasks ran, with what retry count, job
 * and sub-job, and when. run stores the sub-job ID in a thread-local before handing over to
 * IMScript.run, because runCommand is not given it but logs it.
 */
package mellevex.taskd;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The script the tests run. Arguments are key=value: label (written to runs.log), result, sleep
 * (ms), wait (a file to wait for), child (the priority of a child task to create), dup (a
 * duplicate ID), headers (log the job context headers), batch (what batchOpen returns), res (the
 * one resource to take instead of System).
 */
public class TestScript extends IMScript implements Collapsible
{
    /**
     * A path relative to the working directory; lines are only ever appended here.
     */
    public static final File LOG = new File("target/it/runs.log");

    /**
     * A thread-local keeps runs on different threads from seeing each other's sub-job ID.
     */
    private static final ThreadLocal<String> subjobId = new ThreadLocal<String>();

    public int run(String argv[], int retry, String jobId, String subJobId)
    {
        subjobId.set(subJobId);
        return super.run(argv, retry, jobId, subJobId);
    }

    protected boolean parseArguments(String[] argv, Properties args)
    {
        for (String arg : argv) {
            int eq = arg.indexOf('=');
            // An argument without = gives indexOf -1 and substring throws; a repeated key keeps
            // its last value.
            args.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return true;
    }

    protected int runCommand(Properties args, int retry, IMScriptContext jobContext)
    {
        long start = System.currentTimeMillis();
        try {
            Thread.sleep(Long.parseLong(args.getProperty("sleep", "0")));
            // The default "/" is the root directory, which exists, so without wait= the loop ends
            // at once.
            File wait = new File(args.getProperty("wait", "/"));
            while (!wait.exists()) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // An interrupted run returns -1 and logs nothing.
            return -1;
        }
        String child = args.getProperty("child");
        if (child != null) {
            // The child runs this same script, labelled label-priority, and logs its headers so a
            // test can see the job context it inherited.
            jobContext.createChildTask(child, "mellevex.taskd.TestScript label=" + args.getProperty("label") + "-" + child + " headers=1", "class");
        }
        String extra = "";
        if (args.getProperty("headers") != null) {
            Properties headers = new Properties();
            jobContext.addJobContextTo(headers);
            extra = " " + new java.util.TreeMap<Object, Object>(headers);
        }
        // Fields: label, retry, job ID, sub-job ID ("null" if none), start and end in
        // milliseconds, then any headers sorted by name.
        log(args.getProperty("label") + " " + retry + " " + jobContext.getJobId() + " " + subjobId.get() + " " + start + " " + System.currentTimeMillis() + extra);
        // A non-numeric result throws NumberFormatException.
        return Integer.parseInt(args.getProperty("result", "0"));
    }

    protected List<String> getResources(Properties args)
    {
        String res = args.getProperty("res");
        // res replaces the default resource list with just that one name.
        return res == null ? super.getResources(args) : Arrays.asList(res);
    }

    protected mellevex.util.DrWatson getWatsonMessage(Properties args, int retry, int returnCode)
    {
        return new mellevex.util.DrWatson("watson " + args.getProperty("label") + " " + retry + " " + returnCode);
    }

    protected int batchOpen(Properties args, int retry)
    {
        return Integer.parseInt(args.getProperty("batch", "0"));
    }

    protected void cleanup(Properties args)
    {
        log("cleanup " + args.getProperty("label"));
    }

    public TaskDuplicate getDuplicateID(Properties args)
    {
        String dup = args.getProperty("dup");
        // Without dup= the task has no duplicate ID.
        return dup == null ? null : new TaskDuplicate(dup, 0);
    }

    /**
     * Static and synchronized, so lines from tasks running at once never interleave; each line
     * reopens the file in append mode.
     */
    static synchronized void log(String line)
    {
        try (FileWriter w = new FileWriter(LOG, true)) {
            w.write(line + "\n");
        } catch (Exception e) {
            // An I/O failure surfaces in the running task as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
