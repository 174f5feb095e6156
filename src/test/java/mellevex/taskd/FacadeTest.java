/*
 * Drives a running Daemon through its control surfaces and checks the queues it leaves behind.
 * Each test starts from empty queues, starts a daemon, drops tasks with the static Daemon helpers,
 * and then polls names(...) or runs() until the expected state appears; @After kills the daemon.
 * Most tests first place a blocker task, and the tasks dropped after it are not run until the
 * release file is created, so they can be steered while still queued. One steer scenario is run
 * over RMI and over WebSocket through the Call interface, so both transports must give the same
 * effects.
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

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;
import com.erad.pacs.connector.Connector;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The facade, called over RMI and over WebSocket, and the command port. */
public class FacadeTest
{
    /**
     * One remote call by method name and arguments; steer is written against it so that RMI and
     * WebSocket share one scenario.
     */
    interface Call
    {
        Object call(String method, Object... args) throws Exception;
    }

    private Daemon daemon;
    /**
     * Tests create this file to let the blocker finish, and the queued tasks then run.
     */
    private final File release = new File(Daemon.DIR, "release");

    @Before
    public void clear() throws Exception
    {
        // Every test starts from empty queues, so exact counts such as names(...).size() == 3
        // hold.
        Daemon.clear();
    }

    @After
    public void kill()
    {
        // Null when the Daemon constructor threw, leaving nothing to stop.
        if (daemon != null) {
            daemon.kill();
        }
    }

    /**
     * The blocker is the one task already scheduled when a test drops its own, so later SCHEDULED
     * counts include it.
     */
    private void startWithBlocker() throws Exception
    {
        daemon = new Daemon("System=1", "");
        Daemon.dropBlocker(release);
    }

    private Call rmi() throws Exception
    {
        // Looks up the object bound as Taskd in the registry on RMI_PORT; invoke takes a method
        // name and arguments, like a WebSocket message.
        TaskdRemote remote = (TaskdRemote) LocateRegistry.getRegistry("localhost", Integer.parseInt(IMEnvBase.getEnv("RMI_PORT"))).lookup("Taskd");
        return (method, args) -> remote.invoke(method, args);
    }

    /** Answers with the text of each reply. */
    private BlockingQueue<String> answers = new ArrayBlockingQueue<String>(10);

