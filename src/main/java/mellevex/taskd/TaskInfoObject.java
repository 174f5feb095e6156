/*
 * Runs a background thread that writes info for three tables again and again, sleeping
 * Taskd.WORKINGTHREADSLEEP between rounds, until stop is called. For each table it asks the
 * TableBrokerFacade for the column ID set of the table named by an environment variable, then
 * passes those fields and a label to Taskd.writeInfo. main and stop are synchronized so that
 * starting and stopping never interleave.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.connector.Connector;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.Properties;

public class TaskInfoObject
{
    /**
     * Each pair holds the environment variable that names the table, followed by the label passed
     * to Taskd.writeInfo.
     */
    private static final String[][] TABLES = {{"TASKTBL", "Task"}, {"JOBTBL", "Job"}, {"SUBJOBTBL", "Subjob"}};

    private static Thread thread;
    /**
     * Volatile because stop sets it on one thread while the writer loop reads it on another.
     */
    private static volatile boolean stopped;

    public static synchronized void main(String[] args)
    {
        stopped = false;
        thread = new Thread(TaskInfoObject::writeTables, "TaskInfoObject");
        thread.start();
    }

    public static synchronized void stop()
    {
        stopped = true;
        if(thread != null)
        {
            // The interrupt cuts the sleep short, so the loop sees the stopped flag without
            // waiting out a full interval.
            thread.interrupt();
        }
    }

    @SuppressWarnings("deprecation")
    private static void writeTables()
    {
        while(!stopped)
        {
            for(String[] table : TABLES)
            {
                try
                {
                    TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
                    String[] fields = tb.getColidSet(IMEnvBase.getEnv(table[0])).toArray(new String[0]);
                    Taskd.writeInfo(null, fields, table[1], new Properties(), null);
                }
                catch(Throwable ex)
                {
                    Helper.ERRORLOG("TaskInfoObject", "EXCEPTION writing " + table[1] + " info: " + Helper.toString(ex));
                }
            }
            try
            {
                Thread.sleep(Taskd.WORKINGTHREADSLEEP);
            }
            catch(InterruptedException ex)
            {
            }
        }
        Helper.DEBUG("TaskInfoObject", "ended");
    }
}
