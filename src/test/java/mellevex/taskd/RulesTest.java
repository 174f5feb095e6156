/*
 * Checks the daemon's rules that need no running daemon: command-line splitting, sub-job ancestry,
 * the task file-name format and its two orderings, job context carried in headers and into child
 * task files, info-value splitting and encoding, the storage replace rules, and resource chains
 * read from a config file. The tests that write task files or storage rows call Daemon.clear()
 * first, because they then inspect everything present.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void parseCommandLineGroupsQuotesAndEscapes()
    {
        // Double quotes group words, '' gives an empty argument, and a backslash makes the next
        // quote literal.
        assertEquals(Arrays.asList("a", "b c", "", "\"d"), IMScript.parseCommandLine("a \"b c\" '' \\\"d"));
        // Inside double quotes a single quote is plain text, and an unclosed quote runs to the end
        // of the line.
        assertEquals(Arrays.asList("x", "it's y"), IMScript.parseCommandLine("x \"it's y"));
        // A trailing lone backslash is dropped.
        assertEquals(Arrays.asList("e"), IMScript.parseCommandLine("e\\"));
        assertNull(IMScript.parseCommandLine(null));
    }

    @Test
    public void isDerivedFromComparesLevelAndPath()
    {
        // IDs read as level_path: 2_1_3 (level 2, path 1_3) descends from 1_1 (level 1, path 1)
        // because it is deeper and its path starts with 1; an ID counts as derived from itself.
        assertTrue(Taskd.isDerivedFrom("2_1_3", "1_1"));
        assertTrue(Taskd.isDerivedFrom("0", "0"));
        // Same level on another branch gives false, and a shallower ID never descends from a
        // deeper one.
        assertFalse(Taskd.isDerivedFrom("1_2", "1_1"));
        assertFalse(Taskd.isDerivedFrom("1_1", "2_1"));
    }

    @Test
    public void taskNamesRoundTrip()
    {
        // Format: 4-digit priority, underscore and 14-digit date, optional _retry, job ID,
        // optional S subjob, task ID, R and relative priority, type, optional _timetype.
        String[] names = {"0100_20261215101500.JOB1.TT1.R0.class", "0007_20261215101500_3.JOB2.S1_2.TT2.R-4.sh_delay", "1234_20261215101500.J.S2_1_1.TT3.R9.class_future"};
        for (String name : names) {
            // Parsing and regenerating must give back the exact name.
            assertEquals(name, Taskd.createTaskObjectFromName(name).generateFileName());
        }
        TaskObject task = Taskd.createTaskObjectFromName(names[1]);
        assertEquals(7, task.getTaskPriority());
        assertEquals(3, task.getTaskRetry());
        assertEquals("1_2", task.getSubjobID());
        assertEquals(-4, task.getTaskRelPriority());
        assertEquals("delay", task.getTimetype());
        // Names that don't fit the format give null rather than throwing.
        assertNull(Taskd.createTaskObjectFromName("junk"));
        assertNull(Taskd.createTaskObjectFromName("0100_2026"));
    }

    @Test
    public void ordersByPriorityThenRelPriorityThenDate()
    {
        TaskObject a = Taskd.createTaskObjectFromName("0100_20261215101500.J.TA.R0.class");
        TaskObject b = Taskd.createTaskObjectFromName("0100_20261215101500.J.TB.R1.class");
        TaskObject c = Taskd.createTaskObjectFromName("0050_20261216000000.J.TC.R9.class");
        TaskObject d = Taskd.createTaskObjectFromName("0100_20261215101500.J.TD.R0.class");
        // A lower priority number comes first (0050 before 0100); at equal priority a lower R
        // comes first; full ties are still ordered, here TA before TD.
        assertTrue(a.compareByPriority(b) < 0 && c.compareByPriority(a) < 0 && a.compareByPriority(d) < 0);
        // compareByDate ignores priority, so b's earlier date beats c's later one even though c
        // has the better priority.
        assertTrue(b.compareByDate(c) < 0 && a.compareByDate(d) < 0 && d.compareByDate(a) > 0);
        // Tasks that differ only in task ID are equal under neither rule.
        assertFalse(a.equalsByPriority(d) || a.equalsByDate(d));
    }

    /**
     * Every proxy method answers with the header named by its first argument; a method called
     * without arguments gets null args and fails, so only getHeader-style lookups work.
     */
    private static HttpServletRequest request(Properties headers)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(RulesTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> headers.getProperty((String) args[0]));
    }

    @Test
    public void jobContextTravelsThroughHeadersAndIntoChildTasks() throws Exception
    {
        Daemon.clear();
        Properties headers = new Properties();
        // With no headers, a new job ID is made.
        IMScriptContext fresh = IMScriptContext.readJobContextFrom(request(headers));
        assertNotNull(fresh.getJobId());
        IMScriptContext.addJobContextTo("JH", headers);
        // Only the job ID is written when there is no job info or relative priority.
        assertEquals("{IMJobID=JH}", headers.toString());
        headers.setProperty("IMJobInfo", "#1USE=bob");
        headers.setProperty("IMJobRelativePriority", "7");
        IMScriptContext peer = IMScriptContext.readJobContextFrom(request(headers));
        assertEquals("JH", peer.getJobId());
        // Expected to become 0100.JH.R7.sh with the job info as the file's first line; it has no S
        // part because the peer has no subjob ID.
        assertTrue(peer.createChildTask("0100", "x.Y"));
        IMScriptContext context = new IMScriptContext("JK", "2_1_3");
        context.setChildID("0100", 4);
        // Children of subjob 2_1_3 get level 3 and the parent path plus a child number: 4 from
        // setChildID, 9 passed explicitly, and 2 for the 0200 child.
        assertTrue(context.createChildTask("0100", "x.Y"));
        assertTrue(context.createChildTask("0200", "x.Y"));
        assertTrue(context.createChildTask("0100", "x.Y", "class", null, null, "9"));
        // A null priority creates nothing, so four files are expected.
        assertFalse(context.createChildTask(null, "x.Y"));
        java.util.TreeSet<String> written = new java.util.TreeSet<String>();
        for (File file : Daemon.QUEUE.listFiles(File::isFile)) {
            // Strips the 14-digit date and the .T task-ID part, e.g.
            // 0100_<date>.JK.S3_1_3_4.Tx.R0.sh becomes 0100.JK.S3_1_3_4.R0.sh, then appends the
            // file's first line.
            written.add(file.getName().replaceAll("_\\d{14}|\\.T[^.]*", "") + " " + new String(java.nio.file.Files.readAllBytes(file.toPath())).split("\n")[0]);
            file.delete();
        }
        // The type defaults to sh when none is passed.
        assertEquals("[0100.JH.R7.sh #1USE=bob, 0100.JK.S3_1_3_4.R0.sh , 0100.JK.S3_1_3_9.R0.class , 0200.JK.S3_1_3_2.R0.sh ]", written.toString());
    }

    @Test
    public void infoValuesAreSplitKeepingEmptyOnesAndEncoded()
    {
        mellevex.util.IMStringTokenizer tokens = new mellevex.util.IMStringTokenizer("a\t\tb\t", '\t');
        String seen = "";
        while (tokens.hasMoreTokens()) {
            seen += "[" + tokens.nextToken() + "]";
        }
        // Empty tokens between delimiters and after the last one are kept.
        assertEquals("[a][][b][]", seen);
        // A quote is doubled, tab and newline become spaces, and a backslash is doubled.
        assertEquals("it''s a \\\\b", mellevex.util.Helper.sqlEncode("it's\ta\n\\b"));
        // Fourteen digits split into an 8-digit date and a 6-digit time.
        assertEquals(Arrays.asList("20261215", "101500"), Arrays.asList(mellevex.types.date.IMTypeDA_TM.parseDateTime("20261215101500")));
    }

    @Test
    public void storageReplacesOnMoveAndAddAndKeepsNamesSorted() throws Exception
    {
        Daemon.clear();
        MySQLStorage storage = new MySQLStorage();
        storage.addTask(Queue.FAILED, "b", "old", null, null, null);
        // Adding an existing name replaces its content.
        storage.addTask(Queue.FAILED, "b", "new", null, null, null);
        storage.addTask(Queue.RETRY, "a", "moved", null, null, null);
        // A missing source moves nothing and leaves the target as it was.
        assertFalse(storage.moveTask(Queue.RETRY, "missing", Queue.FAILED, "b"));
        assertEquals("new", storage.readTask(Queue.FAILED, "b"));
        // Moving onto an existing name replaces it.
        assertTrue(storage.moveTask(Queue.RETRY, "a", Queue.FAILED, "b"));
        assertEquals("moved", storage.readTask(Queue.FAILED, "b"));
        storage.addTask(Queue.FAILED, "a", "", null, null, null);
        // Names come back sorted.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(storage.getTaskNamesFromQueue(Queue.FAILED)));
        // An empty queue gives an empty array, not null.
        assertEquals(0, storage.getTaskNamesFromQueue(Queue.RETRY).length);
        assertTrue(storage.deleteTask(Queue.FAILED, "a"));
        // Deleting twice reports false the second time.
        assertFalse(storage.deleteTask(Queue.FAILED, "a"));
    }

    @Test
    public void resourcesChainToTheirParents() throws Exception
    {
        Daemon.DIR.mkdirs();
        // Lines are name=maximum with an optional ,parent; # lines and blank lines are skipped.
        java.nio.file.Files.writeString(new File(Daemon.DIR, "resources-chain.cfg").toPath(), "# devices\nDisk=1,Io\nIo=-1\n\nPrinter=2\n");
        ResourceManager.initFromFile("../target/it/resources-chain.cfg");
        java.util.List<ResourceThreadObject> chain = ResourceManager.getResourceThreadObjects("Disk");
        assertEquals(2, chain.size());
        // The chain lists the resource first, then its parent.
        assertEquals("Io", chain.get(1).getName());
        assertEquals(-1, chain.get(1).getMaxThreadNum());
        // Repeated lookups return the same objects, not copies.
        assertTrue(chain.get(0) == ResourceManager.getResourceThreadObjects("Disk").get(0));
        assertEquals(1, ResourceManager.getResourceThreadObjects("Printer").size());
        // Unknown names give null, not an empty list.
        assertNull(ResourceManager.getResourceThreadObjects("Plotter"));
    }
}
