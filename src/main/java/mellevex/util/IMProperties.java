/*
 * Properties that load from a file path. Repeated reads merge, and a later value replaces an
 * earlier one for the same key.
 */
package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class IMProperties extends Properties {

    /* a missing or unreadable file leaves the properties as they are */
    public void recRead(String path) {
        try (InputStream in = new FileInputStream(path)) {
            load(in);
        } catch (IOException e) {
            Helper.DEBUG("IMProperties", "Cannot read " + path + ": " + e);
        }
    }
}
