/*
 * Holds the default tree property bits and picks a node's display text from a query row according
 * to the show type.
 */
package kd.epm.epbs.common.tree;

import kd.bos.algo.Row;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeBuilderUtils {

    public static final int DEFAULT_TREE_PROP_VALUE = TreePropEnum.getComputeDefault();


    public static String getShowText(ShowTypeEnum type, Row row) {
        if (ShowTypeEnum.NAME == type) {
            return row.getString("name");
        }
        if (ShowTypeEnum.NUMBER == type) {
            return row.getString("number");
        }
        if (ShowTypeEnum.NUMNAME == type) {
            // NUMNAME joins number and name with one space; null or any other type shows the name.
            return row.getString("number") + " " + row.getString("name");
        }
        return row.getString("name");
    }
}
