/*
 * Resolves epbs_model fields from one another through the common cache: id to number, show number
 * or app number, and number or show number to id. Each lookup builds its key from a fixed prefix
 * plus the argument's string form. A single epbs_model record is loaded only on a miss, so a
 * result, including a not-found default, stays cached until it is invalidated.
 */
package kd.epm.epbs.common.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class MemberReader {


    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(MemberReader.class);

    public static String findModelNumberById(Object id) {
        // A null id fails on toString before the cache is reached, and a non-numeric id fails in
        // Long.parseLong inside the loader.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_number_" + id.toString(), () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString())
                    , "epbs_model", "number");
            // When the first load finds nothing, the miss is logged and one more load with the
            // same arguments is tried.
            if (dyna == null) {
                log.error(String.format("model id:%s is not found from cache.", id));
                dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString())
                        , "epbs_model", "number");
            }
            return dyna.getString("number");
        });
    }

    public static String findModelSNumberById(Object id) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_snumber_" + id.toString(), () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString())
                    , "epbs_model", "shownumber");
            return dyna.getString("shownumber");
        });
    }

    /**
     * Uses the same cache key as findModelSNumberById, so a value loaded by either method serves
     * both. Any exception during lookup or load returns the id's own string instead.
     */
    public static String findModelSNumberByIdWithout(Object id) {
        try {
            return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_snumber_" + id.toString(), () -> {
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString())
                        , "epbs_model", "shownumber");
                return dyna.getString("shownumber");
            });
        } catch (Exception e) {
            return id.toString();
        }
    }


    public static Long findModelIdByNum(String number) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_num_2_id_" + number, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("epbs_model", "id",
                    QFilter.of("number=?", number).toArray());
            // An unknown number yields 0L, and that value is cached like a real id.
            return dyna == null ? 0L : dyna.getLong("id");
        });
    }

    public static String findModelNumberByShowNum(String showNumber) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_shownumber_2_number_" + showNumber, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("epbs_model", "number",
                    QFilter.of("shownumber=?", showNumber).toArray());
            return dyna.getString("number");
        });
    }

    public static Long findModelIdByShowNum(String showNumber) {
        // Keyed with the prefix model_number_2_id_ although it filters on shownumber. It shares no
        // entries with findModelIdByNum, whose prefix is model_num_2_id_.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_number_2_id_" + showNumber, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("epbs_model", "id",
                    QFilter.of("shownumber=?", showNumber).toArray());
            return dyna.getLong("id");
        });
    }


    public static String findModelAppnumById(Object id) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_appnum_" + id.toString(), () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString())
                    , "epbs_model", "appnum");
            return dyna.getString("appnum");
        });
    }


}
