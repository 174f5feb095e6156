/*
 * End-to-end tests of the daemon process. Each test starts a Daemon with its own resource limits,
 * submits tasks through the storage table, the queue folder or CreateTaskFile, and then waits on
 * runs.log and queue contents. The tests cover startup and shutdown, folder intake, task outcomes,
 * retries, resource limits and ordering, delayed tasks, duplicate collapse and child tasks.
 * @Before clears shared state, and @After kills any daemon still running so a failed test leaves
 * neither the process nor its port behind.
 */
package mellevex.taskd;

import static mellevex.taskd.Daemon.drop;
import static mellevex.taskd.Daemon.names;
import static mellevex.taskd.Daemon.run;
import static mellevex.taskd.Daemon.runs;
import static mellevex.taskd.Daemon.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import mellevex.util.CreateTaskFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DaemonTest
{
    private Daemon daemon;

    @Before
    public void clear() throws Exception
    {
        Daemon.clear();
    }

    @After
    public void kill()
    {
        // Null when the test never started a daemon or stopped it itself.
        if (daemon != null) {
            daemon.kill();
        }
    }

    @Test
    public void startRunsTheStoredTasksAndStopEndsIt() throws Exception
    {
        String name = "0100_20260101000000.JSTORED.TT1.R0.class";
        // Stored straight into the scheduled queue before start; the content is an empty job-info
        // line followed by the command, as in a task file.
        new MySQLStorage().addTask(Queue.SCHEDULED, name, "\nmellevex.taskd.TestScript label=stored", null, null, null);
        daemon = new Daemon();
        waitFor(() -> run("stored") != null && names(Queue.SCHEDULED).isEmpty());
        daemon.stop();
    }

    @Test
    public void startEndsWhenTheDatabaseCannotBeOpened() throws Exception
    {
        // Started directly rather than through Daemon, whose constructor would wait for checkdirs
        // that never answers.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "mellevex.taskd.Taskd");
        pb.environment().put("DB_PASSWORD", "not-the-password");
        Process process = pb.redirectErrorStream(true).redirectOutput(new File(Daemon.DIR, "nodb.log")).start();
        try {
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            // A wrong DB_PASSWORD must make the process end within 20 s with a non-zero exit code.
            assertTrue(process.exitValue() != 0);
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    public void takesTasksFromTheQueueFolderAndDropsOtherFiles() throws Exception
    {
        daemon = new Daemon();
        // Neither name is a full task name; both must vanish from the folder without adding to the
        // failed queue.
        Files.writeString(new File(Daemon.QUEUE, "junk").toPath(), "x");
        Files.writeString(new File(Daemon.QUEUE, "0100_20260101000000").toPath(), "x");
        drop("JF", "label=folder");
        waitFor(() -> run("folder") != null);
        // Field 2 is the job id and field 3 the subjob, "0" when the task has none.
        assertEquals("JF", run("folder")[2]);
        assertEquals("0", run("folder")[3]);
        // Names starting with a dot are excluded so the .tmp folder does not count.
        waitFor(() -> Daemon.QUEUE.list((d, n) -> !n.startsWith(".")).length == 0 && names(Queue.SCHEDULED).isEmpty());
        assertTrue(names(Queue.FAILED).isEmpty());
    }

    @Test
    public void shTaskSucceedsOnZeroAndFailuresGoToTheFailedQueue() throws Exception
    {
        daemon = new Daemon();
        File marker = new File(Daemon.DIR, "sh-ran");
        marker.delete();
        // A null type becomes sh; the marker file shows that the command ran.
        mellevex.util.CreateTaskFile.createTask("0100", "touch " + marker.getAbsolutePath(), null, null, "JSH", null, null, 0);
        // Three failures follow: exit code 3, a TestScript with batch=-1 and a class that does not
        // exist.
        mellevex.util.CreateTaskFile.createTask("0100", "exit 3", "sh", null, "JSHF", null, null, 0);
        drop("JBF", "label=batch batch=-1");
        mellevex.util.CreateTaskFile.createTask("0100", "no.such.Script", "class", null, "JCNF", null, null, 0);
        waitFor(() -> marker.exists() && names(Queue.FAILED).size() == 3);
        String failed = names(Queue.FAILED).toString();
        assertTrue(failed, failed.contains(".JBF.") && failed.contains(".JCNF.") && failed.contains(".JSHF."));
        // The batch=-1 task must fail without writing a run line.
        assertNull(run("batch"));
        waitFor(() -> names(Queue.SCHEDULED).isEmpty());
    }

    @Test
    public void retriesWithTheConfiguredDelayThenFailsWhenRetriesRunOut() throws Exception
    {
        // Sets the first retry delay to 2 seconds and allows at most 1 retry.
        daemon = new Daemon("System=2", "DEFAULT_FIRST_DELAY_SEC=2\nDEFAULT_MAX_RETRY_NUM=1");
        drop("JR", "label=retry result=3");
        waitFor(() -> names(Queue.RETRY).size() == 1);
        String retryName = names(Queue.RETRY).get(0);
        // The retry name carries the retry count after the timestamp, as in "0100_" + 14 digits +
        // "_1.JR.".
        assertTrue(retryName, retryName.matches("0100_\\d{14}_1\\.JR\\..*"));
        // Characters 5 to 18 are the 14-digit timestamp; fixed width lets string comparison check
        // that it lies in the future.
        assertTrue(retryName.substring(5, 19).compareTo(Taskd.addSecondsToNow(0)) > 0);
        waitFor(() -> names(Queue.FAILED).size() == 1);
        // One original run plus one retry; field 1 of the second line is retry number 1.
        assertEquals(2, runs().size());
        assertEquals("1", runs().get(1)[1]);
        assertTrue(Files.readString(new File(Daemon.DIR, "daemon.log").toPath()).contains("watson retry 1 3"));
        assertTrue(names(Queue.RETRY).isEmpty());
    }

    @Test
    public void resourceLimitRunsTasksOneAfterAnotherOrSideBySide() throws Exception
    {
        for (int max : new int[] {1, 3}) {
            Daemon.clear();
            daemon = new Daemon("System=" + max, "");
            for (int i = 0; i < 3; i++) {
                drop("JL" + i, "label=l" + i + " sleep=700");
            }
            waitFor(() -> runs().size() == 3);
            boolean overlap = false;
            for (String[] a : runs()) {
                for (String[] b : runs()) {
                    // Run a overlaps run b when b's start (field 4) lies strictly between a's
                    // start and end (field 5); strict comparison keeps a run from overlapping
                    // itself.
                    overlap |= a != b && Long.parseLong(a[4]) < Long.parseLong(b[4]) && Long.parseLong(b[4]) < Long.parseLong(a[5]);
                }
            }
            // Limit 1 must run the three tasks one after another; limit 3 must let at least two
            // overlap.
            assertEquals(max > 1, overlap);
            daemon.stop();
        }
        // Already stopped, so @After must not kill it again.
        daemon = null;
    }

    @Test
    public void waitingTasksOfResourcesWithOneParentStartInPriorityOrder() throws Exception
    {
        File release = new File(Daemon.DIR, "release-order");
        // A, B and C each allow one task and sit under System, which allows one, so the running
        // blocker holds every waiting task.
        daemon = new Daemon("System=1\nA=1,System\nB=1,System\nC=1,System", "");
        Daemon.dropBlocker(release);
        // Expected start order is by priority alone, 0100, 0200, 0250, 0300, regardless of
        // resource or drop order.
        String[][] tasks = {{"0200", "B"}, {"0300", "A"}, {"0100", "A"}, {"0250", "C"}};
        for (int i = 0; i < tasks.length; i++) {
            assertEquals(0, CreateTaskFile.createTask(tasks[i][0], "mellevex.taskd.TestScript label=o" + tasks[i][0] + " res=" + tasks[i][1], "class", null, "JO" + i, null, null, 0));
            // The blocker plus the i + 1 tasks dropped so far; copied into a final local for the
            // lambda.
            int waiting = i + 2;
            waitFor(() -> names(Queue.SCHEDULED).size() == waiting);
        }
        release.createNewFile();
        waitFor(() -> runs().size() == 5);
        // Index 0 is the blocker's run.
        assertEquals("o0100 o0200 o0250 o0300", runs().get(1)[0] + " " + runs().get(2)[0] + " " + runs().get(3)[0] + " " + runs().get(4)[0]);
    }

    @Test
    public void delayAndFutureTasksAreStoredInTheirQueuesAndRun() throws Exception
    {
        File release = new File(Daemon.DIR, "release-delay");
        daemon = new Daemon("System=1", "");
        Daemon.dropBlocker(release);
        // The delta type becomes a "_delay" or "_future" suffix on the file name.
        mellevex.util.CreateTaskFile.createTask("0100", "mellevex.taskd.TestScript label=delay", "class", "delay", "JD", null, null, 0);
        mellevex.util.CreateTaskFile.createTask("0100", "mellevex.taskd.TestScript label=future", "class", "future", "JU", null, null, 0);
        // At least two because, depending on timing, each task may sit in any of these three
        // queues.
        waitFor(() -> names(Queue.DELAY).size() + names(Queue.FUTURE).size() + names(Queue.SCHEDULED).size() >= 2);
        release.createNewFile();
        waitFor(() -> run("delay") != null && run("future") != null);
        waitFor(() -> names(Queue.SCHEDULED).isEmpty() && names(Queue.DELAY).isEmpty() && names(Queue.FUTURE).isEmpty());
    }

    @Test
    public void aDuplicateOfAWaitingTaskCollapses() throws Exception
    {
        File release = new File(Daemon.DIR, "release-dup");
        daemon = new Daemon("System=1", "");
        Daemon.dropBlocker(release);
        drop("JA", "label=first dup=D1");
        waitFor(() -> names(Queue.SCHEDULED).size() == 2);
        drop("JC", "label=second dup=D1");
        // An empty folder shows the second file was taken in; still two scheduled entries means it
        // merged into the first instead of being added.
        waitFor(() -> Daemon.QUEUE.list((d, n) -> !n.startsWith(".")).length == 0);
        assertEquals(2, names(Queue.SCHEDULED).size());
        release.createNewFile();
        waitFor(() -> run("first") != null && names(Queue.SCHEDULED).isEmpty());
        assertNull(run("second"));
    }

    @Test
    public void childTasksGetNumberedSubjobsAndTheJobContext() throws Exception
    {
        daemon = new Daemon();
        // The child's run is expected under the label p-0100.
        drop("JP", "label=p child=0100");
        waitFor(() -> run("p-0100") != null);
        assertEquals("JP", run("p-0100")[2]);
        // The child gets subjob "1_1" while keeping the parent's job id.
        assertEquals("1_1", run("p-0100")[3]);
        String headers = run("p-0100")[6];
        // The headers must carry the job id and the job-info line given by drop.
        assertTrue(headers, headers.startsWith("{IMJobID=JP, IMJobInfo=#"));
        assertTrue(headers, headers.contains("1USE=ann") && headers.contains("1JNA=Import"));
    }
}
