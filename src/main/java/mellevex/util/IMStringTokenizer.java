/*
 * Splits a string on one separator character, one token per call, moving m_pos past each
 * separator.
 */
package mellevex.util;

/* unlike java.util.StringTokenizer it keeps empty tokens: n separators give n+1 tokens */
public class IMStringTokenizer {

    private String m_str;
    private char m_sep;
    private int m_pos = 0;

    public IMStringTokenizer(String str, char sep) {
        m_str = str;
        m_sep = sep;
    }

    public boolean hasMoreTokens() {
        // After the last token m_pos is length + 1. So "a," gives "a" and "", "a,,b" gives "a", ""
        // and "b", and "" gives one empty token.
        return m_pos <= m_str.length();
    }

    public String nextToken() {
        int end = m_str.indexOf(m_sep, m_pos);
        if (end == -1) end = m_str.length();
        String token = m_str.substring(m_pos, end);
        m_pos = end + 1;
        return token;
    }
}
