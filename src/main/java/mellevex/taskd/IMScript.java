/*
 * Base class for tasks run by the task daemon. Subclasses must supply parseArguments and
 * runCommand, and may override the protected Properties-based hooks for display name, resources,
 * properties, Watson message, cleanup, printing and batch open and close. Each public final entry
 * point parses the raw argument array into a fresh Properties and forwards it to the matching
 * hook, so parsing runs again on every call. Retry delays come from static defaults, which a
 * configuration file can override when the class loads. Tasks that also implement Collapsible
 * supply a duplicate ID.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.IMProperties;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public abstract class IMScript {

    /**
     * Retry defaults used by getRetrySec. A maximum of -1, or any value of zero or less, means no
     * retry limit. Delays are in seconds: at most 2 hours, 2 minutes at first, and 10 more minutes
     * after every 5 retries.
     */
    static int defaultMaxRetryNum = -1;
    static int defaultMaxDelaySec = 2 * 3600;
    static int defaultFirstDelaySec = 2 * 60;
    static int defaultIncreaseDelaySec = 10 * 60;
    static int defaultIncreaseDelayStep = 5;

    static {
        initIMScript();
    }

    /**
     * Runs only when both HOME and TASKD_CONF are set. Each key is parsed on its own, so a missing
     * or non-numeric value (parseInt throws on null) leaves only that default unchanged.
     */
    protected static void initIMScript() {
        if (IMEnvBase.getEnv("HOME") != null) {
            String strTaskdRc = IMEnvBase.getEnv("TASKD_CONF");
            if (strTaskdRc != null) {

                IMProperties RC = new IMProperties (); 
                RC.recRead (strTaskdRc);

                try {
                    defaultMaxRetryNum = Integer.parseInt (RC.getProperty("DEFAULT_MAX_RETRY_NUM"));
                } catch (Throwable ignored) {}
                try {
                    defaultMaxDelaySec = Integer.parseInt (RC.getProperty("DEFAULT_MAX_DELAY_SEC"));
                } catch (Throwable ignored) {}
                try {
                    defaultFirstDelaySec = Integer.parseInt (RC.getProperty("DEFAULT_FIRST_DELAY_SEC"));
                } catch (Throwable ignored) {}
                try {
                    defaultIncreaseDelaySec = Integer.parseInt (RC.getProperty("DEFAULT_INCREASE_DELAY_SEC"));
                } catch (Throwable ignored) {}
                try {
                    defaultIncreaseDelayStep = Integer.parseInt (RC.getProperty("DEFAULT_INCREASE_DELAY_STEP"));
                } catch (Throwable ignored) {}
            }
        }
    }
    
    // This function parses command line parameters and return the results in a vector
    public static Vector<String>  parseCommandLine(String cmdline)

    {
        // A null command line gives null, not an empty vector.
        if(cmdline == null) return null;

        Vector<String> params = new Vector<String>(16);
        String param = "";
        char cQuote = ' ';
        boolean bBackSlash = false;
        // Set after a quoted section or an escaped character, so an empty quoted argument such as
        // '' is still kept as a parameter.
        boolean bValidParam = false;

        try
        {
          for(int i=0; i<cmdline.length(); i++)
          {
            char c=cmdline.charAt(i);
            // A backslash makes the next character literal, whatever it is: a space, a quote or
            // another backslash, inside or outside quotes.
            if (bBackSlash) {
              param += c;
              bBackSlash = false;
              bValidParam = true;
            } else if (c == '\\') {
              bBackSlash = true;
            }
            else if(c==' ') {  /* Space */ 
              // Inside quotes a space belongs to the parameter. Outside quotes, a run of spaces
              // adds no empty parameters unless the parameter was marked valid.
              if(cQuote != ' ')  {  /* take as other char */ 
                param = param + " ";
              } else  {  /* parameter delimiter */ 
                if(param.length()>0 || bValidParam) params.add(param);
                param = "";
                bValidParam = false;
              } 
            }
            else if(c==cQuote) { /* quote ends */ 
              cQuote = ' ';
              bValidParam = true;
            }
            else if((c=='\'' || c=='\"') && cQuote==' ') {/* Start of quote string */ 
              cQuote = c;
            } else {// other normal char
              param += c;
            }
          }
          // An unterminated quote keeps the rest of the line as one final parameter.
          if(param.length()>0 || bValidParam) params.add(param);
        } catch (Throwable e) {
        }

        return params;
    }

    protected String getDisplayName(Properties args)
    {
        return "Unknown base task";
    }
    
    public final String getDisplayName(String[] argv)
    {
        Properties args = new Properties();
        parseArguments(argv, args);
        return getDisplayName(args);
    }

    protected List<String> getResources(Properties args)
    {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("System");
        return resources;
    }

    public final List<String> getResources(String[] argv)
    {
        Properties args = new Properties();
        parseArguments(argv, args);
        return getResources(args);
    }
    
    protected String getProperty(String property, Properties args)
    {
        if("1PST".equals(property))
        {
            return "Unknown study";
        }
        else if("1PPE".equals(property))
        {
            return "Unknown peer";
        }
        
        return "";
    }
    
    public final String getProperty(String property, String[] argv)
    {
        Properties args = new Properties();
        parseArguments(argv, args);
        return getProperty(property, args);
    }

    /**
     * Returns -1 once the retry count reaches a positive maximum. Otherwise the delay is first +
     * (retry / step) * increase, capped at the maximum. With the defaults, retries 0 to 4 give
     * 120, retry 5 gives 720, retry 12 gives 1320, and retry 60 gives 7320, capped to 7200. A step
     * of 0 throws inside the try, and the delay stays at the maximum.
     */
    public int getRetrySec(int retry) {
        if ((defaultMaxRetryNum > 0) && (retry >= defaultMaxRetryNum)) {
            return -1;
        }
        int delay = defaultMaxDelaySec;
        try {
            delay = defaultFirstDelaySec + (retry / defaultIncreaseDelayStep) * defaultIncreaseDelaySec;
            if (delay > defaultMaxDelaySec) {
               delay = defaultMaxDelaySec;
            }
        } catch (Throwable ignored) {}
        return delay;
    }

    protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
        return null;
    }

    public final DrWatson getWatsonMessage(String[] argv, int retry, int returnCode) {
        Properties args = new Properties();
        parseArguments(argv, args);
        return getWatsonMessage(args, retry, returnCode);
    }

    protected void cleanup(Properties args) {
        return;
    }

    public final void cleanup(String[] argv) {
        Properties args = new Properties();
        parseArguments(argv, args);
        cleanup(args);
    }

    protected String toPrintString(Properties args) {
        return "Unknown java task";
    }

    public final String toPrintString(String[] argv) {
        Properties args = new Properties();
        parseArguments(argv, args);
        return toPrintString(args);
    }

    private final void printTask(PrintWriter out, String[] argv) {
        out.println(toPrintString(argv));
    }

    /**
     * The PrintWriter auto-flushes, so println pushes the line out at once. The wrapper is never
     * closed, which leaves the caller's stream open.
     */
    public final void print(OutputStream os, String[] argv) {
        printTask(new PrintWriter(os, true), argv);
    }

    public final void print(Writer writer, String[] argv) {
        printTask(new PrintWriter(writer, true), argv);
    }

    protected abstract boolean parseArguments(String[] argv, Properties args);

    protected abstract int runCommand(Properties args, int retry, IMScriptContext jobContext);

    public int run(String argv[], int retry, String jobId, String subJobId) {
        Properties args = new Properties();
        // Only run checks the result of parseArguments: a failed parse returns -1 and runCommand
        // is not called. The other wrappers call their hooks regardless of the parse result.
        if (!parseArguments(argv, args)) {
            return -1;
        } else {
            return runCommand(args, retry, new IMScriptContext(jobId, subJobId));
        }
    }

    protected int batchOpen(Properties args, int retry) {
        return 0;
    }

    public final int batchOpen(String[] argv, int retry) {
        Properties args = new Properties();
        parseArguments(argv, args);
        return batchOpen(args, retry);
    }

    protected boolean batchClose(Properties args, int retry) {
        return true;
    }

    public final boolean batchClose(String[] argv, int retry) {
        Properties args = new Properties();
        parseArguments(argv, args);
        return batchClose(args, retry);
    }
	
	public final TaskDuplicate getDuplicateID(String[] argv) {
           // Tasks that do not implement Collapsible have no duplicate ID and get null.
           if(this instanceof Collapsible)
           {
		Properties args = new Properties();
           	parseArguments(argv, args);
           	return ((Collapsible)this).getDuplicateID(args);
           }
           return null;
	}
}
