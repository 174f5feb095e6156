/*
 * Keeps a message and, on log(), writes it to standard error tagged DrWatson.
 */
package mellevex.util;

public class DrWatson {

    private String m_message;

    public DrWatson(String message) {
        m_message = message;
    }

    public void log() {
        Helper.ERRORLOG("DrWatson", m_message);
    }
}
