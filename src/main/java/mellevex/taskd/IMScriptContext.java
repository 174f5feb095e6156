/*
 * Carries the job identity that a task runs under, and creates child tasks within that job. A
 * context takes its job ID from a newly generated ID, from the daemon's job and subjob IDs, or
 * from the IMJobID, IMJobInfo and IMJobRelativePriority HTTP headers. addJobContextTo writes those
 * same headers onto outgoing requests. createChildTask builds the child's subjob ID from the
 * parent's subjob ID and a child number per task type, chooses the job info, and passes everything
 * to CreateTaskFile.createTask.
 */
package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMScriptContext implements Serializable {

    private static final long serialVersionUID = -5995023731015434664L;

    public static class JobInfo implements Serializable {

        private static final long serialVersionUID = 8978564549992443880L;

        String m_user;
        String m_displayName;

        public JobInfo(String user, String displayName) {
            m_user = user;
            m_displayName = displayName;
        }

        /**
         * Builds #1USE=<user>#1JNA=<name> and leaves out any null part, so user op with a null
         * name gives #1USE=op. It gives null when both parts are null.
         */
        public String getJobInfo() {
            StringBuffer jobInfo = new StringBuffer(256);
            if (m_user != null) {
                jobInfo.append("#1USE=").append(m_user);
            }
            if (m_displayName != null) {
                jobInfo.append("#1JNA=").append(m_displayName);
            }
            if (jobInfo.length() == 0) {
                return null;
            } else {
                return jobInfo.toString();
            }
        }

    }

    private static class ChildType implements Serializable {

        private static final long serialVersionUID = 612304645756040229L;

        private final int m_childNum;

        ChildType(final int num) {
            m_childNum = num;
        }

        int getChildNum() {
            return m_childNum;
        }

    }

    private String m_jobID = null;
    private String m_subJobID = null;
    /**
     * Set from request headers only by the package-private constructor. Every other constructor
     * sets null and 0.
     */
    private final String m_peerJobInfo;
    private final int m_peerRelativePriority;
    private JobInfo m_jobInfo;

    private final HashMap<String,ChildType> m_childMap;

    /**
     * A task type seen for the first time gets the map size plus one, so types are numbered 1, 2,
     * 3 in order of first use. Numbers registered through setChildID also count toward the size.
     * Later calls for the same type return the same number.
     */
    ChildType getChildType(final String taskType) {
        ChildType childType = m_childMap.get(taskType);
        if (childType == null) {
            childType = new ChildType(m_childMap.size() + 1);
            m_childMap.put(taskType, childType);
        }
        return childType;
    }

    /**
     * Takes effect only if the type has no number yet; an existing number is kept.
     */
    public void setChildID(final String taskType, final int id) {
        ChildType childType = m_childMap.get(taskType);
        if (childType == null) {
            childType = new ChildType(id);
            m_childMap.put(taskType, childType);
        }
    }

    /**
     * If ID generation returns null, the job ID stays null from its field initializer.
     */
    public IMScriptContext() {
        m_childMap = new HashMap<String,ChildType>();
        generateNewJobID();
        m_subJobID = null;
        m_jobInfo = null;
        m_peerJobInfo = null;
        m_peerRelativePriority = 0;
    }

    public IMScriptContext(final String jobId, final String subJobId) {
        m_jobID = jobId;
        m_subJobID = subJobId;
        m_childMap = new HashMap<String,ChildType>();
        m_peerJobInfo = null;
        m_peerRelativePriority = 0;
    }

    public IMScriptContext(final JobInfo jobInfo) {
        this();
        m_jobInfo = jobInfo;
    }

    /**
     * The subjob ID stays null here, so child tasks created from this context get a null subjob
     * ID.
     */
    IMScriptContext(final String jobId, final String jobInfo, final int relativePriority) {
        m_jobID = jobId;
        m_peerJobInfo = jobInfo;
        m_peerRelativePriority = relativePriority;
        m_childMap = new HashMap<String,ChildType>();
    }

    public static IMScriptContext readJobContextFrom(HttpServletRequest request) {
        Helper.DEBUG ("jobcontext", "Reading JOB context from HTTP request");
        String jobId = request.getHeader("IMJobID");
        // A request without IMJobID gets a context with a newly generated job ID. A missing or
        // non-numeric priority header gives 0.
        if (jobId == null) {
            Helper.DEBUG("jobcontext", "There is no JOB context in the HTTP request");
            return new IMScriptContext();
        }
        String jobInfo = request.getHeader("IMJobInfo");
        int priority = 0;
        try {
            priority = Integer.parseInt(request.getHeader("IMJobRelativePriority"));
        } catch(Throwable ignored) {}
        Helper.DEBUG("jobcontext", "JOB context read from HTTP request : " + jobId + " [" + jobInfo + "; " + priority + "] ");
        return new IMScriptContext(jobId, jobInfo, priority);
    }

    public static void addJobContextTo(final String jobId, final Properties requestHeaders) {
        if (jobId == null) {
            return;
        }
        // IMJobID is always added for a non-null job ID. Job info and relative priority are added
        // only inside the task daemon VM, and only when they are not the empty string or "0".
        requestHeaders.setProperty("IMJobID", jobId);
        if (! TaskToolbox.isInTaskdVM()) {
            return;
        }
        String jobInfo = Taskd.getJobInfo (jobId);
        String relativePriority = Taskd.getRelPriority (jobId);
        Helper.DEBUG ("jobcontext", "Adding JOB context to HTTP request: " + jobId + " [" + jobInfo + "; " + relativePriority + "] ");
        if (! "".equals(jobInfo)) {
            requestHeaders.setProperty("IMJobInfo", jobInfo);
        }
        if (! "0".equals(relativePriority)) {
            requestHeaders.setProperty("IMJobRelativePriority", relativePriority);
        }
    }

    public void addJobContextTo(final Properties requestHeaders) {
        addJobContextTo(m_jobID, requestHeaders);
    }

    public String getJobId() {
        return m_jobID;
    }

    public boolean createChildTask (final String priorityType, final String command, final String type, final String deltaType, final String jobInfo, final String childId) {
        // Both priorityType and command are required; without either, the call logs an error and
        // creates nothing.
        if ((priorityType == null) || (command == null)) {
            Helper.ERRORLOG ("IMScript.createChildScript", "No priorityType or command!");
            return false;
        }
        String taskd_childID = childId;
        // Without an explicit child ID, the number for priorityType from getChildType is used.
        if (taskd_childID == null) {
            ChildType childType = getChildType(priorityType);
            taskd_childID = "" + childType.getChildNum();
        }
        String subjobID = null;
        // The level before the first '_' goes up by one, and the child ID is appended to the rest.
        // Parent 2_1_3 with child 4 gives 3_1_3_4, and parent 0 gives 1_4. A non-numeric level
        // counts as 0. A null parent subjob ID gives a null child subjob ID.
        if (m_subJobID != null) {
            int limitPos = m_subJobID.indexOf('_');
            String levelStr = null;
            String otherPart = "";
            if (limitPos == -1) {
                levelStr = m_subJobID;
            } else {
                levelStr = m_subJobID.substring(0, limitPos);
                otherPart = m_subJobID.substring(limitPos);
            }
            int level = 0;
            try {
                level = Integer.parseInt (levelStr);
            } catch (Throwable ignored) {}
            level += 1;
            if (taskd_childID != null) {
                otherPart = otherPart + "_" + taskd_childID;
            }
            subjobID = level + otherPart;
        }
        // Job info order: the explicit argument first, then info from the request headers, then
        // this context's JobInfo.
        String childJobInfo = jobInfo;
        if (childJobInfo == null) {
            if (m_peerJobInfo != null) {
                childJobInfo = m_peerJobInfo;
            } else if (m_jobInfo != null) {
                childJobInfo = m_jobInfo.getJobInfo();
            }
        }
        // Success means createTask returned 0. The child inherits this job's ID and the relative
        // priority from the request headers.
        return CreateTaskFile.createTask (
            priorityType,
            command,
            type,
            deltaType,
            m_jobID,
            subjobID,
            childJobInfo,
            m_peerRelativePriority) == 0;
    }

    public boolean createChildTask (final String priorityType, final String command) {
        return createChildTask (priorityType, command, null, null, null, null);
    }

    public boolean createChildTask (final String priorityType, final String command, final String type) {
        return createChildTask (priorityType, command, type, null, null, null);
    }

    public boolean createChildTask (final String priorityType, final String command, final String type, final String deltaType) {
        return createChildTask (priorityType, command, type, deltaType, null, null);
    }

    public boolean createChildTask (final String priorityType, final String command, final String type, final String deltaType, final String jobInfo) {
        return createChildTask (priorityType, command, type, deltaType, jobInfo, null);
    }

    /**
     * On a null result the error is logged and the previous job ID is kept.
     */
    public void generateNewJobID() {
        String jobID = CreateTaskFile.generateJobIDNative();
        if (jobID == null) {
            Helper.ERRORLOG("IMScriptContext", "Job ID generated is null");
        } else {
            m_jobID = jobID;
        }
    }

}
