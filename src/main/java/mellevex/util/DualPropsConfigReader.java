/*
 * Reads two property files at construction and looks each key up in the primary first, then in the
 * fallback, then uses the given default. A key present in the primary always wins, even with an
 * empty value, and an unreadable file simply leaves its side empty.
 */
package mellevex.util;

public class DualPropsConfigReader {

    private IMProperties m_primary = new IMProperties();
    private IMProperties m_fallback = new IMProperties();

    public DualPropsConfigReader(String primaryPath, String fallbackPath) {
        m_primary.recRead(primaryPath);
        m_fallback.recRead(fallbackPath);
    }

    public String getProperty(String key, String defaultValue) {
        String value = m_primary.getProperty(key);
        if (value != null) return value;
        return m_fallback.getProperty(key, defaultValue);
    }
}
