/*
 * Represents one queued task: identity and ordering fields that are all encoded in its storage
 * name, plus the job info and command parsed from its stored content. generateFileName builds the
 * name from the fields, and moveFile and deleteFile act on the task's row through
 * Taskd.getStorage. The generate and load methods first parse content into job info and command.
 * For "class" tasks they then resolve an IMScript that supplies resources, study, peer, display
 * name and duplicate ID. The compare methods define two total orderings, and getInfo,
 * getAggregatedInfo and checkFilters all read values through getFieldValue.
 */
package mellevex.taskd;

import com.erad.pacs.services.usermanager.client.descriptors.Session;

import mellevex.util.Helper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class TaskObject
{
    /**
     * The name under which the task's row is currently stored. Every storage read, move and delete
     * looks the row up by this name.
     */
    private String origFileName;
    /**
     * The target name of moveFile when no new name is generated. After a successful move, both
     * names equal the target.
     */
    private String actFileName;
    private int priority;
    /**
     * Parsed as yyyyMMddHHmmss in the constructor and compared as plain text everywhere else.
     * Fixed-width digit strings of this form sort in time order.
     */
    private String date;
    /**
     * Falls back to the time of construction when the date string cannot be parsed.
     */
    private Date creationDate;
    private String type;
    private String jobID;
    private String subjobID;
    private int relPriority;
    private String taskID;
    private int retry;
    private String timeType;

    /**
     * Filled from the first content line, or shared with a JobIDTableObject by copyFromJobObj. In
     * the shared case both objects refer to the same Properties instance.
     */
    private Properties jobInfo = new Properties();
    private String command;
    private String scriptClassName;
    /**
     * Null until generateScriptNameAndArgumentsFromCommand runs. Later methods test for null to
     * decide whether the command still needs parsing.
     */
    private String[] arguments;
    private IMScript script;
    private List<String> origResourceNames;
    private String studyId;
    private String peer;
    private String displayName;

    private ArrayList<String> resourceNames = new ArrayList<String>();
    /**
     * Joined by createScheduledTreeName into scheduledTreeName, so entries must be added before
     * that call.
     */
    private ArrayList<String> longResourceNames = new ArrayList<String>();
    private String scheduledTreeName;
    private TaskDuplicate duplicate;
    /**
     * A System.nanoTime reading taken by setRunStart. Only its difference from a later nanoTime
     * reading means anything.
     */
    private long runStart;

    public TaskObject(String fileName, int priority, String date, String type, String jobID, String subjobID,
        int relPriority, String taskID, int retry, String timeType)
    {
        this.origFileName = fileName;
        this.actFileName = fileName;
        this.priority = priority;
        this.date = date;
        this.type = type;
        this.jobID = jobID;
        this.subjobID = subjobID;
        this.relPriority = relPriority;
        this.taskID = taskID;
        this.retry = retry;
        this.timeType = timeType;
        try
        {
            // parse reads from the start of the string, and the default lenient format rolls
            // out-of-range fields over. Only text that cannot be read against the pattern reaches
            // the fallback.
            creationDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(date);
        }
        catch(ParseException ex)
        {
            creationDate = new Date();
        }
    }

    public String generateFileName()
    {
        StringBuffer name = new StringBuffer();
        // Example: priority 5, date D, retry 2, jobID 17, subjobID "3", taskID 9, relPriority 1,
        // type "class" and an empty timeType give "0005_D_2.17.S3.T9.R1.class". "%04d" pads to at
        // least four digits, so a priority of 12345 prints all five.
        name.append(String.format("%04d", priority)).append('_').append(date);
        if (retry > 0)
        {
            name.append('_').append(retry);
        }
        name.append('.').append(jobID);
        // A subjob ID of "0" leaves the ".S" part out of the name.
        if (!"0".equals(subjobID))
        {
            name.append(".S").append(subjobID);
        }
        name.append(".T").append(taskID).append(".R").append(relPriority).append('.').append(type);
        // An empty timeType adds nothing. Otherwise it follows the type after an underscore.
        if (timeType.length() > 0)
        {
            name.append('_').append(timeType);
        }
        return name.toString();
    }

    private String readContent(Queue queue) throws IOException
    {
        String content = Taskd.getStorage().readTask(queue, origFileName);
        // Storage returns null both for a missing row and for a failed read, and both become an
        // IOException here.
        if (content == null)
        {
            throw new IOException("Cannot read task " + queue.getName() + "/" + origFileName);
        }
        return content;
    }

    /**
     * The first line of the content holds the job info as #KEY=VALUE#KEY=VALUE.
     */
    private void takeJobInfo(String content)
    {
        int newLine = content.indexOf('\n');
        String line = newLine == -1 ? content : content.substring(0, newLine);
        jobInfo = new Properties();
        // Example: "#1JNA=Scan#1PST=42" gives 1JNA=Scan and 1PST=42. Tokens without '=' are
        // skipped, and StringTokenizer never yields the empty tokens that repeated '#' would
        // create.
        StringTokenizer pairs = new StringTokenizer(line, "#");
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            if (eq != -1)
            {
                // Only the first '=' splits the pair, so a value may itself contain '='.
                jobInfo.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    private void takeCommand(String content)
    {
        int newLine = content.indexOf('\n');
        // The command is everything after the first line, so content with a single line gives an
        // empty command.
        String rest = newLine == -1 ? "" : content.substring(newLine + 1);
        int end = rest.length();
        // Only trailing newlines are stripped; a trailing carriage return or space is kept.
        // Example: "hdr\nrun x\n\n" gives the command "run x".
        while (end > 0 && rest.charAt(end - 1) == '\n')
        {
            end--;
        }
        command = rest.substring(0, end);
    }

    public void generateDataFromQueue(Queue queue) throws IOException
    {
        // Reads the stored content once and parses both parts from it. generateCommandFromQueue
        // reparses only the command and leaves jobInfo as it was.
        String content = readContent(queue);
        takeJobInfo(content);
        takeCommand(content);
    }

    public void generateCommandFromQueue(Queue queue) throws IOException
    {
        takeCommand(readContent(queue));
    }

    public void loadFromTaskContent(String content)
    {
        takeJobInfo(content);
        takeCommand(content);
        // Script lookup errors go to Helper.defaultCatch. The job info and command stay set even
        // when the script part fails.
        try
        {
            generateTaskSpecificData();
        }
        catch(Throwable th)
        {
            Helper.defaultCatch(th);
        }
    }

    public void generateScriptNameAndArgumentsFromCommand()
    {
        if ("class".equals(type))
        {
            // The first element parsed from the command names the script class, and the remaining
            // elements become its arguments.
            Vector<String> params = IMScript.parseCommandLine(command);
            scriptClassName = params.get(0);
            arguments = params.subList(1, params.size()).toArray(new String[0]);
        }
        else
        {
            scriptClassName = null;
            // Other types get no script class and an empty, non-null argument array, so the null
            // checks in later methods do not parse again.
            arguments = new String[0];
        }
    }

    public void generateTaskSpecificData() throws Exception
    {
        // Parses the command only once; arguments set by an earlier call are reused.
        if (arguments == null)
        {
            generateScriptNameAndArgumentsFromCommand();
        }
        if ("class".equals(type))
        {
            script = Taskd.getScript(scriptClassName);
            origResourceNames = script.getResources(arguments);
            studyId = script.getProperty("1PST", arguments);
            peer = script.getProperty("1PPE", arguments);
            displayName = script.getDisplayName(arguments);
        }
        else
        {
            // Every non-class task uses the single resource "System" and shows its raw command as
            // its display name.
            origResourceNames = new ArrayList<String>();
            origResourceNames.add("System");
            displayName = command;
        }
    }

    public void runCleanup() throws Exception
    {
        if ("class".equals(type))
        {
            // Cleanup may run on a task that was never fully loaded, so it parses the command and
            // looks up the script itself when needed. Tasks of other types do nothing here.
            if (arguments == null)
            {
                generateScriptNameAndArgumentsFromCommand();
            }
            if (script == null)
            {
                script = Taskd.getScript(scriptClassName);
            }
            script.cleanup(arguments);
        }
    }

    public boolean moveFile(Queue fromQueue, Queue toQueue, boolean generateName) throws IOException
    {
        // With generateName, the target name is rebuilt from the current fields, so changes such
        // as a new retry count, priority or date show up in the stored name.
        String newName = generateName ? generateFileName() : actFileName;
        boolean moved = Taskd.getStorage().moveTask(fromQueue, origFileName, toQueue, newName);
        // The names change only after storage confirms the move, so a failed move leaves the task
        // pointing at its old row.
        if (moved)
        {
            origFileName = newName;
            actFileName = newName;
        }
        return moved;
    }

    public boolean moveFile(Queue fromQueue, Queue toQueue) throws IOException
    {
        return moveFile(fromQueue, toQueue, false);
    }

    public boolean deleteFile(Queue fromQueue)
    {
        return Taskd.getStorage().deleteTask(fromQueue, origFileName);
    }

    public int compareByPriority(TaskObject other)
    {
        // Lower priority sorts first, then lower relPriority, then earlier date. The stored name
        // breaks any remaining tie, so only tasks with equal fields and the same name compare
        // equal.
        int res = Integer.compare(priority, other.priority);
        if (res == 0)
        {
            res = Integer.compare(relPriority, other.relPriority);
        }
        if (res == 0)
        {
            res = date.compareTo(other.date);
        }
        if (res == 0)
        {
            res = origFileName.compareTo(other.origFileName);
        }
        return res;
    }

    public boolean equalsByPriority(TaskObject other)
    {
        return compareByPriority(other) == 0;
    }

    public int compareByDate(TaskObject other)
    {
        // Earliest date first, with the stored name as the tiebreak.
        int res = date.compareTo(other.date);
        if (res == 0)
        {
            res = origFileName.compareTo(other.origFileName);
        }
        return res;
    }

    public boolean equalsByDate(TaskObject other)
    {
        return compareByDate(other) == 0;
    }

    public boolean timeOver()
    {
        // The task is due once its date is at or before now. The check compares strings, so it
        // relies on Taskd.addSecondsToNow producing the same fixed-width format as date.
        return date.compareTo(Taskd.addSecondsToNow(0)) <= 0;
    }

    public void calcFutureRunningTime(int seconds)
    {
        // Postpones the task by setting its date to now plus the given seconds. The stored name
        // changes only on a later moveFile with generateName.
        date = Taskd.addSecondsToNow(seconds);
    }

    public void setRunStart()
    {
        runStart = System.nanoTime();
    }

    public long getTaskRunningTime()
    {
        return System.nanoTime() - runStart;
    }

    private String getFieldValue(String field, Queue queue)
    {
        // Three fields come from the task itself. Any other field is looked up in jobInfo and then
        // asked of the script, and a value found in neither becomes the empty string.
        if ("1QUE".equals(field))
        {
            return queue.getName();
        }
        if ("1RPR".equals(field))
        {
            return "" + relPriority;
        }
        if ("1DAT".equals(field))
        {
            return date;
        }
        String value = jobInfo.getProperty(field);
        if (value == null && script != null)
        {
            value = script.getProperty(field, arguments);
        }
        return value == null ? "" : value;
    }

    public String getInfo(String[] fields, Queue queue)
    {
        StringBuffer info = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
        {
            Taskd.addToInfo(info, getFieldValue(fields[i], queue));
        }
        return info.toString();
    }

    public void getAggregatedInfo(Hashtable<String, Hashtable<String, Set<String>>> values, String[] fields,
        Queue queue, String infoType)
    {
        // "Job" groups values by jobID alone. Any other infoType groups them by the combined job
        // and subjob ID from Taskd.createfullID.
        String ID = "Job".equals(infoType) ? jobID : Taskd.createfullID(jobID, subjobID);
        Hashtable<String, Set<String>> valSetJob = values.get(ID);
        // values is filled in place, so calls for many tasks accumulate into the same tables.
        if (valSetJob == null)
        {
            valSetJob = new Hashtable<String, Set<String>>();
            values.put(ID, valSetJob);
        }
        for (int i = 0; i < fields.length; i++)
        {
            // Only aggregated fields collect values. Each field gets a sorted set, so a value
            // repeated across tasks appears once.
            if (Taskd.isAggregated(fields[i]))
            {
                Set<String> valSet = valSetJob.get(fields[i]);
                if (valSet == null)
                {
                    valSet = new TreeSet<String>();
                    valSetJob.put(fields[i], valSet);
                }
                valSet.add(getFieldValue(fields[i], queue));
            }
        }
    }

    public boolean checkFilters(Session session, Properties filters, Queue queue)
    {
        // Every filter must match exactly, so an empty filter set accepts every task.
        Enumeration<?> keys = filters.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            // A field with no value compares as the empty string, so a filter whose value is ""
            // matches tasks that lack that field.
            if (!filters.getProperty(key).equals(getFieldValue(key, queue)))
            {
                return false;
            }
        }
        return true;
    }

    public void addToResources(String name)
    {
        resourceNames.add(name);
    }

    public void addToLongResources(String name)
    {
        longResourceNames.add(name);
    }

    public List<String> getResourceNames()
    {
        return resourceNames;
    }

    public List<String> getTaskOrigResourceNames()
    {
        return origResourceNames;
    }

    public void createScheduledTreeName()
    {
        // Example: long resources Scan and System give "Scan,System", and no long resources give
        // the empty string.
        scheduledTreeName = String.join(",", longResourceNames);
    }

    public String getScheduledTreeName()
    {
        return scheduledTreeName;
    }

    public void createDuplicateID()
    {
        // Tasks without a script have no duplicate entry.
        duplicate = script != null ? script.getDuplicateID(arguments) : null;
    }

    public TaskDuplicate getDuplicate()
    {
        return duplicate;
    }

    public void copyFromJobObj(JobIDTableObject jobObj)
    {
        // The job's Properties instance is shared, not copied, and relPriority is overwritten by
        // the job's value.
        jobInfo = jobObj.getJobInfo();
        relPriority = jobObj.getRelPriority();
    }

    public void copyFromSubjobObj(SubjobIDTableObject subjobObj)
    {
        // A subjob priority overrides the job's only when one was set, since Integer.MAX_VALUE
        // marks an unset priority.
        if (subjobObj.getRelPriority() != Integer.MAX_VALUE)
        {
            relPriority = subjobObj.getRelPriority();
        }
    }

    public String getBatchID()
    {
        // The script class name doubles as the batch ID, so TaskThread lets consecutive tasks of
        // one script class share an open batch. Non-class tasks return null.
        return scriptClassName;
    }

    public String getJobName()
    {
        // Uses the 1JNA job info entry and falls back to the display name when it is absent.
        return jobInfo.getProperty("1JNA", displayName);
    }

    public String getSubjobName()
    {
        return displayName;
    }

    public String getTaskStudyId()
    {
        return studyId;
    }

    public String getTaskPeer()
    {
        return peer;
    }

    public String getTaskScriptClassName()
    {
        return scriptClassName;
    }

    public IMScript getScript()
    {
        return script;
    }

    public String[] getTaskArguments()
    {
        return arguments;
    }

    public String getTaskType()
    {
        return type;
    }

    public String getTaskCommand()
    {
        return command;
    }

    public Properties getJobInfo()
    {
        return jobInfo;
    }

    public Date getTaskCreationDate()
    {
        return creationDate;
    }

    public String getOrigFileName()
    {
        return origFileName;
    }

    public void setOrigFileName(String origFileName)
    {
        this.origFileName = origFileName;
    }

    public String getActFileName()
    {
        return actFileName;
    }

    public void setActFileName(String actFileName)
    {
        this.actFileName = actFileName;
    }

    public int getTaskPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getTaskRelPriority()
    {
        return relPriority;
    }

    public void setRelPriority(int relPriority)
    {
        this.relPriority = relPriority;
    }

    public int getTaskRetry()
    {
        return retry;
    }

    public void setRetry(int retry)
    {
        this.retry = retry;
    }

    public String getDateTime()
    {
        return date;
    }

    public void setDateTime(String date)
    {
        this.date = date;
    }

    public String getJobID()
    {
        return jobID;
    }

    public String getSubjobID()
    {
        return subjobID;
    }

    public String getTaskID()
    {
        return taskID;
    }

    public String getTimetype()
    {
        return timeType;
    }
}
