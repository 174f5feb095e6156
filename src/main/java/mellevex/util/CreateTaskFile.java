/*
 * Builds a task file name and content and drops the file into the folder named by
 * TASKD_GLOBALQUEUE; the daemon tests submit their work this way. The content is one job-info line
 * followed by the command. A null job id is replaced by a fresh random id, and the task id is
 * always freshly generated, so two calls never produce the same name. Any failure is logged and
 * reported as 2.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Taskd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class CreateTaskFile {

    /*
     * Writes PPPP_YYYYMMDDhhmmss.JOBID[.SSUBJOB].TTASKID.RRELPRI.TYPE[_DELTATYPE] into
     * TASKD_GLOBALQUEUE: first into its .tmp folder, then moved atomically, so the daemon
     * never reads half a task. Returns 0 on success.
     */
    public static int createTask(String priorityType, String command, String type, String deltaType,
                                 String jobID, String subjobID, String jobInfo, int relPriority) {
        // A new job id comes from the same generator as the task id.
        if (jobID == null) jobID = generateJobIDNative();
        if (type == null) type = "sh";

        // For example, priority "0100", job "JR", no subjob, relPriority 0, type "class" and no
        // delta give "0100_" + 14 timestamp digits + ".JR.T" + 32 hex digits + ".R0.class".
        String name = priorityType + "_" + Taskd.addSecondsToNow(0) + "." + jobID;
        if (subjobID != null) name += ".S" + subjobID;
        name += ".T" + generateJobIDNative() + ".R" + relPriority + "." + type;
        // An empty deltaType is treated like null and adds no suffix.
        if (deltaType != null && !deltaType.isEmpty()) name += "_" + deltaType;

        // A null jobInfo still leaves an empty first line, so the command always starts on the
        // second line.
        String content = (jobInfo == null ? "" : jobInfo) + "\n" + command;
        try {
            Path queueDir = Paths.get(IMEnvBase.getEnv("TASKD_GLOBALQUEUE"));
            // Keeping .tmp inside the queue folder keeps the move on one file system, which
            // ATOMIC_MOVE needs. The leading dot also lets readers of the folder skip it.
            Path tmpDir = Files.createDirectories(queueDir.resolve(".tmp"));
            Path tmpFile = Files.write(tmpDir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
            Files.move(tmpFile, queueDir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Helper.ERRORLOG("CreateTaskFile", "Cannot write task " + name + ": " + Helper.toString(e));
            // If the move fails, the written file stays behind in .tmp.
            return 2;
        }
        Helper.DEBUG("CreateTaskFile", "Created task " + name);
        return 0;
    }

    public static String generateJobIDNative() {
        // Gives 32 lower-case hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
