package kd.epm.epbs.common.ds;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 体系的多维数据源（epbs_model.datasource 指向的 epbs_datasource），按数据源 id 缓存在通用缓存中
 */
public class DataConnectCacheUtil {
    private static final String KEY_PREFIX = "epbs_datasource_";

    /**
     * The model is modelId, or else the model whose number is the cube number. Its data source row
     * is loaded once and then served from the cache; credentials stay as stored (encrypted).
     */
    public static DatasourceModel getDataSourceCache(String cubeNum, Long modelId) {
        Long id = IDUtils.isNotNull(modelId) ? modelId : MemberReader.findModelIdByNum(cubeNum);
        DynamicObject model = IDUtils.isNull(id) ? null
                : QueryServiceHelper.queryOne("epbs_model", "datasource.id", new QFilter("id", "=", id).toArray());
        long dsId = model == null ? 0L : model.getLong("datasource.id");
        DatasourceModel ds = dsId == 0L ? null : GlobalCacheServiceHelper.getOrLoadFromCommonCache(KEY_PREFIX + dsId, () -> {
            DynamicObject row = QueryServiceHelper.queryOne("epbs_datasource", "dataconnect,username,password",
                    new QFilter("id", "=", dsId).toArray());
            return row == null ? null : new DatasourceModel(row.getString("dataconnect"), row.getString("username"), row.getString("password"));
        });
        if (ds == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s未找到可用的多维数据源。", "DataConnectCacheUtil_0", "epm-epbs-common"),
                    IDUtils.isNotNull(modelId) ? modelId : cubeNum));
        }
        return ds;
    }

    public static void clearDataSourceCache(Collection<Object> dataSourceIds) {
        if (dataSourceIds != null && !dataSourceIds.isEmpty()) {
            GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(dataSourceIds.stream().map(id -> KEY_PREFIX + id).toArray(String[]::new));
        }
    }

    /**
     * Drops the cached entry of the data source with this number, so its next use reads the stored row.
     */
    public static void checkDataSource(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_datasource", "id", new QFilter("number", "=", number).toArray());
        if (row != null) {
            clearDataSourceCache(Arrays.asList(row.get("id")));
        }
    }

    /**
     * True when called from a JUnit test run.
     */
    public static boolean isUnittest() {
        return Arrays.stream(Thread.currentThread().getStackTrace()).anyMatch(e -> e.getClassName().startsWith("org.junit."));
    }
}
