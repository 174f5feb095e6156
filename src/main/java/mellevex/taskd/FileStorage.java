/*
 * Stores task queues as directories under a root directory read from the TASKD_GLOBALQUEUE
 * environment value. Each Queue value maps through getQueuePath to a hidden subdirectory, and each
 * task is a file named by the task name that holds its text. Moving a task between queues renames
 * its file. Files lying directly in the root are the unscheduled tasks, and the last three methods
 * handle them without a Queue.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileStorage implements Storage
{
    /**
     * Every queue directory is a subdirectory of this root, fixed once when the class is loaded.
     */
    private static final String TASKDIR = IMEnvBase.getEnv("TASKD_GLOBALQUEUE");
    private static final String SCHEDULEDDIR = TASKDIR + "/.scheduled";
    private static final String RETRYDIR = TASKDIR + "/.retry";
    private static final String FAILEDDIR = TASKDIR + "/.failed";
    private static final String SUSPENDEDDIR = TASKDIR + "/.suspended";
    private static final String DELAYDIR = TASKDIR + "/.delay";
    private static final String FUTUREDIR = TASKDIR + "/.future";
    
    /**
     * Creates each queue directory, with any missing parents, so later file operations find them.
     * The mkdirs results are ignored, so directories that already exist are not an error.
     */
    public FileStorage()
    {
        (new File(SCHEDULEDDIR)).mkdirs();
        (new File(RETRYDIR)).mkdirs();
        (new File(FAILEDDIR)).mkdirs();
        (new File(SUSPENDEDDIR)).mkdirs();
        (new File(DELAYDIR)).mkdirs();
        (new File(FUTUREDIR)).mkdirs();
    }
    
    /**
     * Queue values without a directory here, such as RUNNING, reach the default branch and throw.
     */
    private String getQueuePath(Queue queue)
    {
        switch(queue)
        {
            case SCHEDULED:
                return SCHEDULEDDIR;
            case RETRY:
                return RETRYDIR;
            case FAILED:
                return FAILEDDIR;
            case SUSPENDED:
                return SUSPENDEDDIR;
            case DELAY:
                return DELAYDIR;
            case FUTURE:
                return FUTUREDIR;
            default:
                throw new RuntimeException("Should not get here.");
        }
    }
    
    public String[] getTaskNamesFromQueue(Queue queue)
    {
        return Helper.getFileNamesNotDirectories(getQueuePath(queue));
    }
    
    public boolean isTaskExists(Queue queue, String name)
    {
        File f = new File(getQueuePath(queue) + "/" + name);
        return f.exists();
    }
    
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName)
    {
        File fromFile = new File(getQueuePath(fromQueue) + "/" + fromName);
        File toFile = new File(getQueuePath(toQueue) + "/" + toName);
        try
        {
            // Any exception from the rename is reported as false, the same as a move that did not
            // happen.
            return Helper.renameTo(fromFile, toFile, true);
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
    public boolean deleteTask(Queue fromQueue, String taskName)
    {
        File file = new File(getQueuePath(fromQueue)+"/"+taskName);
        // Returns false both when the file is absent and when the delete fails, so callers cannot
        // tell these cases apart.
        if(file.exists())
        {
            return file.delete();
        }
        return false;
    }
    
    public String readTask(Queue fromQueue, String taskName)
    {
        return Helper.readTextFile(getQueuePath(fromQueue)+"/"+taskName);
    }
    
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer)
    {
        // The content is written as UTF-8. With the default options of Files.newBufferedWriter, an
        // existing file of the same name is truncated and replaced.
        Path path = Paths.get(getQueuePath(queue)+"/"+taskName);
        Charset cs = Charset.forName("UTF-8");
        try (BufferedWriter writer = Files.newBufferedWriter(path, cs))
        {
          writer.write(content);     
          return true;
        }
        catch (IOException ex)
        {
            // A write failure is logged and reported as false instead of being thrown.
            Helper.ERRORLOG("NewTaskd.FileStorage", Helper.toString(ex));        
        }
        return false;
    }
    
    public String[] getUnscheduledTaskNames()
    {
        // Lists the root directory itself, which also holds the queue subdirectories.
        return Helper.getFileNamesNotDirectories(TASKDIR);
    }
    
    public String readUnscheduledTask(String taskName)
    {
        return Helper.readTextFile(TASKDIR+"/"+taskName);
    }
    
    public boolean deleteUnscheduledTask(String taskName)
    {
        File file = new File(TASKDIR+"/"+taskName);
        if(file.exists())
        {
            return file.delete();
        }
        return false;
    }
}
