/*
 * Static logging and file helpers. DEBUG prints to standard output only when the DEBUG environment
 * value is non-empty. INFOLOG always prints to standard output and ERRORLOG to standard error,
 * each optionally prefixed with "[tag] ". The file helpers report failure by returning false or
 * null. The directory helpers throw IOException only when a directory cannot be listed at all.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

public class Helper {

    /**
     * Read once when the class loads, so later changes to the environment value have no effect.
     */
    private static final boolean DEBUG_ON = IMEnvBase.getEnv("DEBUG") != null && !IMEnvBase.getEnv("DEBUG").isEmpty();

    public static void DEBUG(String msg) {
        if (DEBUG_ON) System.out.println(msg);
    }

    public static void DEBUG(String tag, String msg) {
        if (DEBUG_ON) System.out.println("[" + tag + "] " + msg);
    }

    public static void INFOLOG(String msg) {
        System.out.println(msg);
    }

    public static void ERRORLOG(String msg) {
        System.err.println(msg);
    }

    public static void ERRORLOG(String tag, String msg) {
        System.err.println("[" + tag + "] " + msg);
    }

    /**
     * Returns the whole stack trace, causes included, as multi-line text.
     */
    public static String toString(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String throwable2String(Throwable th) {
        return toString(th);
    }

    public static void defaultCatch(Throwable th) {
        ERRORLOG("EXCEPTION: " + toString(th));
    }

    public static String[] getFileNamesNotDirectories(String dir) {
        ArrayList<String> names = new ArrayList<String>();
        // listFiles returns null for a missing folder or a plain file, which gives an empty
        // result.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) names.add(file.getName());
            }
        }
        // Natural String order, so for example "0100_2026..." comes before "0200_2025...".
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    public static String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read error, including a missing file, returns null, so callers must check for
            // it.
            return null;
        }
    }

    public static boolean renameTo(File from, File to, boolean overwrite) {
        try {
            // Without overwrite, an existing target makes the move throw, and the method returns
            // false.
            if (overwrite) Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else Files.move(from.toPath(), to.toPath());
            return true;
        } catch (IOException e) {
            DEBUG("Helper.renameTo", from + " -> " + to + ": " + e);
            return false;
        }
    }

    /* moves every entry of fromDir into toDir, creating toDir when missing */
    public static boolean renameAllFiles(String fromDir, String toDir) throws IOException {
        File[] entries = new File(fromDir).listFiles();
        if (entries == null) throw new IOException("Cannot list directory: " + fromDir);
        Files.createDirectories(Paths.get(toDir));
        for (File entry : entries) {
            // Stops at the first entry that cannot be moved; entries moved earlier stay in toDir.
            // Subfolders move as whole entries.
            if (!renameTo(entry, new File(toDir, entry.getName()), true)) return false;
        }
        return true;
    }

    public static boolean removeDirectoryRecursively(String dir) throws IOException {
        File directory = new File(dir);
        File[] entries = directory.listFiles();
        if (entries == null) throw new IOException("Cannot list directory: " + dir);
        for (File entry : entries) {
            // A link to a folder is deleted as a link rather than followed, so nothing outside dir
            // is removed.
            if (Files.isDirectory(entry.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                if (!removeDirectoryRecursively(entry.getPath())) return false;
            } else if (!entry.delete()) {
                return false;
            }
        }
        // Reached only once every entry is gone; an earlier failure returns false and leaves the
        // tree partly deleted.
        return directory.delete();
    }

    /* for a quoted MariaDB literal; tabs and new lines become spaces, as writeInfo splits on them */
    public static String sqlEncode(String value) {
        // Backslashes are doubled first so that later replacements are not doubled again; a quote
        // is doubled, so it's becomes it''s. A null value throws.
        return value.replace("\\", "\\\\").replace("'", "''")
            .replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }
}
