/*
 * Test harness that starts the daemon as a child JVM and talks to it over the TASKD_PORT control
 * socket. It submits tasks with CreateTaskFile and reads results from the storage table and
 * TestScript's runs.log. Each instance writes resources.cfg and taskd.conf into target/it/conf and
 * points CONF and TASKD_CONF at them. The constructor returns only once checkdirs answers OK.
 * waitFor polls every 100 ms for up to 20 s and fails the test on timeout. clear empties the queue
 * folder, table and log between tests.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.CreateTaskFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the daemon in a child process with the settings of conf/taskd.env (which the test
 * command sources) and its own CONF folder.
 */
public class Daemon
{
    static final File DIR = new File("target/it");
    /**
     * Read from the test JVM's environment; the child process starts with a copy of that
     * environment, so both use the same folder.
     */
    static final File QUEUE = new File(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"));

    private final Process process;

    Daemon(String resources, String taskdConf) throws Exception
    {
        File conf = new File(DIR, "conf");
        conf.mkdirs();
        Files.writeString(new File(conf, "resources.cfg").toPath(), resources + "\n");
        Files.writeString(new File(conf, "taskd.conf").toPath(), taskdConf + "\n");
        // Runs Taskd with the same java binary and class path as the test.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "mellevex.taskd.Taskd");
        pb.environment().put("CONF", conf.getAbsolutePath());
        pb.environment().put("TASKD_CONF", new File(conf, "taskd.conf").getAbsolutePath());
        pb.redirectErrorStream(true);
        // Standard output and error are merged into daemon.log, which a retry test searches.
        pb.redirectOutput(new File(DIR, "daemon.log"));
        process = pb.start();
        // Refused connections while the daemon is still starting count as not ready yet.
        waitFor(() -> {
            try {
                return command("checkdirs").startsWith("OK");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Empties the queue folder, the storage table and runs.log. */
    static void clear() throws Exception
    {
        TestScript.LOG.delete();
        File[] old = QUEUE.listFiles();
        // Delete failures are ignored; a non-empty subfolder such as .tmp stays.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        IMEnv.getDB().createStatement().executeUpdate("DELETE FROM taskd_queue");
    }

    Daemon() throws Exception
    {
        // One resource, System, with limit 2, and an empty taskd.conf.
        this("System=2", "");
    }

    String command(String line) throws Exception
    {
        try (Socket s = new Socket("localhost", Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT")))) {
            // Autoflush on println sends the line with its newline, which the listener's readLine
            // needs.
            new PrintWriter(s.getOutputStream(), true).println(line);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            StringBuilder answer = new StringBuilder();
            // Reads until the daemon closes the connection, which ends every answer.
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                answer.append(l).append("\n");
            }
            return answer.toString();
        }
    }

    /** Sends stop and checks that the daemon exits with 0. */
    void stop() throws Exception
    {
        command("stop");
        // Fails if the process is still running after 20 s.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    void kill()
    {
        process.destroyForcibly();
    }

    /** Drops a TestScript task into the queue folder and returns its job ID. */
    static String drop(String jobID, String args) throws Exception
    {
        // Priority 0100, type class, relPriority 0; the job-info line is what the child test later
        // finds in the headers.
        assertEquals(0, CreateTaskFile.createTask("0100", "mellevex.taskd.TestScript " + args, "class", null, jobID, null, "#1USE=ann#1JNA=Import", 0));
        return jobID;
    }

    /** Drops a task that runs, holding the resource, until the file release exists. */
    static void dropBlocker(File release) throws Exception
    {
        release.delete();
        drop("JB", "label=blocker wait=" + release.getAbsolutePath());
        // The running blocker counts as one entry in the scheduled queue, which later waits add
        // their own tasks to.
        waitFor(() -> names(Queue.SCHEDULED).size() == 1);
    }

    static List<String> names(Queue queue) throws Exception
    {
        return Arrays.asList(new MySQLStorage().getTaskNamesFromQueue(queue));
    }

    /** The lines of runs.log: label retry jobID subjobID start end [headers]. */
    static List<String[]> runs() throws Exception
    {
        List<String[]> runs = new ArrayList<String[]>();
        if (TestScript.LOG.exists()) {
            for (String line : Files.readAllLines(TestScript.LOG.toPath())) {
                // The limit of 7 keeps the headers field whole at index 6 even when it contains
                // spaces.
                runs.add(line.split(" ", 7));
            }
        }
        return runs;
    }

    /**
     * Returns the first line with that label, or null if none exists yet.
     */
    static String[] run(String label) throws Exception
    {
        for (String[] run : runs()) {
            if (run[0].equals(label)) {
                return run;
            }
        }
        return null;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The condition is checked before the deadline, so one that holds at the last poll
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
