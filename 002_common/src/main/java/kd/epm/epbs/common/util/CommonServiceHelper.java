/*
 * Copies the rows of a DataSet into a list of maps, one per row, keyed by lower-cased field name
 * in field order.
 */
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class CommonServiceHelper {
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rst = new LinkedList<>();
        if (ds == null || ds.isEmpty()) {
            return rst;
        }
        int count = ds.getRowMeta().getFieldCount();
        // Reading advances the DataSet, so it is consumed by this call; a null or empty set gives
        // an empty list.
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> rowObjs = new LinkedHashMap<>(count);
            for (int index = 0; index < count; index++) {
                rowObjs.put(ds.getRowMeta().getFieldName(index).toLowerCase(), row.get(index));
            }
            rst.add(rowObjs);
        }
        return rst;
    }
}