    private WebSocketClient webSocket() throws Exception
    {
        // Each text frame is queued as it arrives; ArrayBlockingQueue.add throws once ten replies
        // sit unread, so each call must poll its reply before sending the next.
        WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + IMEnvBase.getEnv("TASKD_WS_PORT"))) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) { answers.add(message); }
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        // Fails the test unless the handshake completes within ten seconds.
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        return client;
    }

    /**
     * With the blocker in place, J2 and J3 wait behind it; J2 gets relative priority 5 and is
     * suspended, J3 is deleted, J2 is put back, and only then is the blocker released. The asserts
     * right after each call do not wait, so the facade must apply each change before it answers.
     */
    private void steer(Call facade) throws Exception
    {
        drop("J2", "label=w2");
        drop("J3", "label=w3");
        // Three: the blocker plus J2 and J3.
        waitFor(() -> names(Queue.SCHEDULED).size() == 3);
        facade.call("changeRelPriority", "J2", 5, null, null);
        facade.call("suspend", "J2", null, null);
        waitFor(() -> names(Queue.SUSPENDED).size() == 1);
        // The new relative priority shows in the queued name, which must hold .J2. and end in
        // .R5.class.
        assertTrue(names(Queue.SUSPENDED).get(0), names(Queue.SUSPENDED).get(0).matches(".*\\.J2\\..*\\.R5\\.class"));
        facade.call("delete", "J3", null, null);
        // Deleting a waiting task runs its cleanup, logged as "cleanup w3", so field 1 is the
        // label.
        assertEquals("w3", run("cleanup")[1]);
        // Only the blocker is left scheduled while J2 sits suspended.
        assertEquals(1, names(Queue.SCHEDULED).size());
        facade.call("schedule", "J2", null, null);
        assertTrue(names(Queue.SUSPENDED).isEmpty());
        release.createNewFile();
        waitFor(() -> run("w2") != null && names(Queue.SCHEDULED).isEmpty());
        // The deleted task never ran.
        assertNull(run("w3"));
    }

    @Test
    public void steersTasksOverRmi() throws Exception
    {
        startWithBlocker();
        steer(rmi());
    }

    @Test
    public void steersTasksOverWebSocket() throws Exception
    {
        startWithBlocker();
        WebSocketClient client = webSocket();
        steer((method, args) -> {
            // Sends {"method":...,"args":[...]} and takes the next reply text as the result; poll
            // gives null if none comes within ten seconds.
            client.send(new com.google.gson.Gson().toJson(java.util.Map.of("method", method, "args", java.util.Arrays.asList(args))));
            return answers.poll(10, TimeUnit.SECONDS);
        });
        // An unknown method is answered with an error object, and the connection stays usable for
        // the next call.
        client.send("{\"method\":\"nosuch\",\"args\":[]}");
        assertTrue(answers.poll(10, TimeUnit.SECONDS).startsWith("{\"error\":"));
        // After steer has drained the queues, getJobsAfter with a null date answers an empty list.
        client.send("{\"method\":\"getJobsAfter\",\"args\":[null]}");
        assertEquals("{\"result\":[]}", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void scheduleTakesTheJobsOtherRetryTasksWhenOneCannotBeMoved() throws Exception
    {
        daemon = new Daemon();
        // No blocker here, so both tasks run at once; result 3 is expected to put each in RETRY.
        drop("JR", "label=r1 result=3");
        drop("JR", "label=r2 result=3");
        waitFor(() -> names(Queue.RETRY).size() == 2);
        // Removes one retry entry directly from storage, so schedule meets a name it cannot move;
        // it must still report true and reschedule the other.
        new MySQLStorage().deleteTask(Queue.RETRY, names(Queue.RETRY).get(0));
        assertEquals(true, rmi().call("schedule", "JR", null, null));
        // Two first runs plus the one surviving retry.
        waitFor(() -> runs().size() == 3);
    }

    @Test
    public void writeInfoFillsTheInfoTablesAndJobsAfterCountsRunningJobs() throws Exception
    {
        startWithBlocker();
        drop("JW", "label=waiting");
        // The blocker and JW.
        waitFor(() -> names(Queue.SCHEDULED).size() == 2);
        Call facade = rmi();
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        String[] taskFields = tb.getColidSet(IMEnvBase.getEnv("TASKTBL")).toArray(new String[0]);
        // Fills the task info table with every colid the table has; 0 is the expected return.
        assertEquals(0, facade.call("writeInfo", null, taskFields, "Task", new Properties(), null));
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT " + tb.getDbName("1QUE") + "," + tb.getDbName("1DAT") + "," + tb.getDbName("1JNA") + " FROM " + IMEnvBase.getEnv("TASKTBL") + " ORDER BY 1")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + rs.getString(3) + " " + rs.getString(4));
            }
        }
        // Characters 5 to 19 of a name such as 0100_20261215101500.J... are its 14-digit date,
        // 20261215101500.
        String blockerDate = names(Queue.SCHEDULED).get(0).substring(5, 19);
        assertEquals(2, rows.size());
        // Rows are ordered by the queue column, so the running blocker comes before the scheduled
        // JW.
        assertTrue(rows.toString(), rows.get(0).startsWith("running " + blockerDate + " Import"));
        assertTrue(rows.toString(), rows.get(1).startsWith("scheduled "));
        String[] jobFields = tb.getColidSet(IMEnvBase.getEnv("JOBTBL")).toArray(new String[0]);
        assertEquals(0, facade.call("writeInfo", null, jobFields, "Job", new Properties(), null));
        try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT COUNT(*) FROM " + IMEnvBase.getEnv("JOBTBL"))) {
            rs.next();
            // One row per job, the blocker's and JW's.
            assertEquals(2, rs.getInt(1));
        }
        // Only the job with a running task is returned, together with its RUNNING count.
        Job[] jobs = (Job[]) facade.call("getJobsAfter", new Date(0));
        assertEquals(1, jobs.length);
        assertEquals("JB", jobs[0].getJobId());
        assertEquals(Integer.valueOf(1), jobs[0].getTaskCountByQueue().get(TaskQueue.RUNNING));
        // Nothing has changed after the current time.
        assertEquals(0, ((Job[]) facade.call("getJobsAfter", new Date())).length);
        release.createNewFile();
        waitFor(() -> names(Queue.SCHEDULED).isEmpty());
        // Once everything has run, no job is reported.
        assertEquals(0, ((Job[]) facade.call("getJobsAfter", new Date(0))).length);
    }

    @Test
    public void commandPortSchedulesAndDeletesByNameAndListsRunningTasks() throws Exception
    {
        startWithBlocker();
        // The blocker may not be listed as running right after start, so wait for it.
        waitFor(() -> daemon.command("info").contains("\nrunning\t"));
        String info = daemon.command("info");
        // The listing starts with a header row of colids, 1QUE first.
        assertTrue(info, info.startsWith("1QUE\t") && info.contains("\nrunning\t"));
        // Result -1 is expected to land in FAILED, while y succeeds.
        drop("JX", "label=x result=-1");
        drop("JY", "label=y");
        waitFor(() -> names(Queue.SCHEDULED).size() == 3);
        release.createNewFile();
        waitFor(() -> names(Queue.FAILED).size() == 1 && run("y") != null);
        String failed = names(Queue.FAILED).get(0);
        // A fresh blocker keeps the task about to be rescheduled from running again, so it can
        // still be deleted while scheduled.
        Daemon.dropBlocker(release);
        // Command replies are text ending in a newline; schedule and delete take a full queued
        // name.
        assertEquals("true\n", daemon.command("schedule " + failed));
        assertEquals(2, names(Queue.SCHEDULED).size());
        assertTrue(names(Queue.FAILED).isEmpty());
        // Picks the JX entry, whichever side of the new blocker it sorts to.
        String rescheduled = names(Queue.SCHEDULED).get(names(Queue.SCHEDULED).get(0).contains(".JX.") ? 0 : 1);
        assertEquals("true\n", daemon.command("delete " + rescheduled));
        // Deleting runs the task's cleanup, logged as "cleanup x".
        assertEquals("x", run("cleanup")[1]);
        assertEquals(1, names(Queue.SCHEDULED).size());
    }
}
