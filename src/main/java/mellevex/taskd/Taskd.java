/*
 * Runs a task daemon. It reads task files from queue storage, where each file name encodes a
 * priority, a date, a retry count and job, subjob and task IDs, and turns each file into a
 * TaskObject. Each task is then started on a worker thread, parked in a priority-ordered scheduled
 * tree, or held in a date-ordered retry, delay or future tree until it is due. main initialises
 * storage, remote facades and resource limits, reloads every queue, then loops: it takes in new
 * tasks through addTask and releases the ones that are due. Per-resource thread counters gate
 * every start, and all state is static, guarded by monitors on the shared collections and two
 * string locks.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.common.interfaces.debug.TaskdFacadeDebug;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.connector.RMIPublisher;
import com.erad.pacs.services.usermanager.client.descriptors.Session;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.visitors.TaskVisitor;
import mellevex.taskd.ws.WebSocketPublisher;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Taskd
{
    /* Storage data */
    private static FileStorage fileStorage;
    private static MySQLStorage dbStorage;
    /**
     * The queue store that every task operation goes through. main sets it to the database
     * storage; fileStorage is only read for unscheduled task files. It stays null until main runs,
     * so every queue method needs main's setup first.
     */
    private static Storage storage;
    
    public static Storage getStorage(){
        return storage;
    }
    
    /* Info collector data */
    private static InfoCollector infoCollector = new InfoCollector();
    
    public static InfoCollector getInfoCollector(){
        return infoCollector;
    }
    
    /* Duplicate handler */
    private static DuplicateHandler duplicateHandler = new DuplicateHandler();
    
    public static DuplicateHandler getDuplicateHandler(){
        return duplicateHandler;
    }

    /*locks*/
    public static final String m_fileHandling="synch";
    /**
     * m_fileHandling above and m_noStart are string constants used only as monitors.
     * m_fileHandling serialises storage listing, renames and deletes. m_noStart is held by queue
     * intake, tree release and getNewObjectForTask, so a batch of new tasks and the completion of
     * a running task never interleave.
     */
    public static final String m_noStart="nostart";
    
    /* CONSTANTS */
    public static final char INFO_SEPARATOR = '\t';
    /**
     * The most entries checkAndStartFromTree releases from the retry, delay and future trees in
     * one pass of the main loop, so a large backlog is spread over several passes.
     */
    public static final int TASKSATONCE_RETRY = 32;
    public static final int TASKSATONCE_DELAY = 32;
    public static final int TASKSATONCE_FUTURE = 32;
    public static final int WORKINGTHREADSLEEP = 30000;
    /**
     * Minutes between sweeps of m_jobIDTable for entries that report isOld. main sets the first
     * sweep this far ahead at startup and advances it by the same amount each time.
     */
    private static final int JOBTABLELOOKMINUTES = 10; 


    /**
     * Seconds ahead of now that getTaskObjectFromQueue sets as the running time of a task moved
     * into the DELAY queue. FUTURESECONDS below does the same for FUTURE.
     */
    private static final int DELAYSECONDS = 4; /*aprox.*/
    private static final int FUTURESECONDS = 10;

    /* Variables and objects */
    private static boolean IS_STOPPED=false;
    
    /**
     * Read by the main loop, the directory scans and the schedule and delete entry points. Nothing
     * in this class sets it back to false after stop.
     */
    public static boolean isStopped(){
        return IS_STOPPED;
    }
    
    /**
     * Only raises the flag. main then waits for running threads for a bounded number of passes
     * before shutting down.
     */
    public static void stop(){
        Helper.DEBUG("NewTaskd: stop called");
        IS_STOPPED=true;
    }

    public static final long CHECKDIR_MINDIRSIZE = 7680000;
    public static final long CHECKDIR_MAXTASKNUM = 16000;
    /**
     * Suffix of the sibling directory that cleanDir renames files into and back out of.
     */
    public static final String CHECKDIR_TEMPPOSTFIX = ".copytemp";

    /**
     * Maps a scheduled tree name to its tree, so a task finds the tree it belongs to directly. It
     * is kept in step with m_scheduledTrees, and both are changed together while m_scheduledTrees
     * is held.
     */
    private static Hashtable <String,InfoTreeSet<TaskObject>>	m_treeHash;
    /**
     * Holds the scheduled trees ordered by COMPARATORTREEPRI, so iteration visits trees by the
     * priority of their first task. It is also the monitor for every change to either scheduled
     * structure.
     */
    public static TreeSet <InfoTreeSet<TaskObject>> m_scheduledTrees;
    /**
     * Tasks waiting in the RETRY queue, ordered by date so first() is the next one due. It is
     * guarded by its own monitor.
     */
    public static InfoTreeSet<TaskObject> m_retryTree;
    /**
     * Maps a job ID to a job object holding shared job info, relative priorities, subjobs and a
     * task count. processTaskObj creates or updates entries, deleteFromJobTable counts tasks off,
     * and the main loop's periodic sweep removes entries.
     */
    public static Hashtable <String,JobIDTableObject> m_jobIDTable;
    
    /**
     * Maps a resource name to the ResourceThreadObject holding its running and maximum thread
     * counts. The first object registered for a name is kept, so its counters persist across
     * tasks. Check-and-count sequences hold this monitor for the whole sequence.
     */
    private static Hashtable <String,ResourceThreadObject> m_resourceThreadTable;
    
    /**
     * Maps a worker thread name to its TaskThread, including idle threads whose getTaskObj is
     * null. The same monitor covers thread reuse and creation, so two callers never pick the same
     * sleeping thread.
     */
    private static Hashtable <String, TaskThread> m_threads;

    /**
     * Date-ordered holding trees for DELAY and FUTURE tasks. checkAndStartFromTree releases a task
     * once timeOver reports it due, except that delay tasks are released early when no thread is
     * busy.
     */
    public static InfoTreeSet<TaskObject> m_delayTree;
    public static InfoTreeSet<TaskObject> m_futureTree;    

    /**
     * One shared IMScript instance per class name, created on first request by getScript.
     */
    private static Hashtable <String,IMScript> m_loadedScripts=new Hashtable <String,IMScript>();
    /**
     * The time after which the main loop next sweeps m_jobIDTable for old job entries.
     */
    private static GregorianCalendar m_nextJobTableLook;

    /**
     * Counts the passes of the main loop made since stop was requested. Shutdown goes ahead at the
     * tenth pass even if threads are still running.
     */
    private static int m_stopCounter=0;    
    /**
     * The numeric suffix of the next worker thread name handed out by addThread.
     */
    private static int m_threadCounter=0;

    /**
     * Orders the tasks inside one scheduled tree by TaskObject.compareByPriority, so first() is
     * the task to start next from that tree.
     */
    private static final Comparator <TaskObject> COMPARATORPRI = new Comparator<TaskObject>() {
        @Override
        public int compare(TaskObject arg0, TaskObject arg1) {
            return arg0.compareByPriority(arg1);
        }
        
        public boolean equals(TaskObject arg0, TaskObject arg1) {
            return arg0.equalsByPriority(arg1);
        }
    };

    /**
     * Orders the retry, delay and future trees by TaskObject.compareByDate, so first() is the
     * earliest due. This lets checkAndStartFromTree stop at the first task that is not yet due.
     */
    private static final Comparator <TaskObject> COMPARATORDATE = new Comparator<TaskObject>() {
        @Override
        public int compare(TaskObject arg0, TaskObject arg1) {
            return arg0.compareByDate(arg1);
        }

        public boolean equals(TaskObject arg0, TaskObject arg1) {
            return arg0.equalsByDate(arg1);
        }
    };


    /**
     * Orders whole scheduled trees by the priority of their first tasks, so a tree's place in
     * m_scheduledTrees depends on its head. Any change to a tree's head must happen while the tree
     * is out of the set; otherwise the stored order no longer matches and later lookups and
     * removals miss the tree.
     */
    private static final Comparator <TreeSet<TaskObject>> COMPARATORTREEPRI = new Comparator<TreeSet<TaskObject>>() {
        @Override
        public int compare(TreeSet<TaskObject> arg0, TreeSet<TaskObject> arg1) {
            // Empty trees sort after every non-empty tree and equal to each other, so first() is
            // never called on an empty tree.
            if (arg0.isEmpty() && arg1.isEmpty()) 
                return 0;
            if (arg0.isEmpty()) 
                return 1;
            if (arg1.isEmpty()) 
                return -1;
            
            return arg0.first().compareByPriority(arg1.first());
        }

        public boolean equals(TreeSet<TaskObject> arg0, TreeSet<TaskObject> arg1) {
            if (arg0.isEmpty() && arg1.isEmpty()) 
                return true;
            if (arg0.isEmpty() || arg1.isEmpty()) 
                return false;
            
            return arg0.first().equalsByPriority(arg1.first());
        }
    };

   
    /**
     * Builds a tab-separated report of running tasks. It starts with a header of the task table's
     * column IDs from the table broker, then adds one getInfo line per busy worker thread, using
     * those fields in the same order. Idle threads with no task object are skipped. A failure on
     * one task is logged with its file name, and the other tasks are still reported.
     */
    public static String infoCommand()
    {
        Helper.DEBUG("NewTaskd: infoCommand called");
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        Set<String> mainFields =  tb.getColidSet(IMEnvBase.getEnv("TASKTBL"));
        
        String[] fields=mainFields.toArray(new String[0]);
        
        StringBuffer ret=new StringBuffer();
        TaskThread thread;
        
        String fieldNames="";
        // Each name is prefixed with the separator, and the first one is stripped afterwards. With
        // an empty column set the header is an empty line.
        for (int i=0;i<fields.length;i++) {
            fieldNames+=INFO_SEPARATOR+fields[i];
            
        }
        if (fieldNames.length()>0) {
            fieldNames=fieldNames.substring(1);
        }
        
        ret.append(fieldNames+"\n");
        
        // Held while walking m_threads, so no thread is added or removed during the enumeration.
        synchronized (m_threads) {
            Enumeration<TaskThread> eThread=m_threads.elements();
            while (eThread.hasMoreElements()) {
                thread = eThread.nextElement();
                
                TaskObject actTaskObj = thread.getTaskObj();
                if (actTaskObj!=null) {
                    try {
                        String line=actTaskObj.getInfo(fields,Queue.RUNNING);
                        if (line!=null) {
                            // Drops the first character of each getInfo line, the same way the
                            // header lost its leading separator, so values line up under their
                            // column names.
                            if (line.length()>0) {
                                line=line.substring(1);
                            }
                            ret.append(line+"\n");
                        }
                    } catch (Throwable e) {
                        Helper.ERRORLOG("NewTaskd.infoCommand","EXCEPTION: "+Helper.toString(e));
                        Helper.ERRORLOG("NewTaskd.infoCommand","filename: "+actTaskObj.generateFileName());
                    }
                }
            }
        }
        
        return ret.toString();         
    }    
    
    public static void checkDirsCommand()
    {
        Helper.DEBUG("You have called checkdirs(), currently unavailable.");
    }


    /**
     * Treats every field except '1RPR' as aggregated. writeInfo collects aggregated fields per job
     * or subjob from the tasks, and computes '1RPR' from the job tables instead.
     */
    public static boolean isAggregated(String field) {
        return (!"1RPR".equals(field));
    }

    /**
     * Returns true when at least one field is aggregated; an empty array gives false. writeInfo
     * collects no job or subjob values when this is false.
     */
    public static boolean isThereAggregated(String[] fields) {
        for (int i=0;i<fields.length;i++) {
            if (isAggregated(fields[i])) 
                return true;
        }

        return false;
    }



    /**
     * Joins a job ID and a subjob ID with the six-character delimiter '__$$__', giving null if
     * either is null. For example, 'J1' and '2' give 'J1__$$__2'; the two split methods below
     * reverse this.
     */
    public static String createfullID(String jobID,String subjobID) {
        if ((jobID==null) || (subjobID==null)) return null; 
        return  jobID+"__$$__"+subjobID;
    }

    /**
     * Returns the part before the first delimiter, or the whole ID when there is no delimiter.
     * 'J1__$$__2' gives 'J1', and 'J1' also gives 'J1'. A null ID throws.
     */
    public static String getJobIDFromFullID(String ID) {
        int delimPos=ID.indexOf("__$$__");
        if (delimPos==-1) return ID;
        return ID.substring(0,delimPos);
    }

    /**
     * Returns the part after the first delimiter, or an empty string when there is none. The
     * offset 6 is the delimiter's length, so 'J1__$$__2' gives '2'.
     */
    public static String getSubJobIDFromFullID(String ID) {
        int delimPos=ID.indexOf("__$$__");
        if (delimPos==-1) return "";
        return ID.substring(delimPos+6);
    }


    private static void handleTemp(String dir) {
        synchronized (m_fileHandling) {
            if ((new File(dir)).exists() && (new File(dir+Taskd.CHECKDIR_TEMPPOSTFIX)).exists()) {
                try {
                    Helper.renameAllFiles(dir+Taskd.CHECKDIR_TEMPPOSTFIX,dir);
                    Helper.removeDirectoryRecursively(dir+Taskd.CHECKDIR_TEMPPOSTFIX);
                } catch (IOException e) {
                    Helper.ERRORLOG("NewTaskd.handleTemp","EXCEPTION: "+Helper.toString(e));
                }
            }
        }
    }

    
    /**
     * Parses a task name with these parts in order: a 4-digit priority, one separator character, a
     * 14-character date, then either '_retry.' or one skipped character, the job ID, optional 'S'
     * subjob, 'T' task and 'R' relative-priority segments separated by dots, and a final
     * 'type_timetype' suffix. Example: '0005_DDDDDDDDDDDDDD_3.J1.S2.T7.R4.class_delay' gives
     * priority 5, retry 3, job J1, subjob 2, task 7, relative priority 4, type class and timetype
     * delay.
     */
    public static TaskObject createTaskObjectFromName(String taskName) {
        Helper.DEBUG("NewTaskd","MAINLOG Reading from file: "+taskName);
    
        // A name shorter than five characters, or whose remainder after the first five characters
        // is under 15 characters, cannot hold a priority and a date. It yields null, which callers
        // treat as an invalid name.
        if (taskName.length()<5) return null;
        String priorityStr=taskName.substring(0,4);
        int priority=0;
        // A non-numeric priority is ignored, and the priority stays 0.
        try {
            priority=Integer.parseInt(priorityStr);
        } catch (Throwable e){}
        
        // The character at index 4 is skipped without being checked.
        String workName=taskName.substring(5);
        if (workName.length()<15) return null;
        String date=workName.substring(0,14);
        workName=workName.substring(14);
        
        int retry=0;
        // With a retry marker, '_3.J1...' gives retry 3 and parsing continues at 'J1...'. If no
        // dot follows the marker, the marker stays and later becomes the job ID. Without a marker,
        // the single character after the date is dropped, so '.J1.sh' continues at 'J1.sh'.
        if (workName.startsWith("_")) {
            int point=workName.indexOf('.');
            if (point!=-1) {
                String retryStr=workName.substring(1,point);
                    try {
                    retry=Integer.parseInt(retryStr);                    
                } catch (Throwable e){}
                workName=workName.substring(point+1);                
            }
            
        } else {
            workName=workName.substring(1);
        }
        
        // The job ID is everything up to the next dot. With no dot, the whole rest is the job ID
        // and nothing follows. For example, 'J1.sh' gives job J1 and leaves 'sh'.
        String jobID="";
        if (! "".equals(workName)) {
            int point=workName.indexOf('.');
            if (point==-1) {
                jobID+=workName;
                workName="";
            } else {
                jobID+=workName.substring(0,point);
                workName=workName.substring(point+1);
            }
        }

        // The subjob defaults to '0', which updatePriority and changeRelPriority treat as the job
        // itself. Only a segment starting with 'S' overrides it. The 'T' and 'R' segments below
        // are read the same way, in that fixed order.
        String subjobID="0";
        if (workName.startsWith("S")) {
            int point=workName.indexOf('.');
            if (point==-1) {
                subjobID=workName.substring(1);
                workName="";
            } else {
                subjobID=workName.substring(1,point);
                workName=workName.substring(point+1);
            }
        }

        String taskID="";
        if (workName.startsWith("T")) {
            int point=workName.indexOf('.');
            if (point==-1) {
                taskID=workName.substring(1);
                workName="";
            } else {
                taskID=workName.substring(1,point);
                workName=workName.substring(point+1);
            }
        }

        // An unparseable relative priority leaves the value at 0.
        int relPriority=0;
        if (workName.startsWith("R")) {
            int point=workName.indexOf('.');
            String relPriorStr="";
            if (point==-1) {
                relPriorStr=workName.substring(1);
                workName="";
            } else {
                relPriorStr=workName.substring(1,point);
                workName=workName.substring(point+1);
            }
            
            try {
                relPriority=Integer.parseInt(relPriorStr);
            } catch (Throwable e){}
        }

        String type="sh";
        String timeType="";
        // Drops every remaining dot-separated segment except the last, so 'x.y.class_delay' leaves
        // 'class_delay'.
        int point=workName.indexOf(".");
        while (point!=-1) {
            workName=workName.substring(point+1);
            point=workName.indexOf(".");            
        }
        // The suffix splits at its first underscore into type and timetype. 'class_delay' gives
        // class and delay; 'sh' gives sh and an empty timetype.
        int under=workName.indexOf("_");
        String suptype=workName;
        if (under!=-1) {
            suptype=workName.substring(0,under);
            timeType=workName.substring(under+1);
        }

        // Only 'class' is kept as a type; any other suffix, such as 'py', still yields type 'sh'.
        if ("class".equals(suptype)) type=suptype;

        return new TaskObject(taskName,priority,date,type,jobID,subjobID,relPriority,taskID,retry,timeType);
    }
    
    /**
     * Registers a freshly read task with the job tables, attaches its resource limits and places
     * it. A task read from RETRY goes to the retry tree; one whose target queue is DELAY or FUTURE
     * goes to that tree; any other is started on a thread or put in a scheduled tree. actualQueue
     * is where the task's file now lives and fromQueue is where it was read. Any failure moves the
     * file to FAILED and counts the task off its job instead of propagating.
     */
    private static void processTaskObj(TaskObject taskObj, Queue actualQueue, Queue fromQueue) {
    	try {
            synchronized (m_jobIDTable) {
                JobIDTableObject jobObj=m_jobIDTable.get(taskObj.getJobID());
                
                if (jobObj!=null) {
                    // A temporary entry has no job info yet, so it is filled from this task and
                    // marked as not temporary. Later tasks of the same job then copy the stored
                    // data instead of generating it again.
                    if (jobObj.isTemporary()) {
                        //job is newly added to table
                        taskObj.generateDataFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        jobObj.setJobInfo(taskObj.getJobInfo());
                        jobObj.setTemporary(false);
                    } else {
                        taskObj.copyFromJobObj(jobObj);
                    }
                    // Every registered task is counted on its job. deleteFromJobTable's taskOver
                    // is the matching decrement, so every path that drops a task must call it
                    // exactly once.
                    jobObj.countTask();

                    // If the subjob is found, the task generates its own command and task data,
                    // then takes the subjob's shared values. If the subjob is unknown, the task
                    // creates it from its own data.
                    SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                    if (subjobObj!=null) {
                        taskObj.generateCommandFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        Helper.DEBUG("NewTaskd","JOB & SUBJOB found");
                        taskObj.copyFromSubjobObj(subjobObj);
                    } else {
                        Helper.DEBUG("NewTaskd","JOB found, SUBJOB created");
                        taskObj.generateCommandFromQueue(actualQueue);
                        taskObj.generateTaskSpecificData();
                        jobObj.createNewSubjobObj(taskObj);
                    }
                    
                } else {
                    Helper.DEBUG("NewTaskd","JOB & SUBJOB created");
                    taskObj.generateDataFromQueue(actualQueue);
                    taskObj.generateTaskSpecificData();
                    
                    // A new job entry starts from this task's job info and relative priority, and
                    // receives the task's subjob.
                    jobObj=new JobIDTableObject(taskObj.getJobInfo(),taskObj.getTaskRelPriority());
                    jobObj.createNewSubjobObj(taskObj);

                    m_jobIDTable.put(taskObj.getJobID(),jobObj);
                }
            }

            // Fills in the command and the script arguments when none of the paths above set a
            // command.
            if (taskObj.getTaskCommand()==null) {
                taskObj.generateCommandFromQueue(actualQueue);
                taskObj.generateScriptNameAndArgumentsFromCommand();
            }
    	} catch (Throwable th) {
            // A task that cannot be set up is moved out of its queue so it is not picked up again.
            // It is also counted off its job, and set to null so the resource step below is
            // skipped.
            Helper.ERRORLOG("NewTaskd.main loop","MAINLOG EXCEPTION in GENERATING DATA FOR NEW OBJECT: "+Helper.throwable2String(th));

            // handle problem
            moveToFailed(taskObj, actualQueue);
            deleteFromJobTable(taskObj);
            taskObj=null;
       }
        
        try {
            if (taskObj!=null) {

                /* get all resources and starting is possible */
                List<String> actres=taskObj.getTaskOrigResourceNames();                
                
                // Each original resource name can map to several resource thread objects. The
                // first object's name is also recorded as a long resource. Every object's name
                // becomes a resource on which the task must find a free slot before it starts. A
                // name with no objects adds no limit.
                for (int i=0;i<actres.size();i++) {
                    Helper.DEBUG("NewTaskd","getting ResourceThreadObjects for: "+actres.get(i));
                    
                    List<ResourceThreadObject> rtObjects=ResourceManager.getResourceThreadObjects(actres.get(i));
                    
                    if (rtObjects!=null && rtObjects.size()!=0) {
                        taskObj.addToLongResources(rtObjects.get(0).getName());
                        Helper.DEBUG("NewTaskd","rtObjects for: "+actres.get(i));
                        for (int j=0;j<rtObjects.size();j++) {
                            String resName=rtObjects.get(j).getName();
                            // Only the first object registered under a name is stored. Tasks
                            // sharing a resource therefore share one set of counters.
                            synchronized (m_resourceThreadTable) {
                                if (m_resourceThreadTable.get(resName)==null) {
                                    m_resourceThreadTable.put(resName,rtObjects.get(j));
                                }
                            }
                            taskObj.addToResources(resName);
                        }
                    }
                    else {
                        Helper.DEBUG("NewTaskd","rtObjects is empty for: "+actres.get(i));
                    }
                }
                        
                // The scheduled tree name decides which tree putIntoScheduledTree and the batch
                // search in getNewObjectForTask use for this task.
                taskObj.createScheduledTreeName();
                taskObj.createDuplicateID();
                    

                // fromQueue is tested first, so a task reloaded from RETRY goes back to the retry
                // tree whatever its actualQueue. Delay and future tasks wait in their trees until
                // checkAndStartFromTree moves them to SCHEDULED.
                if (fromQueue==Queue.RETRY) {
                    synchronized (m_retryTree) {
                        m_retryTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd","MAINLOG Added to retry tree: "+taskObj.getActFileName());
                } else                
                if (actualQueue==Queue.DELAY) {
                    synchronized (m_delayTree) {
                        m_delayTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd","MAINLOG Added to delay tree: "+taskObj.getActFileName());
                } else                
                if (actualQueue==Queue.FUTURE) {
                    synchronized (m_futureTree) {
                        m_futureTree.add(taskObj);
                    }
                    Helper.DEBUG("NewTaskd","MAINLOG Added to future tree: "+taskObj.getActFileName());
                } 
                else {
                    // starts new thread or puts to scheduled tree
                    startOrPutIntoScheduledTree(taskObj);
                }
            }
        } catch (Throwable th2) {
            // A failure while attaching resources or starting also removes the task from any
            // scheduled tree it may already be in. Its file is moved to FAILED and it is counted
            // off its job.
            Helper.ERRORLOG("NewTaskd.main loop","MAINLOG EXCEPTION in RESOURCE HANDLING/STARTING: "+Helper.throwable2String(th2));

            // handle problem
            if (taskObj!=null) {
               moveToFailed(taskObj,actualQueue);
               deleteFromJobTable(taskObj);
               deleteFromScheduled(taskObj);

               Helper.ERRORLOG("NewTaskd.main loop","MAINLOG The Object may cause problems about Resource handling!");
                
               taskObj=null;
            }
        }		
    	
    }
    
    /**
     * Reads up to limit task names from fromQueue and passes each parsed task to processTaskObj.
     * Returns true if at least one task was parsed. With moveToOtherQueue, each file is first
     * moved to SCHEDULED, DELAY or FUTURE according to its timetype; without it, as at startup,
     * tasks stay in fromQueue. Example: with 50 names, limit 32 handles the first 32 and limit 0
     * handles all 50.
     */
    private static boolean processTasksFromQueue(Queue fromQueue, boolean moveToOtherQueue, int limit) {
        boolean didSomething = false;

        Queue toQueue = Queue.SCHEDULED;
        if (!moveToOtherQueue) {
            toQueue = fromQueue;
        }
        
        // m_noStart is held for the whole batch, so getNewObjectForTask and tree releases wait
        // until every task in the batch is placed. m_fileHandling is held only for the listing,
        // and again per file inside getTaskObjectFromQueue.
        synchronized (m_noStart)
        {
            String[] taskNames = null;
            synchronized (m_fileHandling)
            {
                taskNames = storage.getTaskNamesFromQueue(fromQueue);
            }
            if (taskNames == null || taskNames.length < 1){
                return false;
            }

            if (limit == 0 || limit > taskNames.length) {
                limit = taskNames.length;
            }
            TaskObject taskObj = null;
            for (int k = 0; k < limit; k++)
            {
                String fileName = taskNames[k];
                Queue actualQueue = toQueue;

                taskObj = null;
                try
                {
                    // The destination queue follows the same timetype rule that
                    // getTaskObjectFromQueue used when it moved the file, so processTaskObj knows
                    // where the file now lives.
                    taskObj = getTaskObjectFromQueue(fromQueue, fileName, moveToOtherQueue);
                    if (moveToOtherQueue)
                    {
                        if ("delay".equals(taskObj.getTimetype()))
                        {
                            actualQueue = Queue.DELAY;
                        } else if ("future".equals(taskObj.getTimetype()))
                        {
                            actualQueue = Queue.FUTURE;
                        }
                    }
                } catch (Throwable th)
                {
                    Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in GETTING NEW OBJECT: " + Helper.throwable2String(th));

                    // handle problem
                    if (taskObj != null)
                    {
                        moveToFailed(taskObj, fromQueue);
                    }
                    taskObj = null;
                }

                // Invalid names were already moved to FAILED by getTaskObjectFromQueue and arrive
                // here as null, so they are skipped.
                if (taskObj != null)
                {
                    didSomething = true;
                    processTaskObj(taskObj, actualQueue, fromQueue);
                }
            }
        }

        return didSomething;
    }

    /**
     * Parses one task name while holding m_fileHandling. An unparseable name is moved to FAILED
     * unchanged, and null is returned. With moveToOtherQueue the file is moved on: timetype
     * 'delay' goes to DELAY with a running time DELAYSECONDS ahead, 'future' goes to FUTURE with
     * FUTURESECONDS ahead, both under a regenerated name, and anything else goes to SCHEDULED
     * under its own name. A failed move returns null.
     */
    public static TaskObject getTaskObjectFromQueue(Queue fromQueue, String taskName, boolean moveToOtherQueue) throws IOException {
        synchronized (m_fileHandling)
        {
            TaskObject taskObj = createTaskObjectFromName(taskName);

            if (taskObj == null) {
                if (storage.moveTask(fromQueue, taskName, Queue.FAILED, taskName)) {
                    Helper.ERRORLOG("PROBLEM in NewTaskd.getTaskObjectFromDir", "INVALID FILENAME (file moved to .failed) :" + taskName + " in folder:" + fromQueue.getName());
                } else {
                    Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir", "INVALID FILENAME (COULDN'T move to .failed !!!) :" + taskName + " in folder:" + fromQueue.getName());
                }
                return null;
            }

            if (moveToOtherQueue)
            {
                Queue toQueue = Queue.SCHEDULED;
                boolean generateName = false;
                if ("delay".equals(taskObj.getTimetype())) {
                    toQueue = Queue.DELAY; 
                    taskObj.calcFutureRunningTime(DELAYSECONDS);
                    generateName = true;
                } else if ("future".equals(taskObj.getTimetype())) {
                    toQueue = Queue.FUTURE;
                    taskObj.calcFutureRunningTime(FUTURESECONDS);
                    generateName = true;
                }

                if (!taskObj.moveFile(fromQueue, toQueue, generateName)) {
                    Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir", "couldn't rename " + fromQueue.getName() + "/" + taskName + " to " + Queue.SCHEDULED.getName() + "/" + taskName);
                    return null;
                }
            }

            return taskObj;
        }
    }
    
    /**
     * Adds the aggregated values of tasks stored in fromQueue to values for writeInfo's job and
     * subjob rows, and returns the updated running count. lineCou carries the count across queues,
     * and only limit minus lineCou names are scanned: with lineCou 480, limit 500 and 50 names, 20
     * names are read. Each parsed task matching jobID raises the count, even if checkFilters
     * rejects it; a null jobID matches all.
     */
    public static int getAggregatedInfoFromDir(Session session,Hashtable <String,Hashtable<String,Set<String>>> values,Queue fromQueue,String[] fields,String type,String jobID,int lineCou,int limit, Properties filters) {
        synchronized (m_fileHandling)
        {
            String[] fileNames = storage.getTaskNamesFromQueue(fromQueue);
            if (fileNames == null || fileNames.length < 1) {
                return lineCou;
            }
            int num=fileNames.length;
            if ((lineCou+num)>=limit) {
                num=limit-lineCou;
            }
            // The scan stops early once the daemon is stopped. A count already at or over the
            // limit makes num zero or negative, so nothing is read.
            for (int i=0;i<num && !Taskd.isStopped();i++) {
                String fileName=fileNames[i];
                try {
                    TaskObject taskObject=createTaskObjectFromName(fileName);
                    if (taskObject!=null) {
                        if (jobID==null || jobID.equals(taskObject.getJobID())) {
                            taskObject.generateDataFromQueue(fromQueue);
                            taskObject.generateTaskSpecificData();
                            if (taskObject.checkFilters(session,filters, fromQueue)) {
                                taskObject.getAggregatedInfo(values,fields,fromQueue,type);
                            }
                            lineCou++;
                        }
                    }
                } catch (Throwable e) {
                    Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir","EXCEPTION : "+Helper.toString(e));
                    Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir","filename: "+fileName);
                }
            }
        }

        return lineCou;
    }
    
    /**
     * Runs the same scan as getAggregatedInfoFromDir, but builds one getInfo line per task that
     * passes the filters and does no job ID matching. The result carries the text and the updated
     * count. An empty queue returns the starting count with no text.
     */
    public static InfoResultObject getInfoFromDir(Session session,Queue fromQueue,String[] fields,int lineCou,int limit,Properties filters) {
        synchronized (m_fileHandling)
        {
            InfoResultObject res = new InfoResultObject("", lineCou);
            String[] taskNames = storage.getTaskNamesFromQueue(fromQueue);
            if (taskNames == null || taskNames.length < 1) {
                return res;
            }
            StringBuffer content = new StringBuffer();
            int num=taskNames.length;
            if ((lineCou+num)>=limit) {
                num=limit-lineCou;
            }
            for (int i=0;i<num && !Taskd.isStopped();i++) {
                String fileName=taskNames[i];
                try {
                    TaskObject taskObject=createTaskObjectFromName(fileName);
                    if (taskObject!=null) {
                        taskObject.generateDataFromQueue(fromQueue);
                        taskObject.generateTaskSpecificData();
                        
                        if (taskObject.checkFilters(session,filters, fromQueue)) {
                            content.append(taskObject.getInfo(fields,fromQueue)+"\n");
                        }
                        // Every parsed task is counted, whether filtered out or not, so the limit
                        // bounds the tasks read rather than the lines written.
                        lineCou++;
                    }
                } catch (Throwable e) {
                    Helper.ERRORLOG("NewTaskd.getInfoFromDir","EXCEPTION: "+Helper.toString(e));
                    Helper.ERRORLOG("NewTaskd.getInfoFromDir","filename: "+fileName);
                }
            }
            res.setContent(content.toString());
            res.setLineCou(lineCou);
            return res;
        }
    }

    /**
     * Returns true when every resource of the task has a free slot. A maximum of -1 means
     * unlimited; otherwise the running count must be below the maximum. Example: with max 2, two
     * running threads refuse the start and one allows it. A task without resources can always
     * start. Callers that go on to count the thread hold m_resourceThreadTable around both steps,
     * which the reentrant monitor allows.
     */
    public static boolean isThreadCanBeStarted(TaskObject taskObj) {
        synchronized (m_resourceThreadTable) 
        {
            Helper.DEBUG("NewTaskd","isThreadCanBeStarted runs, obj file: "+taskObj.getActFileName());
            Iterator<String> resIter=taskObj.getResourceNames().iterator();
            while (resIter.hasNext()) {
                String res=resIter.next();
                Helper.DEBUG("NewTaskd","isThreadCanBeStarted examines resource: "+res);

                ResourceThreadObject rtObject=m_resourceThreadTable.get(res);
                
                Helper.DEBUG("NewTaskd","isThreadCanBeStarted max: "+rtObject.getMaxThreadNum()+", act: "+rtObject.getActThreadNum());
                if (rtObject.getMaxThreadNum()!=-1 && rtObject.getActThreadNum()>=rtObject.getMaxThreadNum()){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Adds one running thread to each of the task's resources. threadOverForResources is the
     * matching decrement and must run exactly once per counted start; otherwise the counts drift
     * and later starts are wrongly allowed or refused.
     */
    public static void countThreadForResources(TaskObject taskObj) {
        synchronized (m_resourceThreadTable) 
        {
            Iterator<String> resIter=taskObj.getResourceNames().iterator();
            while (resIter.hasNext()) {
                String res=resIter.next();
                ResourceThreadObject rtObject=m_resourceThreadTable.get(res);
                rtObject.countThread();
            }
        }
    }
        
    /**
     * Formats a calendar as yyyyMMddHHmmss, the 14-character date used in task names. Every part
     * except the year is padded to two digits. The month is shifted by one because Calendar months
     * start at 0: month index 2, day 5, hour 9, minute 7 and second 0 give '0305090700' after the
     * year.
     */
    public static String calcDayTimeStr (GregorianCalendar cal) {
        String dayStr=""+cal.get(Calendar.DAY_OF_MONTH);
        if (dayStr.length()==1) {
            dayStr="0"+dayStr;
        }
        int month=cal.get(Calendar.MONTH)+1;
        String monthStr=""+month;
        if (monthStr.length()==1) {
            monthStr="0"+monthStr;
        }
        String hourStr=""+cal.get(Calendar.HOUR_OF_DAY);
        if (hourStr.length()==1) {
            hourStr="0"+hourStr;
        }
        
        String minStr=""+cal.get(Calendar.MINUTE);
        if (minStr.length()==1) {
            minStr="0"+minStr;
        }
        
        String secStr=""+cal.get(Calendar.SECOND);
        if (secStr.length()==1) {
            secStr="0"+secStr;
        }
        
        return ""+cal.get(Calendar.YEAR)+monthStr+dayStr+hourStr+minStr+secStr;
    }
    
    /**
     * Returns the local time the given number of seconds from now, in task-name format.
     * getNewObjectForTask uses it to date a retry, so retrySec 60 makes the task due one minute
     * later.
     */
    public static String addSecondsToNow(int seconds) {
        GregorianCalendar cal=new GregorianCalendar();
        cal.add(Calendar.SECOND,seconds);
        return calcDayTimeStr(cal);
    }
    
        
    /**
     * Adds a task to the scheduled tree named by its scheduled tree name, creating and registering
     * the tree on first use. A new tree receives its first task before joining m_scheduledTrees,
     * so it is placed by that task's priority rather than as an empty tree. An existing tree is
     * re-placed only when the new task outranks the current head; otherwise the head, and so the
     * tree's position, stays the same.
     */
    public static void putIntoScheduledTree(TaskObject taskObj) throws Throwable {
        InfoTreeSet<TaskObject> actTree;
        
        synchronized (m_scheduledTrees) 
        {
            actTree=m_treeHash.get(taskObj.getScheduledTreeName());
            if (actTree==null) {
                actTree=new InfoTreeSet<TaskObject>(COMPARATORPRI,Queue.SCHEDULED);
                actTree.add(taskObj);
                m_treeHash.put(taskObj.getScheduledTreeName(),actTree);
                m_scheduledTrees.add(actTree);
                Helper.DEBUG("NewTaskd","Scheduled tree name: "+taskObj.getScheduledTreeName());
            } 
            else {
                Helper.DEBUG("NewTaskd","Put into scheduled tree, task name:"+taskObj.getActFileName()+" priority:"+taskObj.getTaskPriority()+" Tree Name:"+taskObj.getScheduledTreeName());                
                
                // check if this task holds the first place
                TaskObject first=actTree.first();
                boolean update=( (first!=null) && (taskObj.compareByPriority(first)<0) );

                // the first task is the tree's sort key: take the tree out of the set before it changes
                if (update) {
                    m_scheduledTrees.remove(actTree);
                }

                // put this object to the tree
                actTree.add(taskObj);
                
                if (update) {
                    Helper.DEBUG("NewTaskd","Re-arrange scheduled tree, because priority on top is:"+first.getTaskPriority()+" and object's priority is:"+taskObj.getTaskPriority());                    
                    m_scheduledTrees.add(actTree);
                }
            }
        }
        
    }

    /**
     * Starts the task on a worker thread when all its resources have room, and otherwise schedules
     * it. The room check and willBeStarted's counting happen under one hold of
     * m_resourceThreadTable, so two callers cannot both take a resource's last slot. An idle
     * worker is reused by handing it the task and interrupting its sleep; if there is none, a new
     * named thread is registered and started.
     */
    public static void startOrPutIntoScheduledTree(TaskObject taskObj) throws Throwable {
        boolean willStart=false;            
        synchronized (m_resourceThreadTable) 
        {
        	willStart=isThreadCanBeStarted(taskObj);
        	if (willStart) {
        		willBeStarted(taskObj);
        	}
        }
        
        if (willStart) {
        	synchronized (m_threads) {
        		Helper.DEBUG("NewTaskd","MAINLOG Thread started for: "+taskObj.getActFileName());

        		// start thread        
        		TaskThread taskThread = findSleepingTaskThread();
        		if (taskThread!=null) {
                    taskThread.reinit(taskObj);
        			taskThread.m_thread.interrupt();
        			Helper.DEBUG("NewTaskd","MAINLOG Existing (sleeping) Thread name: "+taskThread.getName()+" object:"+taskObj.getActFileName());
        		} else {
                    // The thread is registered in m_threads before it starts, so
                    // findSleepingTaskThread, infoCommand and the shutdown wait can see it as soon
                    // as it runs.
                    taskThread = new TaskThread(taskObj);
        			Thread thread=new Thread(null,taskThread,taskThread.getName());
        			taskThread.m_thread=thread;
        			addThread(taskThread);
        			thread.start();
        			Helper.DEBUG("NewTaskd","MAINLOG New Thread name: "+taskThread.getName());
        		}
        	}
        } else {
        	putIntoScheduledTree(taskObj);
        	Helper.DEBUG("NewTaskd","MAINLOG Put to scheduled tree: "+taskObj.getActFileName());
        }
    	
    }
    
    /**
     * Returns the cached IMScript for a class, creating it with the no-argument constructor on
     * first use; every later caller shares that one instance. A class that cannot be found or
     * instantiated throws and nothing is cached, so the next call tries again.
     */
    public static IMScript getScript(String className)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        synchronized (m_loadedScripts) {
            IMScript script = m_loadedScripts.get(className);
            if (script == null) {
                Class<?> c = Class.forName(className);
                script = (IMScript) c.newInstance();
                m_loadedScripts.put(className, script);
            }
            return script;
        }
    }
    
    /**
     * Removes a task from its scheduled tree and returns whether it was there. An emptied tree is
     * dropped from both m_scheduledTrees and m_treeHash. A non-empty tree whose head compared
     * equal in priority to the removed task is put back into the set, so it is placed by its new
     * head. A task whose tree name is unknown is left alone, and false is returned.
     */
    public static boolean deleteFromScheduled(TaskObject oldTaskObj) {
        boolean removed=false;
        InfoTreeSet<TaskObject> actTree;
        synchronized (m_scheduledTrees) 
        {
            actTree=m_treeHash.get(oldTaskObj.getScheduledTreeName());
            if (actTree!=null) {
                Helper.DEBUG("NewTaskd","Remove from scheduled tree, task name:"+oldTaskObj.getActFileName()+" priority:"+oldTaskObj.getTaskPriority()+" Tree Name:"+oldTaskObj.getScheduledTreeName());                
                // the first task is the tree's sort key: take the tree out of the set before it changes
                boolean wasFirst=(oldTaskObj.compareByPriority(actTree.first())==0);
                if (wasFirst) {
                    m_scheduledTrees.remove(actTree);
                }
                removed=actTree.remove(oldTaskObj);
                if (actTree.isEmpty()) {
                    m_scheduledTrees.remove(actTree);
                    m_treeHash.remove(oldTaskObj.getScheduledTreeName());
                }
                else {
                    // check if this task held the first place
                    TaskObject first=actTree.first();
                    if (wasFirst) {
                        Helper.DEBUG("NewTaskd","Re-arrange scheduled tree (Remove), because priority on top is:"+first.getTaskPriority()+" and object's priority is:"+oldTaskObj.getTaskPriority());                    
                            
                        m_scheduledTrees.add(actTree);
                    }                    
                }
            }
        }
        return removed;
    }

    /**
     * Counts one task off its job through taskOver. The job entry itself stays until the main
     * loop's sweep drops it once isOld reports true. Unknown jobs are ignored.
     */
    public static void deleteFromJobTable(TaskObject oldTaskObj) {
        // delete ID from jobIDs if nececcary, remove subjobs if nececcary
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj=m_jobIDTable.get(oldTaskObj.getJobID());
            if (jobObj!=null) {
                jobObj.taskOver();
            }
        }
        
    }
    
    /**
     * Releases one thread slot on each of the task's resources. It pairs with
     * countThreadForResources, called from willBeStarted, and is the first step of
     * getNewObjectForTask.
     */
    public static void threadOverForResources(TaskObject taskObj) {
        synchronized (m_resourceThreadTable) 
        {
            Iterator<String> resIter=taskObj.getResourceNames().iterator();
            while (resIter.hasNext()) {
                String res=resIter.next();
                ResourceThreadObject rtObject=m_resourceThreadTable.get(res);
                rtObject.threadOver();
            }
        }
    }
    
    /**
     * Prepares a task that passed isThreadCanBeStarted: it takes the task's resource slots, builds
     * its command and script arguments from the SCHEDULED queue, and marks its run start. Callers
     * hold m_resourceThreadTable from the check through this call, so the slots counted are the
     * ones just checked.
     */
    public static void willBeStarted(TaskObject actTaskObj) throws Throwable {
    	countThreadForResources(actTaskObj);
    	actTaskObj.generateCommandFromQueue(Queue.SCHEDULED);
	    actTaskObj.generateScriptNameAndArgumentsFromCommand();

	    actTaskObj.setRunStart();    
    }

    /**
     * Starts a new thread for the head task of the first scheduled tree, in tree priority order,
     * whose resources all have room, and returns true. Returns false when no head can start. Only
     * tree heads are tried, and a new thread is always created rather than reusing an idle one.
     * Callers loop on this method until it returns false, which fills all free slots.
     */
    public static boolean startNewThreadFromScheduled() throws Throwable {

        // start new thread from scheduled?
        synchronized (m_scheduledTrees) {
            Iterator<InfoTreeSet<TaskObject>> treeIter=m_scheduledTrees.iterator();
            while (treeIter.hasNext()) {
                TreeSet<TaskObject> actTree=treeIter.next();
                if (!actTree.isEmpty()) {
                    TaskObject actTaskObj=actTree.first();
                    boolean willStart=false;
                    synchronized (m_resourceThreadTable) 
                    {
                        willStart=isThreadCanBeStarted(actTaskObj);
                        if (willStart) {
                            willBeStarted(actTaskObj);
                        }
                    }                                            
                    if (willStart) { // start thread                    
                        synchronized (m_threads) {
                            TaskThread thread=new TaskThread(actTaskObj);
                            Thread javaThread=new Thread(null,thread,thread.getName());
                            thread.m_thread=javaThread;
                            addThread(thread);
                            javaThread.start();
                            Helper.DEBUG("NewTaskd","MAINLOG startNewThreadFromScheduled - Thread started for: "+actTaskObj.getActFileName());
                            Helper.DEBUG("NewTaskd","MAINLOG Thread name: "+thread.getName());
                            // Removing the task changes the set being iterated, so the method
                            // returns right afterwards instead of continuing the iteration.
                            deleteFromScheduled(actTaskObj);                
                        }
                        return true;
                    }                    
                }
            }            
        }
        return false;
    }        
    
    
    
    
    /**
     * Records the outcome of a finished task and returns the next task the calling thread should
     * run, or null. Result 0 deletes the file; a negative result moves it to FAILED; a positive
     * result sends it to RETRY with the retry count raised by one and a date retrySec seconds
     * ahead. The returned task has already been counted on its resources and removed from its
     * scheduled tree. A failed file operation throws after the resource counts are released.
     */
    public static TaskObject getNewObjectForTask(TaskObject oldTaskObj, int result, int retrySec) throws Throwable {
        Helper.DEBUG("NewTaskd","getNewObjectForTask runs(1)");
        
        Helper.INFOLOG(" TASK RUNNINGTIME(nanosec):"+oldTaskObj.getTaskRunningTime()+
                       " COMMAND:"+oldTaskObj.getTaskCommand()+" RESULT:"+result);
        
        TaskObject taskObjFound=null;
        
        /* in resthread table: decrement num of threads for resources*/
        synchronized (m_noStart) 
        {
            
            // Released first, so the freed slots count in the start checks further down.
            threadOverForResources(oldTaskObj);
            
            // delete task
            if (result==0) {
                // success
                getInfoCollector().taskCompleted(oldTaskObj);
                
                synchronized (m_fileHandling) 
                {
                    // On success the file is removed from SCHEDULED. If the delete fails, the
                    // method throws before the job count is lowered.
                    if (!oldTaskObj.deleteFile(Queue.SCHEDULED))
                        throw new Throwable("getNewObjectForTask: File cannot be deleted: "+oldTaskObj.getActFileName());
                }
                
                // delete task from jobIDs, etc.
                deleteFromJobTable(oldTaskObj);
            }
            // move to failed
            else if (result<0) {
                // fail
                getInfoCollector().removeTask(oldTaskObj,Queue.RUNNING);
                
                synchronized (m_fileHandling) {
                    // move the rescheduled one to the failed queue
                    if (!oldTaskObj.moveFile(Queue.SCHEDULED,Queue.FAILED,true))
                        throw new Throwable("getNewObjectForTask: File cannot be moved: "+oldTaskObj.getActFileName());
                }
                
                // delete task from jobIDs, etc.
                deleteFromJobTable(oldTaskObj);
            }            
                // move to retry
            else {
                getInfoCollector().removeTask(oldTaskObj,Queue.RUNNING);
                
                // retry
                oldTaskObj.setRetry(oldTaskObj.getTaskRetry()+1);
                // The new date and retry count feed generateFileName below, so the renamed file
                // carries them. For example, a task on retry 2 with retrySec 60 is renamed with
                // retry 3 and a date one minute ahead.
                oldTaskObj.setDateTime(addSecondsToNow(retrySec));
                
                // move to retry dir
                boolean success=false;
                synchronized (m_fileHandling) {
                    // move the rescheduled one to the retry queue
                    String newName=oldTaskObj.generateFileName();
                    // The file moves from its original name to the new one. Both names are then
                    // updated, so later moves start from the new file.
                    success=storage.moveTask(Queue.SCHEDULED,oldTaskObj.getOrigFileName(),Queue.RETRY,newName);
                    
                    if (!success) {
                        throw new Throwable("getNewObjectForTask: File cannot be moved: "+oldTaskObj.getActFileName());
                    }
                    oldTaskObj.setActFileName(newName);
                    oldTaskObj.setOrigFileName(newName);
                }
                
                /* update priority ! */
                updatePriority(oldTaskObj);
                
                synchronized (m_retryTree) {
                    m_retryTree.add(oldTaskObj);
                }
                Helper.DEBUG("NewTaskd","MAINLOG Added to retry tree: "+oldTaskObj.getActFileName());
                
            }
            
            Helper.DEBUG("NewTaskd","getNewObjectForTask runs(2)");
            // After stop, no new work is handed out: the caller gets null even though its own
            // task's file was handled above.
            if (Taskd.isStopped())return null; // if it was stopped in the meantime
            
            // check scheduled trees
            
            synchronized (m_scheduledTrees) 
            {
                // Trees are walked in priority order of their heads. The first startable head
                // wins, unless the batch rule below swaps it for a task of the old task's batch.
                String batchID=oldTaskObj.getBatchID();
                int oldPri=oldTaskObj.getTaskPriority();
                Iterator<InfoTreeSet<TaskObject>> treeIter=m_scheduledTrees.iterator();
                while (treeIter.hasNext()) {
                    Helper.DEBUG("NewTaskd","getNewObjectForTask found a tree");
                    
                    TreeSet<TaskObject> actTree=treeIter.next();
                    if (!actTree.isEmpty()) {
                        TaskObject actTaskObj=actTree.first();
                        if (actTaskObj==null) continue;
                        boolean willStart=false;
                        
                        Helper.DEBUG("NewTaskd","getNewObjectForTask found an object, filename: "+actTaskObj.getActFileName());
                        
                        
                        synchronized (m_resourceThreadTable) 
                        {
                            // This is only a check. Nothing is counted until the second check
                            // below, because the batch search may replace the candidate.
                            willStart=isThreadCanBeStarted(actTaskObj);
                        }                        
                    	
                        Helper.DEBUG("NewTaskd","BATCHLOG getNewObjectForTask Batch id old:"+batchID+" new:"+actTaskObj.getBatchID()+", old pri:"+oldPri+" new:"+actTaskObj.getTaskPriority());
                        
                        // prefer a task of the same batch from the old task's tree
                        if (willStart && batchID!=null && !batchID.equals(actTaskObj.getBatchID())
                            && actTaskObj.getTaskPriority()>=oldPri ) {
                            Helper.DEBUG("NewTaskd","BATCHLOG getNewObjectForTask Batch detection starts");
                        	// The best head belongs to another batch and its priority value is not
                        	// below the old task's, so the old task's tree is scanned in order for
                        	// a startable task of the same batch with priority value at most the
                        	// old one. Example: the old task has batch B and priority 5, and the
                        	// best head has batch C and priority 5; a startable B task with
                        	// priority 5 is taken instead. The scan ends at the first
                        	// non-qualifying task whose priority value differs from the old one.
                        	TreeSet<TaskObject> batchTree=m_treeHash.get(oldTaskObj.getScheduledTreeName());
                            if (batchTree!=null) {
                            	Iterator<TaskObject> objIter=batchTree.iterator();
                            	while(objIter.hasNext()) {
                            		TaskObject batchObj=objIter.next();
                            		
                            		if (batchID.equals(batchObj.getBatchID()) && (batchObj.getTaskPriority()<=oldPri)) {
                                        Helper.DEBUG("NewTaskd","BATCHLOG getNewObjectForTask Batch detection found an object, filename: "+batchObj.getActFileName());
                            			// decide about the new object
                                        boolean batchStart=false;                        
                                        synchronized (m_resourceThreadTable) 
                                        {
                                            batchStart=isThreadCanBeStarted(batchObj);
                                            if (batchStart) {
                                            	willStart=true;
                                            	actTaskObj=batchObj;
                                            	break;                    			
                                            }
                                        }
                    			        
                                    // stop the batch search at a task of another priority
                            		} else if (batchObj.getTaskPriority()!=oldPri) {
                                        Helper.DEBUG("NewTaskd","BATCHLOG getNewObjectForTask Batch detection stopped because of priority: "+batchObj.getActFileName());
	            	            		break;
	            	            	}                    			
                        		}
                            }
                        }
                        
                        if (willStart) {
                            synchronized (m_resourceThreadTable) 
                            {
                                // check again in the hold that counts: another thread may have started one since
                                if (!isThreadCanBeStarted(actTaskObj)) continue;
                            	willBeStarted(actTaskObj);
                            }
                            
                            Helper.DEBUG("NewTaskd","getNewObjectForTask can give the object to thread");
                            
                            // The chosen task leaves its scheduled tree. The break follows
                            // immediately because the set iteration must not continue after that
                            // change.
                            deleteFromScheduled(actTaskObj);
                        
                            taskObjFound=actTaskObj;
                            break;
                        }
                    }
                }
                
                // When a task was handed over, any free slots left from the released resources are
                // filled by starting further heads on new threads, until none fits.
                if (taskObjFound!=null) {
                    while (startNewThreadFromScheduled());
                }
                
                return taskObjFound;
            }            
        }
    }
            
    private static void dumpRetryTree() {
        synchronized (m_retryTree) {
            Helper.DEBUG("NewTaskd","MAINLOG dumpRetryTree STARTS -----------------------------");
            Iterator<TaskObject> iter=m_retryTree.iterator();
            while (iter.hasNext()) {
                    TaskObject actObj=iter.next();
                    Helper.DEBUG("NewTaskd","MAINLOG dumpRetryTree, obj date: "+actObj.getDateTime()+", actfilename: "+actObj.getActFileName());
            }
            Helper.DEBUG("NewTaskd","MAINLOG dumpRetryTree -----------------------------  ENDS");                                    
        }                    
    }
    
    /**
     * Sets the relative priority of a task going into retry from the job tables. Subjob '0' takes
     * the job's value; other subjobs take their subjob's value, unless that value is
     * Integer.MAX_VALUE, in which case the task keeps its own. An unknown job changes nothing.
     */
    public static void updatePriority(TaskObject taskObj) {
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj=m_jobIDTable.get(taskObj.getJobID());
            if (jobObj!=null) {
                if ("0".equals(taskObj.getSubjobID())) {
                    taskObj.setRelPriority(jobObj.getRelPriority());
                } else {
                    SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
                    if (subjobObj!=null && subjobObj.getRelPriority()!=Integer.MAX_VALUE) {
                        taskObj.setRelPriority(subjobObj.getRelPriority());
                    }
                }
            }
        }
        
    }
    
    /**
     * Renames every file in fromQueue that matches jobID, the subjob subtree under subjobID and
     * taskID, so its name carries relPri. A null subjobID or taskID matches all; jobID must not be
     * null. Throws on the first failed rename, and earlier renames stay done.
     */
    public static void changeFileNamesRelPriority(Queue fromQueue,String jobID,int relPri,String subjobID,String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] fileNames=storage.getTaskNamesFromQueue(fromQueue);
            if (fileNames==null) return;
            for (int i=0;i<fileNames.length;i++) {
                String fileName=fileNames[i];
                
                TaskObject taskObj=createTaskObjectFromName(fileName);
                
                if (taskObj!=null && jobID.equals(taskObj.getJobID()) && 
                        ((subjobID==null) || (isDerivedFrom(taskObj.getSubjobID(),subjobID))) &&
                        ((taskID==null) || taskID.equals(taskObj.getTaskID()))
                        ) {                    
                    taskObj.setRelPriority(relPri);
                    String newName=taskObj.generateFileName();
                    if (!storage.moveTask(fromQueue,fileName,fromQueue,newName)) {
                        throw new Throwable("changeFileNamesRelPriorityByJob couldn't rename: "+fromQueue.getName()+"/"+fileName+" to: "+fromQueue.getName()+"/"+newName);
                    }
                }
            }
        }
    }
    
    /**
     * Moves every file matching the job, subjob and task selection from fromQueue to toQueue.
     * Files entering SCHEDULED are also run through processTaskObj, so they are registered with
     * the job table, get their resources, and are started or queued like new tasks. For other
     * targets only the file moves. jobID must not be null; a null subjobID or taskID matches all.
     */
    public static void moveFiles(Queue fromQueue,Queue toQueue,String jobID,String subjobID,String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] taskNames=storage.getTaskNamesFromQueue(fromQueue);
            if (taskNames==null) return;
            for (int i=0;i<taskNames.length;i++) {
                String taskName=taskNames[i];
                
                TaskObject taskObj=createTaskObjectFromName(taskName);
                
                if (taskObj!=null && jobID.equals(taskObj.getJobID()) && 
                    ((subjobID==null) || (isDerivedFrom(taskObj.getSubjobID(),subjobID))) &&
                    ((taskID==null) || taskID.equals(taskObj.getTaskID()))
                    ) {
                    taskObj.moveFile(fromQueue,toQueue);
                    
                    if (toQueue==Queue.SCHEDULED) {
                    	processTaskObj(taskObj, Queue.SCHEDULED, Queue.SCHEDULED);
                    }                       
                }
            }
        }
    }    

    /* rename everything from dir to dir+CHECKDIR_TEMPPOSTFIX, rename everything back */
    public static boolean cleanDir(String dir) throws IOException {
        // Renames every file into the sibling directory, removes the original directory, renames
        // everything back and removes the sibling. A failure in any of the first three steps is
        // logged and returns false at that step. A failure to remove the sibling is only logged
        // and still returns true.
        String temp=dir+CHECKDIR_TEMPPOSTFIX;
        
        boolean success=Helper.renameAllFiles(dir, temp);
        if (!success) {
            Helper.ERRORLOG("Couldn't copy from dir: "+dir+" to temp: "+temp);	
            return false;
        }
        	
        success=Helper.removeDirectoryRecursively(dir);
        if (!success) {
            Helper.ERRORLOG("Couldn't remove dir: "+dir);	
            return false;
        }
            
        success=Helper.renameAllFiles(temp, dir);
        if (!success) {
            Helper.ERRORLOG("Couldn't copy from temp: "+temp+" to dir: "+dir);	
            return false;
        }
        	
        success=Helper.removeDirectoryRecursively(temp);
        if (!success) {
            Helper.ERRORLOG("Couldn't remove temp: "+temp);
        }
        
        return true;        
    }

    /**
     * Deletes every matching file in fromQueue. Before deleting, it generates the task's command
     * and script arguments from the queued file and calls runCleanup on the task. A null listing
     * returns at once; jobID must not be null.
     */
    public static void deleteFiles(Queue fromQueue, String jobID, String subjobID, String taskID) throws Throwable {
        synchronized (m_fileHandling) {
            String[] taskNames=storage.getTaskNamesFromQueue(fromQueue);
            if (taskNames==null) return;
            for (int i=0;i<taskNames.length;i++) {
                String fileName=taskNames[i];
                
                TaskObject taskObj=createTaskObjectFromName(fileName);
                
                if (taskObj!=null && jobID.equals(taskObj.getJobID()) && 
                    ((subjobID==null) || (isDerivedFrom(taskObj.getSubjobID(),subjobID))) &&
                    ((taskID==null) || taskID.equals(taskObj.getTaskID()))
                    ) {                    
                    taskObj.generateCommandFromQueue(fromQueue);
                    taskObj.generateScriptNameAndArgumentsFromCommand();
                    taskObj.runCleanup();
                    taskObj.deleteFile(fromQueue);
                }
            }
        }
    }
    
    /**
     * Changes the relative priority of a whole job, of a subjob and the subjobs derived from it,
     * or of one task, everywhere the task lives in memory: the job table, running tasks, scheduled
     * trees and the retry tree. Subjob '0' is taken as the whole job. When a taskID is given, the
     * job table is left alone. Always returns true; exceptions propagate.
     */
    public static boolean changeRelPriority(String jobID,int relPri,String subjobID,String taskID) throws Throwable {
        // Locks are taken in this order: retry tree, scheduled trees, job table, resource table,
        // file handling. suspend, delete and schedule use the same order, with schedule taking
        // m_noStart first. Any new path that takes several of these locks must keep this order to
        // avoid deadlocks.
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable)
                    {
                        synchronized (m_fileHandling)
                        {
                            Helper.DEBUG("NewTaskd", "MAINLOG RelPri is changing for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID + " to: " + relPri);
                            if ("0".equals(subjobID)) {
                                subjobID = null;
                            }
                            if (taskID == null) {
                                JobIDTableObject jobObj = m_jobIDTable.get(jobID);
                                if (jobObj == null) {
                                    // An unknown job gets an entry built from the priority alone,
                                    // so tasks of that job registered later find it.
                                    // processTaskObj fills job info into entries that report
                                    // isTemporary.
                                    jobObj = new JobIDTableObject(relPri);
                                    m_jobIDTable.put(jobID, jobObj);
                                } else {
                                    // set in memory
                                    if (subjobID == null) {
                                        jobObj.setRelPriority(relPri);
                                        Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
                                        while (eSubjobID.hasMoreElements()) {
                                            String actSubjobID = eSubjobID.nextElement();
                                            SubjobIDTableObject actSubjob = jobObj.getSubjobIDTable().get(actSubjobID);
                                            if (actSubjob != null) {
                                                actSubjob.setRelPriority(relPri);
                                            }
                                        }
                                    } else {
                                        Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
                                        while (eSubjobID.hasMoreElements()) {
                                            String actSubjobID = eSubjobID.nextElement();
                                            if (isDerivedFrom(actSubjobID, subjobID)) {
                                                SubjobIDTableObject actSubjob = jobObj.getSubjobIDTable().get(actSubjobID);
                                                if (actSubjob != null) {
                                                    actSubjob.setRelPriority(relPri);
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                            // handle threads in memory
                            synchronized (m_threads) {
                                // Running tasks only get the new value and a regenerated actual
                                // file name; they are not moved or restarted.
                                Enumeration<TaskThread> eThread = m_threads.elements();
                                while (eThread.hasMoreElements()) {
                                    TaskThread thread = eThread.nextElement();

                                    TaskObject actTaskObj = thread.getTaskObj();
                                    if (actTaskObj != null && jobID.equals(actTaskObj.getJobID()) &&
                                            ((subjobID == null) || (isDerivedFrom(actTaskObj.getSubjobID(), subjobID))) &&
                                            ((taskID == null) || taskID.equals(actTaskObj.getTaskID()))
                                    ) {
                                        // set task object for later
                                        actTaskObj.setRelPriority(relPri);
                                        actTaskObj.setActFileName(actTaskObj.generateFileName());
                                    }
                                }
                            }

                            // handle objects in scheduled trees
                            ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                            // Every scheduled task is collected, changed or not, because changed
                            // tasks may need a new position and a TreeSet never re-sorts its
                            // elements in place.
                            Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
                            while (treeIter.hasNext()) {
                                TreeSet<TaskObject> actTree = treeIter.next();
                                if (!actTree.isEmpty()) {
                                    Iterator<TaskObject> jobIter = actTree.iterator();
                                    while (jobIter.hasNext()) {
                                        TaskObject actTaskObj = jobIter.next();
                                        if (jobID.equals(actTaskObj.getJobID()) &&
                                                ((subjobID == null) || (isDerivedFrom(actTaskObj.getSubjobID(), subjobID))) &&
                                                ((taskID == null) || taskID.equals(actTaskObj.getTaskID()))
                                        ) {
                                            // set task object for later
                                            actTaskObj.setRelPriority(relPri);
                                            actTaskObj.setActFileName(actTaskObj.generateFileName());
                                        }
                                        tmpList.add(actTaskObj);
                                    }
                                }
                            }

                            // reorder scheduled trees
                            m_treeHash.clear();
                            // Both scheduled structures are emptied and rebuilt by re-inserting
                            // every collected task. This recomputes tree membership, the order
                            // within trees and the order of the trees.
                            m_scheduledTrees.clear();
                            Iterator<TaskObject> tmpIter = tmpList.iterator();
                            while (tmpIter.hasNext()) {
                                TaskObject actTaskObj = tmpIter.next();
                                putIntoScheduledTree(actTaskObj);
                            }

                            // handle retry tree
                            Iterator<TaskObject> iter = m_retryTree.iterator();
                            // Retry tasks only change in memory. The retry tree is ordered by
                            // date, which this method does not touch, so the tree is not
                            // re-sorted.
                            while (iter.hasNext()) {
                                TaskObject actTaskObj = iter.next();
                                if (jobID.equals(actTaskObj.getJobID()) &&
                                        ((subjobID == null) || (isDerivedFrom(actTaskObj.getSubjobID(), subjobID))) &&
                                        ((taskID == null) || taskID.equals(actTaskObj.getTaskID()))
                                ) {
                                    // set task object for later
                                    actTaskObj.setRelPriority(relPri);
                                    actTaskObj.setActFileName(actTaskObj.generateFileName());
                                }
                            }
                            Helper.DEBUG("NewTaskd", "MAINLOG RelPri change Done for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID + " to: " + relPri);
                        }
                    }
                }
            }
        }

        return true;
    }
           
    /**
     * Moves the files of matching scheduled and retry tasks to SUSPENDED, and drops those tasks
     * from the trees and from their job counts. Running tasks are left alone. Matches are
     * collected first and removed after each iteration, because removing from a TreeSet while
     * iterating it would break the iterator. On the first exception the method logs it and returns
     * false.
     */
    public static boolean suspend(String jobID,String subjobID,String taskID) {
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable) 
                    {
                        synchronized (m_fileHandling) 
                        {
                            try {
                                Helper.DEBUG("NewTaskd","MAINLOG suspend is running for Job: "+jobID+", Subjob: "+subjobID+", Task: "+taskID);

                                ArrayList<TaskObject> tmpList=new ArrayList<TaskObject>();
                                
                                // handle objects in scheduled trees
                                Iterator<InfoTreeSet<TaskObject>> treeIter=m_scheduledTrees.iterator();
                                while (treeIter.hasNext()) {
                                    TreeSet<TaskObject> actTree=treeIter.next();
                                    if (!actTree.isEmpty()) {
                                        Iterator<TaskObject> jobIter=actTree.iterator();
                                        while (jobIter.hasNext()) {
                                            TaskObject actTaskObj=jobIter.next();
                                            if (jobID.equals(actTaskObj.getJobID()) && 
                                                    ((subjobID==null) || (isDerivedFrom(actTaskObj.getSubjobID(),subjobID))) &&
                                                    ((taskID==null) || taskID.equals(actTaskObj.getTaskID()))
                                                    ) {
                                                Helper.DEBUG("NewTaskd","MAINLOG SUSS");
                                                // move to suspend dir
                                                actTaskObj.moveFile(Queue.SCHEDULED,Queue.SUSPENDED);
                                                tmpList.add(actTaskObj);
                                            }
                                        }                            
                                    }
                                }                                          
                                
                                // delete from tree HashTables
                                Iterator<TaskObject> tmpIter=tmpList.iterator();
                                while (tmpIter.hasNext()) {
                                    TaskObject actTaskObj=tmpIter.next();
                                    deleteFromScheduled(actTaskObj);
                                    deleteFromJobTable(actTaskObj);
                                }

                                tmpList.clear();                    
                                // handle retry tree
                                Iterator<TaskObject> iter=m_retryTree.iterator();
                                while (iter.hasNext()) 
                                {
                                    TaskObject actTaskObj=iter.next();
                                    
                                    if (jobID.equals(actTaskObj.getJobID()) && 
                                            ((subjobID==null) || (isDerivedFrom(actTaskObj.getSubjobID(),subjobID))) &&
                                            ((taskID==null) || taskID.equals(actTaskObj.getTaskID()))
                                            ) {
                                        
                                        // move to suspend dir
                                        actTaskObj.moveFile(Queue.RETRY,Queue.SUSPENDED);
                                        tmpList.add(actTaskObj);
                                    }
                            	}
                                
                                // delete from tree Hashtables
                                tmpIter=tmpList.iterator();
                                while (tmpIter.hasNext()) {
                                    TaskObject actTaskObj=tmpIter.next();
                                    m_retryTree.remove(actTaskObj);
                                    deleteFromJobTable(actTaskObj);
                                }
                                
                            } catch (Throwable e) {
                                Helper.ERRORLOG("NewTaskd","MAINLOG Exception at suspend: "+Helper.throwable2String(e));
                                return false;
                            }
                            
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reschedules by the IDs parsed from a task name, so every task sharing its job, subjob
     * subtree and task ID is affected, not only the named file. An unparseable name or a stopped
     * daemon gives false.
     */
    public static boolean schedule(String taskName) {
    	if (Taskd.isStopped())return false;
    	
	    TaskObject obj = createTaskObjectFromName(taskName);
	    if (obj != null) {
	        return schedule(obj.getJobID(),obj.getSubjobID(),obj.getTaskID());
	    }

    	return false;

    }

    /**
     * Brings matching tasks back to SCHEDULED. Retry tasks are moved and then started or queued at
     * once; files in FAILED and SUSPENDED go through moveFiles. m_noStart is taken first, so no
     * intake batch or thread completion runs meanwhile. Returns false on the first exception.
     */
    public static boolean schedule(String jobID,String subjobID,String taskID) {
    	if (Taskd.isStopped())return false;
    	
        synchronized (m_noStart)
        {
            synchronized (m_retryTree)
            {
                synchronized (m_scheduledTrees)
                {
                    synchronized (m_jobIDTable)
                    {
                        synchronized (m_resourceThreadTable)
                        {
                            
                            synchronized (m_fileHandling)
                            {
                                
                                try
                                {
                                    Helper.DEBUG("NewTaskd", "MAINLOG schedule is running for Job: " + jobID + ", Subjob: " + subjobID + ", Task: " + taskID);

                                    ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
                                    
                                    // handle retry objects
                                    Iterator<TaskObject> iter = m_retryTree.iterator();
                                    while (iter.hasNext())
                                    {
                                        TaskObject actTaskObj = iter.next();
                                        if (jobID.equals(actTaskObj.getJobID()) &&
                                            ((subjobID == null) || (isDerivedFrom(actTaskObj.getSubjobID(), subjobID))) &&
                                            ((taskID == null) || taskID.equals(actTaskObj.getTaskID()))
                                            ) {
                                            // A retry task whose file cannot be moved is dropped
                                            // from the retry tree through the iterator, the only
                                            // removal allowed during the iteration. Tasks that
                                            // moved successfully are removed after the loop.
                                            if (actTaskObj.moveFile(Queue.RETRY, Queue.SCHEDULED, true)) {    
                                                tmpList.add(actTaskObj);
                                            } else {
                                                iter.remove();
                                            }
                                        }
                                    }

                                    Iterator<TaskObject> tmpIter = tmpList.iterator();
                                    while (tmpIter.hasNext())
                                    {
                                        TaskObject retryObj = tmpIter.next();
                                        m_retryTree.remove(retryObj);
                                        startOrPutIntoScheduledTree(retryObj);
                                    }

                                    // failed & suspended
                                    moveFiles(Queue.FAILED, Queue.SCHEDULED, jobID, subjobID, taskID);
                                    moveFiles(Queue.SUSPENDED, Queue.SCHEDULED, jobID, subjobID, taskID);

                                } catch (Throwable e)
                                {
                                    Helper.ERRORLOG("NewTaskd", "MAINLOG Exception at schedule: " + Helper.throwable2String(e));
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes by the IDs parsed from a task name, so all tasks sharing those IDs are deleted, not
     * only the named file.
     */
    public static boolean delete(String taskName) {
        if (Taskd.isStopped())return false;
        
        TaskObject obj = createTaskObjectFromName(taskName);
        if (obj != null) {
            return delete(obj.getJobID(),obj.getSubjobID(),obj.getTaskID());
        }
        
        return false;
        
    }

    /**
     * Runs cleanup and deletes the files of matching scheduled and retry tasks, and drops those
     * tasks from the trees and from their job counts. It then does the same for SUSPENDED and
     * FAILED files. Running tasks are not touched. Exceptions are only logged, and the result is
     * always true.
     */
    public static boolean delete(String jobID,String subjobID,String taskID) {
        synchronized (m_retryTree) {
            synchronized (m_scheduledTrees) {
                synchronized (m_jobIDTable) {
                    synchronized (m_resourceThreadTable) 
                    {
                        synchronized (m_fileHandling) 
                        {
                            try {
                                Helper.DEBUG("NewTaskd","MAINLOG delete is running for Job: "+jobID+", Subjob: "+subjobID+", Task: "+taskID);

                                ArrayList<TaskObject> tmpList=new ArrayList<TaskObject>();
                                
                                // handle objects in scheduled trees, runCleanup
                                Iterator<InfoTreeSet<TaskObject>> treeIter=m_scheduledTrees.iterator();
                                while (treeIter.hasNext()) {
                                    TreeSet<TaskObject> actTree=treeIter.next();
                                    if (!actTree.isEmpty()) {
                                        Iterator<TaskObject> jobIter=actTree.iterator();
                                        while (jobIter.hasNext()) {
                                            TaskObject actTaskObj=jobIter.next();
                                            if (jobID.equals(actTaskObj.getJobID()) && 
                                                    ((subjobID==null) || (isDerivedFrom(actTaskObj.getSubjobID(),subjobID))) &&
                                                    ((taskID==null) || taskID.equals(actTaskObj.getTaskID()))
                                                    ) {
                                                tmpList.add(actTaskObj);
                                                actTaskObj.runCleanup();

                                                actTaskObj.deleteFile(Queue.SCHEDULED);
                                                
                                            }
                                        }                            
                                    }
                                }                                          

                                // delete from JobIDTable and Scheduled tree
                                Iterator<TaskObject> tmpIter=tmpList.iterator();
                                while (tmpIter.hasNext()) {
                                    TaskObject actTaskObj=tmpIter.next();
                                    deleteFromScheduled(actTaskObj);
                                    deleteFromJobTable(actTaskObj);
                                }
                                
                                tmpList.clear();
                                // handle retry objects, runCleanup
                                Iterator<TaskObject> iter=m_retryTree.iterator();
                                while (iter.hasNext()) {
                                    TaskObject actTaskObj=iter.next();
                                    if (jobID.equals(actTaskObj.getJobID()) && 
                                            ((subjobID==null) || (isDerivedFrom(actTaskObj.getSubjobID(),subjobID))) &&
                                            ((taskID==null) || taskID.equals(actTaskObj.getTaskID()))
                                            ) {
                                        actTaskObj.runCleanup();
                                        actTaskObj.deleteFile(Queue.RETRY);

                                        tmpList.add(actTaskObj);                                        
                                    }
                                }
                                
                                // delete from Retrytree and delete from JobIDTable
                                tmpIter=tmpList.iterator();
                                while (tmpIter.hasNext()) {
                                    TaskObject actTaskObj=tmpIter.next();
                                    m_retryTree.remove(actTaskObj);
                                    deleteFromJobTable(actTaskObj);
                                }                                 

                                // delete in failed & suspended dir
                                deleteFiles(Queue.SUSPENDED,jobID,subjobID,taskID);
                                deleteFiles(Queue.FAILED,jobID,subjobID,taskID);
                                
                            } catch (Throwable e) {
                                Helper.ERRORLOG("NewTaskd","Exception at delete: "+Helper.throwable2String(e));
                            }

                        }
                    }
                }
            }
        }
        return true;
    }

    
    /**
     * Tests whether childID lies in parentID's subtree. An ID is a numeric level, optionally
     * followed by '_' and a path. The child qualifies when its level is at least the parent's and
     * its path starts with the parent's path; an empty parent path matches any child path.
     * Non-numeric levels count as 0. Examples: '2_ab' is under '1_a', '1_b' is not under '2', and
     * any level-0-or-higher child is under '0'.
     */
    public static boolean isDerivedFrom(String childID,String parentID) {
        int childLevelPos=childID.indexOf('_');
        String childLevelStr,childOther;
        
        if (childLevelPos==-1) {
            childLevelStr=childID;
            childOther="";
        } else {
            childLevelStr=childID.substring(0,childLevelPos);
            childOther=childID.substring(childLevelPos+1);
        }

        int childLevel=0;
        try {
            childLevel=Integer.parseInt(childLevelStr);
        } catch (Throwable e){}
        
        int parentLevelPos=parentID.indexOf('_');
        String parentLevelStr,parentOther;

        if (parentLevelPos==-1) {
            parentLevelStr=parentID;
            parentOther="";
        } else {
            parentLevelStr=parentID.substring(0,parentLevelPos);
            parentOther=parentID.substring(parentLevelPos+1);
        }
        
        int parentLevel=0;
        try {
            parentLevel=Integer.parseInt(parentLevelStr);
        } catch (Throwable e){}
        
        if (childLevel>=parentLevel &&
            ("".equals(parentOther) || childOther.startsWith(parentOther))) {
            return true;
        }
        
        return false;        
        
    }    
        
       
// thread pool handling
    
    public static TaskThread findSleepingTaskThread() {
        // Does not lock m_threads itself. Callers must hold that lock, as
        // startOrPutIntoScheduledTree does, so the same thread is never picked twice.
        Enumeration<TaskThread> eThread=m_threads.elements();
        while (eThread.hasMoreElements()) {
            TaskThread taskThread= eThread.nextElement();
            // A thread counts as idle only when it is in a timed wait and has no task. reinit and
            // an interrupt then wake it with new work.
            if ( (taskThread.m_thread!=null)
                    && (taskThread.m_thread.getState()==Thread.State.TIMED_WAITING )
                    && (taskThread.getTaskObj()==null) )
                return taskThread;
        }
        return null;
    }

    
    /**
     * Names the thread 'MyThread-N' and registers it under that name. The counter wraps to 0 just
     * before Integer.MAX_VALUE, so it never overflows.
     */
    public static void addThread(TaskThread thread)
    {
        synchronized (m_threads)
        {
            String name="MyThread-"+m_threadCounter;
            m_threads.put(name, thread);
            thread.setName(name);
            if (m_threadCounter>=Integer.MAX_VALUE-1) {
                m_threadCounter=0;
            } else {
                m_threadCounter++;
            }
        }
    }
    
    public static void removeThread(String threadName)
    {
        synchronized (m_threads)
        {
            m_threads.remove(threadName);
        }
    }
    
    /**
     * Appends one column to an info line: the separator followed by the SQL-encoded value, or only
     * the separator for null, which gives an empty column. Every value is prefixed, so a finished
     * line starts with a separator, which writeInfo drops before splitting.
     */
    public static void addToInfo(StringBuffer info,String toadd) {
        if (toadd==null) info.append(INFO_SEPARATOR);
        else
            info.append(INFO_SEPARATOR+Helper.sqlEncode(toadd));
    }




    /**
     * Returns a snapshot of the tasks now running, taken under m_threads, so callers can iterate
     * it without holding the lock.
     */
    public static List<TaskObject> getRunningTasks() {
        List<TaskObject> tasks = new ArrayList<TaskObject>();

        synchronized (m_threads)
        {
            for (TaskThread thread : m_threads.values()) {
                TaskObject actTaskObj = thread.getTaskObj();
                if (actTaskObj != null){
                    tasks.add(actTaskObj);
                }
            }
        }
        return tasks;
    }

    /**
     * Calls the visitor for each running task while m_threads is held. A slow visitor therefore
     * delays thread starts and completion handling that need that monitor.
     */
    public static void visitRunningTasks(TaskVisitor visitor) {
        synchronized (m_threads)
        {
            for (TaskThread thread : m_threads.values()) {
                TaskObject actTaskObj = thread.getTaskObj();
                if (actTaskObj != null){
                    visitor.visitTask(actTaskObj);
                }
            }
        }
    }


    /**
     * Copies all scheduled tasks, tree by tree in tree priority order, while holding
     * m_scheduledTrees.
     */
    public static List<TaskObject> getScheduledTasks() {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        synchronized (m_scheduledTrees)
        {
            for (TreeSet<TaskObject> actTree : m_scheduledTrees) {
                if (!actTree.isEmpty()) {
                    tasks.addAll(actTree);
                }
            }
        }
        return tasks;
    }

    /**
     * Copies a tree's tasks while holding that tree's monitor, the same monitor the retry tree's
     * writers take.
     */
    private static List<TaskObject> getTasksFromTree(TreeSet<TaskObject> tree) {
        List<TaskObject> tasks = new ArrayList<TaskObject>();
        synchronized (tree)
        {
            tasks.addAll(tree);
        }

        return tasks;
    }

    public static List<TaskObject> getRetryTasks()
    {
        return getTasksFromTree(m_retryTree);
    }
    
    /**
     * Fills the job, subjob or task info table in the database from memory and from queue files.
     * Returns 0 when complete, 1 when a limit cut the result short, and 2 on a database error. The
     * '1QUE' filter picks one queue, and its absence selects all queues; an unrecognised value
     * falls back to SCHEDULED only. limitmemory bounds entries from running, scheduled and retry
     * tasks; limitfile bounds those from FAILED and SUSPENDED files.
     */
    @Deprecated
    public static int writeInfo(Session session,String[] fields,String type,Properties filters,String jobID)
    {
        boolean isComplete = true;
        String queueInString = filters.getProperty("1QUE");
        boolean matchAll = queueInString == null;
        //use SCHEDULED if unspecified
        Queue queue = Queue.SCHEDULED;
        
        if(matchAll){
            queue = Queue.SCHEDULED;
        }else if(queueInString.equals(IMTypequ.FAILED)){
            queue = Queue.FAILED;
        }else if(queueInString.equals(IMTypequ.SUSPENDED)){
            queue = Queue.SUSPENDED;
        }else if(queueInString.equals(IMTypequ.SCHEDULED)){
            queue = Queue.SCHEDULED;
        }else if(queueInString.equals(IMTypequ.RUNNING)){
            queue = Queue.RUNNING;
        }else if(queueInString.equals(IMTypequ.RETRY)){
            queue = Queue.RETRY;
        }

        /*constraints for memory and file size*/
        int limitMemory = 10000;
        int limitFile = 500;
       
        String fileName = "tasklimits.conf";
        // Limits are read through DualPropsConfigReader from tasklimits.conf in the CONF directory
        // or in CASES_HOME/cfg. An unparseable value is logged, and the default of 10000 or 500 is
        // kept.
        DualPropsConfigReader propsReader = new DualPropsConfigReader(IMEnvBase.getEnv("CONF")+"/"+fileName, IMEnvBase.getEnv("CASES_HOME")+"/cfg/"+fileName);

        try{
            limitMemory = Integer.parseInt(propsReader.getProperty("limitmemory", "10000"));
        }catch(Throwable th){
            Helper.ERRORLOG("couldn't parse memory limit:"+propsReader.getProperty("limitmemory", "10000"));
        }

        try{
            limitFile = Integer.parseInt(propsReader.getProperty("limitfile", "500"));
        }catch(Throwable th){
            Helper.ERRORLOG("couldn't parse file limit:"+propsReader.getProperty("limitfile", "500"));
        }

        Helper.DEBUG("limitmemory:"+limitMemory+" ,limitfile:"+limitFile);


        int lineCou = 0;
        int lineCouFile = 0;

        // 'Subjob' and 'Task' select their own tables; any other type selects the job table.
        String table=IMEnvBase.getEnv("JOBTBL");
        if ("Subjob".equals(type)) table=IMEnvBase.getEnv("SUBJOBTBL");
        else
        if ("Task".equals(type)) table=IMEnvBase.getEnv("TASKTBL");
        
        // The table is emptied before anything is collected. If that fails, nothing is written and
        // 2 is returned.
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("TRUNCATE TABLE "+table);
        } catch (SQLException e1) {
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)","EXCEPTION (Deleting table "+table+"): "+Helper.throwable2String(e1));
            return 2;
        }

        StringBuffer content = new StringBuffer();

        Helper.DEBUG("JobWrite type:"+type+" Queue filter:"+queue.getName());

        // Task rows are one getInfo line per task that passes the filters: running tasks first,
        // then scheduled and retry tasks from memory, then FAILED and SUSPENDED files.
        if ("Task".equals(type)) {            
            /* scheduled tree, retry tree are faster, scheduled and retry dirs are slower*/
            
            /* handle running first*/
            
            if(matchAll || Queue.RUNNING == queue){
                Helper.DEBUG("JobWrite Running matches");
                
                List<TaskObject> runningTasks = getRunningTasks();
                
                for (TaskObject actTaskObj : runningTasks)
                {
                        try
                        {
                            if (actTaskObj.checkFilters(session, filters, Queue.RUNNING))
                            {
                                content.append(actTaskObj.getInfo(fields, Queue.RUNNING) + "\n");
                                lineCou++;
                            }
                        } catch (Throwable e)
                        {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Running): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actTaskObj.generateFileName());
                        }
                    }
            }

            // The memory limit is checked only between phases, so all scheduled and retry tasks
            // are added once the running tasks stayed under it. Reaching the limit on running
            // tasks skips both phases and marks the result incomplete.
            if (lineCou >= limitMemory){
                isComplete = false;
            }else{
                
                /* anything else*/            
                if (matchAll || Queue.SCHEDULED == queue)
                {
                    Helper.DEBUG("JobWrite Scheduled matches");

                    List<TaskObject> scheduledTasks = getScheduledTasks();
                    for (TaskObject actTaskObj : scheduledTasks)
                    {
                        try
                        {
                            if (actTaskObj.checkFilters(session, filters, Queue.SCHEDULED))
                            {
                                content.append(actTaskObj.getInfo(fields, Queue.SCHEDULED) + "\n");
                                lineCou++;
                            }
                        } catch (Throwable e)
                        {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Scheduled): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actTaskObj.generateFileName());
                        }
                        
                    }
                }

                if (matchAll || Queue.RETRY == queue){
                    Helper.DEBUG("JobWrite Retry matches");

                    List<TaskObject> retryTasks = getRetryTasks();
                    for (TaskObject actObj : retryTasks)
                    {
                        try
                        {
                            if (actObj.checkFilters(session, filters, Queue.RETRY))
                            {
                                content.append(actObj.getInfo(fields, Queue.RETRY) + "\n");
                                lineCou++;
                            }
                        } catch (Throwable e)
                        {
                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Retry): " + Helper.toString(e));
                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actObj.generateFileName());
                        }
                    }
                }

                if(lineCou >= limitMemory){
                     isComplete = false;
                } 
            }

            // lineCouFile carries over from FAILED to SUSPENDED, so both queues share one file
            // limit. With limit 500 and 480 failed tasks read, at most 20 suspended files are
            // read.
            if ((matchAll || Queue.FAILED == queue) && lineCouFile<limitFile) {
                Helper.DEBUG("JobWrite Failed matches");
                InfoResultObject res=getInfoFromDir(session,Queue.FAILED,fields,lineCouFile,limitFile,filters);
                content.append(res.getContent());
                lineCouFile=res.getLineCou();
            }

            if ((matchAll || Queue.SUSPENDED == queue) && lineCouFile<limitFile) {
                Helper.DEBUG("JobWrite Suspended matches");
                InfoResultObject res=getInfoFromDir(session,Queue.SUSPENDED,fields,lineCouFile,limitFile,filters);
                content.append(res.getContent());
                lineCouFile=res.getLineCou();
            }

            if (lineCouFile >= limitFile){
                isComplete = false;
            }           
        }
        /* job or subjob type*/
        else {
            Helper.DEBUG("Job/Subjob Write runs");

            // aggregated only
            Hashtable <String,Hashtable<String,Set<String>>> values=new Hashtable <String,Hashtable<String,Set<String>>>();
            
            // Job and subjob rows: each task's aggregated values are merged into values, and one
            // row per key is built further down. The key is read back as a job ID for 'Job' and as
            // a full ID otherwise. Without any aggregated field nothing is collected and no rows
            // are produced.
            if(isThereAggregated(fields)){
                if(matchAll || Queue.RUNNING == queue){
                    Helper.DEBUG("JobWrite Running matches");

                    synchronized (m_jobIDTable) {
                        synchronized (m_threads) {
                            // handle running first
                            TaskThread thread;
                            Enumeration<TaskThread> eThread=m_threads.elements();
                            while (eThread.hasMoreElements()) {
                                thread = eThread.nextElement();
                                TaskObject actTaskObj = thread.getTaskObj();
                                if (actTaskObj!=null) {
                                    if (jobID==null || jobID.equals(actTaskObj.getJobID())) {
                                        try
                                        {
                                            if (actTaskObj.checkFilters(session, filters, Queue.RUNNING))
                                            {
                                                actTaskObj.getAggregatedInfo(values, fields, Queue.RUNNING, type);
                                                lineCou++;
                                            }
                                        } catch (Throwable e)
                                        {
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Running): " + Helper.toString(e));
                                            Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actTaskObj.generateFileName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(lineCou >= limitMemory){
                    isComplete = false;
                }else{

                    if (matchAll || Queue.SCHEDULED == queue)
                    {
                        Helper.DEBUG("JobWrite Scheduled matches");

                        synchronized (m_scheduledTrees) {
                            synchronized (m_jobIDTable) {
                                Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
                                // Unlike the task path, the scheduled and retry walks here stop as
                                // soon as the memory limit is reached.
                                while (treeIter.hasNext() && lineCou < limitMemory) {
                                    TreeSet<TaskObject> actTree = treeIter.next();
                                    if (!actTree.isEmpty()) {
                                        Iterator<TaskObject> objIter = actTree.iterator();
                                        while (objIter.hasNext() && lineCou < limitMemory) {
                                            TaskObject actTaskObj = objIter.next();
                                            if (jobID != null) {
                                                if (!jobID.equals(actTaskObj.getJobID()))
                                                    continue;
                                            }
                                            try {
                                                if (actTaskObj.checkFilters(session, filters, Queue.SCHEDULED)) {
                                                    actTaskObj.getAggregatedInfo(values, fields, Queue.SCHEDULED, type);
                                                    lineCou++;
                                                }
                                            } catch (Throwable e) {
                                                Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Scheduled): " + Helper.toString(e));
                                                Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actTaskObj.generateFileName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (matchAll || Queue.RETRY == queue)
                    {
                        Helper.DEBUG("JobWrite Retry matches");

                        synchronized (m_retryTree) {
                            synchronized (m_jobIDTable) {
                                Iterator<TaskObject> iter = m_retryTree.iterator();
                                while (iter.hasNext() && lineCou < limitMemory) {
                                    TaskObject actObj = iter.next();
                                    if (jobID != null) {
                                        if (!jobID.equals(actObj.getJobID()))
                                            continue;
                                    }
                                    try {
                                        if (actObj.checkFilters(session, filters, Queue.RETRY)) {
                                            actObj.getAggregatedInfo(values, fields, Queue.RETRY, type);
                                            lineCou++;
                                        }
                                    } catch (Throwable e) {
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)", "EXCEPTION (Retry): " + Helper.toString(e));
                                        Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: " + actObj.generateFileName());
                                    }
                                }
                            }
                        }
                    }

                    if (lineCou >= limitMemory){
                        isComplete = false;
                    }
                }

                // FAILED and SUSPENDED files share lineCouFile and limitfile, just as in the task
                // path.
                synchronized (m_jobIDTable) {
                    if ((matchAll || Queue.FAILED == queue) && lineCouFile < limitFile) 
                    {
                        Helper.DEBUG("JobWrite Failed matches");

                        lineCouFile = getAggregatedInfoFromDir(session, values, Queue.FAILED, fields, type, jobID, lineCouFile, limitFile, filters);
                    }

                    if ((matchAll || Queue.SUSPENDED == queue) && lineCouFile < limitFile) {
                        Helper.DEBUG("JobWrite Suspended matches");

                        lineCouFile = getAggregatedInfoFromDir(session, values, Queue.SUSPENDED, fields, type, jobID, lineCouFile, limitFile, filters);
                    }
                }

                if (lineCouFile >= limitFile) 
                {
                    isComplete = false;
                }
            }
            
            // Builds one row per collected ID. With type 'Job' the ID is a job ID; otherwise it is
            // a full ID, split with the '__$$__' helpers.
            synchronized (m_jobIDTable) {
                Enumeration<String> eID=values.keys();
                while (eID.hasMoreElements()) {
                    String ID=eID.nextElement();
                    Hashtable <String,Set<String>> valSetJob=values.get(ID);

                    
                    String actjobID;
                    String subjobID;
                    
                    if ("Job".equals(type)){
                        actjobID=ID;
                        subjobID=null;
                    } else {
                        actjobID=getJobIDFromFullID(ID);
                        subjobID=getSubJobIDFromFullID(ID);
                    }
                    if (jobID!=null){
                        if (!jobID.equals(actjobID))
                            continue;
                    }

                    JobIDTableObject jobObj=m_jobIDTable.get(actjobID);
                    SubjobIDTableObject subjobObj=null;
                    if (jobObj!=null && subjobID!=null){
                        subjobObj=jobObj.getSubjobIDTable().get(subjobID);
                    }
                    
                    int numValues;
                    String field;
                    
                    for (int i=0;i<fields.length;i++) {
                        field=fields[i];
                        // Aggregated columns work as follows. '1SNO' gives the number of distinct
                        // values. '1DAT' keeps one value, replaced when a later value sorts before
                        // the kept text. Every other field lists all values joined with '; ', so
                        // values a and b give 'a; b'. An ID with no values gives an empty column,
                        // or 0 for '1SNO'.
                        if (isAggregated(field)) {
                            numValues=0;
                            String aggr="";
                            if (valSetJob!=null) {
                                Set<String> valSet=valSetJob.get(field);

                                if (valSet!=null) {
                                    numValues=valSet.size();
                                
                                    if (!"1SNO".equals(field)) {

                                        Iterator<String> iter=valSet.iterator();
                                        while (iter.hasNext()) {                                            
                                            if ("1DAT".equals(field)) {
                                                String value=iter.next();
                                                if ("".equals(aggr) || value.compareTo(aggr)<0) {
                                                    aggr=value+ "; ";
                                                }
                                            } else {
                                                aggr+=iter.next()+"; ";
                                            }
                                        }
                                    }
                                }
                            } 
                            if ("1SNO".equals(field))
                                addToInfo(content,""+numValues);
                            else {
                                // The trailing '; ' is cut; an empty result stays empty.
                                if (aggr.length()>=2)
                                   aggr=aggr.substring(0,aggr.length()-2);
                                addToInfo(content,aggr);
                            }
                        } else if ("1RPR".equals(field)){
                            // '1RPR' comes from the job tables, not from the tasks: the subjob's
                            // value unless it is Integer.MAX_VALUE, otherwise the job's value,
                            // otherwise 0 for an unknown job.
                            int relpri=0;
                            if (subjobObj!=null && subjobObj.getRelPriority()!=Integer.MAX_VALUE) {
                                relpri=subjobObj.getRelPriority();
                            } else if (jobObj!=null) {
                                relpri=jobObj.getRelPriority();
                            }
                            addToInfo(content,""+relpri);                            
                        } else{
                            addToInfo(content,"Undefined");                            
                        }
                    }
                    content.append("\n");

                }
            }            
        }
        
        // Each collected line becomes one INSERT with values in field order. A date-typed field
        // contributes two quoted values, the two parts that parseDateTime returns. Other values
        // are put inside single quotes as collected.
        try (Statement stat = IMEnv.getDB().createStatement()) {
            boolean[] isDate=new boolean[fields.length];

            // insert data
            String update=" INSERT INTO "+table+" ( ";
            String fieldsStr="";
            TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
            for (int i=0;i< fields.length;i++) {
                fieldsStr+=","+tb.getDbName(fields[i]);
                isDate[i]= (IMType.getTypeForColid(fields[i]) instanceof IMTypeDA_TM);
            }
            update+=fieldsStr.substring(1)+") values (";
            
            StringTokenizer lines=new StringTokenizer(content.toString(),"\n");
            
            while (lines.hasMoreTokens()) {
                
                // Statements are batched and executed twenty at a time. A database failure stops
                // the writing and returns 2.
                for (int k=0;k<20 && lines.hasMoreTokens();k++) {
                    String line=lines.nextToken();
                    if (line.length()<1)continue;
                
                    String command=update;
                    // Drops the leading separator that every line carries, so the tokens line up
                    // with the fields.
                    line=line.substring(1);

                    IMStringTokenizer values=new IMStringTokenizer(line,INFO_SEPARATOR);
                    
                    String value;
                    int fi=0;
                    while (values.hasMoreTokens()) {
                        value=values.nextToken();
                        if (fi>0) command+=",";
                        if (fi<fields.length && isDate[fi]) {
                            String[] datetime=IMTypeDA_TM.parseDateTime(value);
                            command+="'"+datetime[0]+"','"+datetime[1]+"'";
                        }
                        else command+="'"+value+"'";
                        
                        fi++;
                    }
                    
                    command+=")";
                    Helper.DEBUG("NewTaskd writeInfo command:"+command);
                    
                    stat.addBatch(command);
                }
                stat.executeBatch();
            }
        } catch (SQLException e1) {
            Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)","EXCEPTION (Writing table "+table+"): "+Helper.throwable2String(e1));
            return 2;
        }

        if (isComplete) {
            return 0;
        } else  {
            return 1;
        }

    }    
    
    /**
     * Returns the job's stored info as '#key=value' pairs, concatenated in the Properties
     * enumeration order, for example '#a=1#b=2'. An unknown job or missing info gives an empty
     * string; an exception gives whatever was built so far.
     */
    public static String getJobInfo(String jobID)
    {
        String jobInfo = "";
        try{
            synchronized (m_jobIDTable) {
                JobIDTableObject jobObj=m_jobIDTable.get(jobID);
                if (jobObj!=null) {
                    Properties props=jobObj.getJobInfo();
                    if (props!=null) {
                        Enumeration<?> eProps=props.keys();

                        String actProp;
                        String value;

                        while (eProps.hasMoreElements()) {
                            actProp=(String) eProps.nextElement();

                            value=props.getProperty(actProp);
                            if (value!=null) {
                                jobInfo+="#"+actProp+"="+value;
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            Helper.ERRORLOG("Taskd.getJobInfo", "EXCEPTION: " + Helper.throwable2String(ex));
        }
        return jobInfo;        
    }

    /**
     * Returns the job's relative priority as text, or '0' for an unknown job.
     */
    public static String getRelPriority(String jobID)
    {
        int relPri=0;
        synchronized (m_jobIDTable) {
            JobIDTableObject jobObj=m_jobIDTable.get(jobID);            
            if (jobObj!=null) {
                relPri = jobObj.getRelPriority();
            }
        }
        return ""+relPri;
    }
    /**
     * Moves a task's file from fromQueue to FAILED under a regenerated name, so the queue does not
     * pick it up again. Failures are only logged, and callers continue as if the file had moved.
     */
    public static void moveToFailed(TaskObject taskObj, Queue fromQueue)
    {
            Helper.ERRORLOG("NewTaskd.main loop","File: "+taskObj.getOrigFileName()+" moved to FAILED");
            
            // delete from dir to avoid to hold the system
            synchronized (m_fileHandling)
            {
                try
                {
                    if (!taskObj.moveFile(fromQueue, Queue.FAILED, true))
                        Helper.ERRORLOG("NewTaskd.main loop","getNewObjectForTask: File cannot be moved: "+taskObj.getActFileName());
                } catch (IOException e)
                {
                    Helper.ERRORLOG("NewTaskd.main loop","getNewObjectForTask: File cannot be moved: "+taskObj.getActFileName()+" EXCEPTION: "+Helper.throwable2String(e));
                }
            }
    }

    /**
     * Releases up to limit due tasks from a date-ordered tree. Each task is removed, its file is
     * moved from fromQueue to SCHEDULED under a regenerated name, and it is started or scheduled.
     * Without withoutCheck the walk ends at the first task whose timeOver is false. Returns true
     * if any task was released; an exception ends the pass after logging. Example: with limit 32
     * and 40 due tasks, 32 are released now and 8 on the next pass.
     */
    private static boolean checkAndStartFromTree(TreeSet<TaskObject> tree, Queue fromQueue, boolean withoutCheck,
        int limit)
    {
        TaskObject actObj;
        boolean made = false;
        try
        {
            // m_noStart keeps an intake batch or a finishing task from running alongside this
            // release. The tree's own monitor is the one that other writers of that tree take.
            synchronized (m_noStart)
            {
                synchronized (tree)
                {
                    if (!tree.isEmpty())
                    {
                        actObj = tree.first();
                        for (int i = 0; i < limit && (actObj != null); i++)
                        {
                            if (!withoutCheck && !actObj.timeOver())
                            {
                                actObj = null;
                            } else
                            {
                                made = true;

                                Helper.DEBUG("NewTaskd", "MAINLOG Got task from " + fromQueue.getName() + ": " + actObj.getActFileName());

                                tree.remove(actObj);

                                // move to scheduled
                                if (!actObj.moveFile(fromQueue, Queue.SCHEDULED, true))
                                {
                                    throw new Throwable("couldn't rename " + fromQueue.getName() + "/" + actObj.getActFileName() + " to " + Queue.SCHEDULED.getName() + "/" + actObj.getActFileName());
                                }

                                startOrPutIntoScheduledTree(actObj);
                                if (!tree.isEmpty())
                                {
                                    actObj = tree.first();
                                } else
                                {
                                    actObj = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th)
        {
            Helper.ERRORLOG("NewTaskd.main loop", "MAINLOG EXCEPTION in " + fromQueue.getName() + " tree HANDLING: " + Helper.throwable2String(th));
        }

        return made;
    }

    
    /**
     * Accepts a new task given by name and content. It parses the name and loads the content;
     * unless the duplicate handler matches the task, it stores the task in the queue its timetype
     * selects and registers it through processTaskObj. Invalid names are logged and dropped. With
     * the database storage, the study ID, peer and script class name are read from the task and
     * stored with it; otherwise they stay null and the script name is derived from the command.
     */
    public static void addTask(String taskName, String taskContent){
        TaskObject taskObject = createTaskObjectFromName(taskName);
        if (taskObject == null) {
            Helper.ERRORLOG("NewTaskd.addTask", "Not a task's name: " + taskName);
            return;
        }
        taskObject.loadFromTaskContent(taskContent);
        String studyUID = null, peer = null, scriptName = null;

        try{
            if(getStorage() instanceof MySQLStorage){
                studyUID = taskObject.getTaskStudyId();
                peer = taskObject.getTaskPeer();
                scriptName = taskObject.getTaskScriptClassName();
            }else{
                taskObject.generateScriptNameAndArgumentsFromCommand();
            }
        } catch(Throwable ex){
            Helper.defaultCatch(ex);
        }

        if(!getDuplicateHandler().checkTaskObject(taskObject)){
            Queue toQueue = Queue.SCHEDULED;
            if ("delay".equals(taskObject.getTimetype())){
                toQueue = Queue.DELAY;
            } else if ("future".equals(taskObject.getTimetype())){
                toQueue = Queue.FUTURE;
            }

            getStorage().addTask(toQueue, taskName, taskContent, scriptName, studyUID, peer);
            // fromQueue equals toQueue here, so a delay or future task goes to its holding tree,
            // and any other task is started or scheduled.
            processTaskObj(taskObject, toQueue, toQueue);
        }else{
            Helper.DEBUG("Task (" + taskObject.getTaskID() + ") collapsed: " + taskObject.getTaskCommand());
        }
    }

    
    /**
     * Starts the daemon. It sets up the database storage, exporting the facade over RMI and over
     * WebSocket, and exits with -1 if any of these fails. It then loads resource limits, creates
     * empty task structures and reloads the SCHEDULED, RETRY, DELAY and FUTURE queues. Finally it
     * runs the main loop until a stop completes, and exits with 0.
     */
    public static void main(String[] argv) {
        
        Helper.DEBUG("NewTaskd.main", "---------------------------------------   Runs  ----------------------------------------");

        // Init storages
        fileStorage = new FileStorage();
        try{
            dbStorage = new MySQLStorage();
        }catch(SQLException e){
            System.err.println("Can't open the database storage... exiting");
            e.printStackTrace();
            System.exit(-1);
        }
        // All queue operations use the database storage; fileStorage only supplies unscheduled
        // task files in the loop below.
        storage = dbStorage;

        // When tracing is on, the facade is wrapped by TaskdFacadeDebug, and the wrapped facade is
        // the one registered and exported.
        TaskdFacade facade = new TaskdFacadeImpl();
        if (Connector.isTracing()){
            facade = new TaskdFacadeDebug(facade);
        }
        
        // register facade as local
        TaskdFacade.Caller.setLocal(facade);

        // export
        try{
            RMIPublisher.getInstance().export(new TaskdExporter(facade));
            System.out.println("Taskd exported to RMI");
        }catch(Exception ex){
            System.err.println("Can't export taskd to RMI... exiting");
            ex.printStackTrace();
            System.exit(-1);
        }

        try{
            WebSocketPublisher.getInstance().exportTaskdFacade(facade);
            System.out.println("Taskd exported to WebSocket");
        }catch(Exception ex){
            System.err.println("Can't export taskd to WebSocket... exiting");
            ex.printStackTrace();
            System.exit(-1);
        }

        
        Helper.DEBUG("CONNECTIONCOUNT:" + IMEnv.getConnectionCount());

        String[] unschedTasks;
        String taskContent;

        // start
        try {
            
            // Resource init
            ResourceManager.initFromFile("resources.cfg");
            ResourceManager.initFromFile("deviceResources.cfg");
            
            // Every shared structure is created here, before any queue is read. The scheduled-tree
            // set uses the tree comparator; the retry, delay and future trees use the date
            // comparator.
            m_treeHash=new Hashtable <String,InfoTreeSet<TaskObject>> ();
            m_scheduledTrees=new TreeSet <InfoTreeSet<TaskObject>>(COMPARATORTREEPRI);
            m_retryTree=new InfoTreeSet<TaskObject>(COMPARATORDATE,Queue.RETRY);
            m_delayTree=new InfoTreeSet<TaskObject>(COMPARATORDATE,Queue.DELAY);
            m_futureTree=new InfoTreeSet<TaskObject>(COMPARATORDATE,Queue.FUTURE);
            m_jobIDTable=new Hashtable <String,JobIDTableObject>();

            m_resourceThreadTable=new Hashtable <String,ResourceThreadObject> ();
            m_threads = new Hashtable <String, TaskThread> ();
            
            m_nextJobTableLook=new GregorianCalendar();
            m_nextJobTableLook.add(Calendar.MINUTE,JOBTABLELOOKMINUTES);
            
            TaskInfoObject.main(null);

            // The reload keeps every file in its queue: SCHEDULED tasks start or wait in scheduled
            // trees, and the other queues refill their own trees. An exception anywhere in this
            // block is logged, and the main loop still starts.
            processTasksFromQueue(Queue.SCHEDULED, false, 0);
            processTasksFromQueue(Queue.RETRY, false, 0);
            processTasksFromQueue(Queue.DELAY, false, 0);
            processTasksFromQueue(Queue.FUTURE, false, 0);
            
            
        } catch (Throwable e) {
            Helper.ERRORLOG("NewTaskd.main init","MAINLOG EXCEPTION: "+Helper.toString(e));
        }
        
        // start server thread
        TaskdListener tl = new TaskdListener();
        (new Thread(tl)).start();
        
        // Each pass either handles a requested stop, or takes in new tasks and releases the ones
        // that are due.
        boolean wasStopped=false;
        
        while (!wasStopped) {

            if (Taskd.isStopped()) {

                // The loop ends when no thread holds a task, or at the tenth stopped pass at the
                // latest. With 500 ms sleeps, it waits about 4.5 seconds at most for running
                // tasks.
                if (++Taskd.m_stopCounter>=10) {
                    wasStopped=true;
                    Helper.DEBUG("NewTaskd","Enough waiting for threads, Finished working");
                    continue;                    
                }
                
                try {
                    Helper.DEBUG("NewTaskd","Stopped");

                    synchronized (m_threads) {
                        if (m_threads.isEmpty()) {
                            wasStopped=true;
                            Helper.DEBUG("NewTaskd","Finished working");
                            continue;
                        }
                        else {
                            boolean runs=false;
                            TaskThread thread;
                            
                            Enumeration<TaskThread> eThread=m_threads.elements();

                            while (eThread.hasMoreElements()) {
                                thread = eThread.nextElement();
                                TaskObject actTaskObj=thread.getTaskObj();

                                if (actTaskObj!=null) {
                                    runs=true;
                                    Helper.DEBUG("NewTaskd","Thread yet running: "+thread.getName()+", object: "+actTaskObj.getActFileName());
                                }                                    
                            }
                            
                            if (!runs) {
                                wasStopped=true;
                                Helper.DEBUG("NewTaskd","Finished working(2)");
                                continue;
                            }
                        }
                    }
                    
                    // delay 500 ms
                    Thread.sleep(500);
                } catch (Throwable th) {
                    Helper.ERRORLOG("NewTaskd.main loop","MAINLOG EXCEPTION in STOP HANDLING: "+Helper.throwable2String(th));
                }
                continue;
            }

            // Unscheduled task files from file storage are added one by one. Each file is deleted
            // only after addTask returns.
            unschedTasks = fileStorage.getUnscheduledTaskNames();
            for(String tn : unschedTasks){
                taskContent = fileStorage.readUnscheduledTask(tn);
                addTask(tn, taskContent);
                fileStorage.deleteUnscheduledTask(tn);
            }
            
            // Retry and future tasks are released only once due, at most 32 per tree per pass.
            boolean retryMade=checkAndStartFromTree(m_retryTree,Queue.RETRY,false,TASKSATONCE_RETRY);
            boolean futureMade=checkAndStartFromTree(m_futureTree,Queue.FUTURE,false,TASKSATONCE_FUTURE);
            
            boolean runs=false;
            synchronized (m_threads) {
                TaskThread thread;
                Enumeration<TaskThread> eThread=m_threads.elements();

                while (eThread.hasMoreElements()) {
                    thread = eThread.nextElement();
                    TaskObject actTaskObj=thread.getTaskObj();

                    if (actTaskObj!=null) {
                        runs=true;
                        break;
                    }
                }                        
            }
            
            // Delay tasks wait for their time only while some task is running. When every thread
            // is idle, withoutCheck is true and up to 32 delay tasks are released at once.
            boolean delayMade=checkAndStartFromTree(m_delayTree,Queue.DELAY,!runs,TASKSATONCE_DELAY);
            
            try {
                // check job id table for old job ids
                if (m_nextJobTableLook.before(new GregorianCalendar())) {
                    // Every ten minutes, job entries whose isOld reports true are dropped. The
                    // time of the next sweep is advanced first.
                    m_nextJobTableLook.add(Calendar.MINUTE,JOBTABLELOOKMINUTES);                
                	synchronized (m_jobIDTable) {
                        String jobID;
                        JobIDTableObject jobObj;
                        
                		Enumeration<String> eJobID=m_jobIDTable.keys();
                		while (eJobID.hasMoreElements()) {
                			jobID=eJobID.nextElement();
                			jobObj=m_jobIDTable.get(jobID);
                			if (jobObj!=null && jobObj.isOld()) {
                				m_jobIDTable.remove(jobID);
                        		Helper.DEBUG("NewTaskd","MAINLOG Job table object removed: "+jobID);                				
                			}                			
                		}
                	}
                }
                
                // The loop sleeps only when no tree released anything, so a backlog is drained
                // without pauses.
                if (!retryMade && !futureMade && !delayMade) {
                    // delay 500 ms
                    Thread.sleep(500);
                }
            } catch (Throwable th) {
                Helper.ERRORLOG("NewTaskd.main loop","MAINLOG EXCEPTION in KILLING JOB/SLEEPING: "+Helper.throwable2String(th));
            }
        }

        // After the loop, the info object and both publishers are stopped, with errors only
        // printed, and the process exits with 0.
        TaskInfoObject.stop();
        try{
            RMIPublisher.getInstance().stop();
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            WebSocketPublisher.getInstance().stop();
        }catch(Exception e){
            e.printStackTrace();
        }

        Helper.DEBUG("NewTaskd", "Main ENDED");
        System.exit(0);
    }
}
