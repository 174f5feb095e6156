/*
 * Picks the value type by column id: "1DAT" yields IMTypeDA_TM, anything else a plain IMType.
 */
package mellevex.types;

import mellevex.types.date.IMTypeDA_TM;

public class IMType {

    public static IMType getTypeForColid(String colid) {
        if ("1DAT".equals(colid)) return new IMTypeDA_TM();
        return new IMType();
    }
}
