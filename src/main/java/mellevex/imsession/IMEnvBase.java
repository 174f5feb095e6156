/*
 * Reads a process environment variable by name, giving null when it is unset.
 */
package mellevex.imsession;

public class IMEnvBase {

    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
