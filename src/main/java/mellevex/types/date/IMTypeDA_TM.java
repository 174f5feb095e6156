/*
 * Date-time column type; its one helper splits a compact date-time string after eight characters,
 * without checking that they are digits.
 */
package mellevex.types.date;

import mellevex.types.IMType;

public class IMTypeDA_TM extends IMType {

    /* "YYYYMMDDhhmmss" gives {"YYYYMMDD", "hhmmss"}; a shorter value gives what is there */
    public static String[] parseDateTime(String value) {
        if (value.length() <= 8) return new String[] { value, "" };
        return new String[] { value.substring(0, 8), value.substring(8) };
    }
}
