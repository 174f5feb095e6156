/*
 * Keeps a static registry of named resources, each with a thread limit, loaded from a text file in
 * the directory named by the CONF environment variable. A resource may name a parent.
 * getResourceThreadObjects returns the resource followed by its chain of ancestors, so a caller
 * can act on every level. Loading again merges into the registry: names seen again are replaced
 * and all other entries are kept.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ResourceManager
{
    private static Hashtable<String, ResourceThreadObject> resources = new Hashtable<String, ResourceThreadObject>();
    /**
     * Maps a child resource name to its parent's name. The parent does not have to be loaded for
     * the entry to be stored.
     */
    private static Hashtable<String, String> parents = new Hashtable<String, String>();

    /**
     * Lines are NAME=MAX or NAME=MAX,PARENT; MAX -1 means no limit.
     */
    public static synchronized void initFromFile(String fileName)
    {
        String path = IMEnvBase.getEnv("CONF") + "/" + fileName;
        String content = Helper.readTextFile(path);
        if (content == null) {
            Helper.DEBUG("ResourceManager", "No resource file: " + path);
            return;
        }

        // Example: the line "Scan=4,System" stores Scan with max 4 and parent System, and
        // "System=-1" stores System with no limit and no parent. Blank lines and lines starting
        // with '#' are skipped.
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;

            int eq = line.indexOf('=');
            if (eq == -1) {
                Helper.ERRORLOG("ResourceManager", "Bad line in " + path + ": " + line);
                continue;
            }
            String name = line.substring(0, eq).trim();
            // Everything after the first '=' is the value, and everything after its first comma
            // becomes the parent. For example, "A=2,B,C" gives max 2 and parent "B,C".
            String value = line.substring(eq + 1);
            String parent = null;
            int comma = value.indexOf(',');
            if (comma != -1) {
                parent = value.substring(comma + 1).trim();
                value = value.substring(0, comma);
            }

            int max;
            try {
                max = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                Helper.ERRORLOG("ResourceManager", "Bad line in " + path + ": " + line);
                continue;
            }

            // A fresh ResourceThreadObject replaces any earlier entry of the same name, so a
            // reload restarts that resource's active thread count at zero.
            resources.put(name, new ResourceThreadObject(name, max));
            if (parent != null && parent.length() > 0) {
                parents.put(name, parent);
            } else {
                // A reloaded line without a parent drops a parent that an earlier load had set.
                parents.remove(name);
            }
            Helper.DEBUG("ResourceManager", "Resource " + name + " max: " + max + " parent: " + parent);
        }
    }

    public static List<ResourceThreadObject> getResourceThreadObjects(String name)
    {
        ResourceThreadObject rtObject = resources.get(name);
        // Returns null, not an empty list, for a name that was never loaded.
        if (rtObject == null) return null;

        List<ResourceThreadObject> rtObjects = new ArrayList<ResourceThreadObject>();
        while (rtObject != null) {
            rtObjects.add(rtObject);
            String parent = parents.get(rtObject.getName());
            // The walk stops at the first parent name that has no loaded resource, so an unknown
            // parent quietly ends the chain.
            rtObject = (parent == null) ? null : resources.get(parent);
        }
        return rtObjects;
    }
}
