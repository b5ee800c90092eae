/*
 * Builds an insert-statement script for rows of one table on the EPM database route, using the
 * platform's PreInsDataScriptBuilder, for all columns or a given column list, filtered by a where
 * clause.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.epm.epbs.common.enums.CloudTypeEnum;

import org.apache.commons.lang.StringUtils;

public class KsqlExportUtil {
    private KsqlExportUtil(){}
    public static String getKsql(String table, String field, String whereFilter){
        Objects.requireNonNull(table,"table name cannot be null!");
        DBRoute dbRoute = DBRoute.of(CloudTypeEnum.EPM.name());
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map;
        try {
            // "*" or an empty field list means every column, read from the table and joined with
            // commas.
            if ("*".equals(field) || StringUtils.isEmpty(field)){
                //导出全字段
                List<String> columnNames = DB.getColumnNames(dbRoute, table);
                map = builder.genInsertSQLScript(dbRoute, table, String.join(",", columnNames), whereFilter, null, null);
            }else{
                //指定字段
                map = builder.genInsertSQLScript(dbRoute, table, field, whereFilter, null, null);
            }

        } catch (Exception e) {
            // Any failure, including the column lookup, is rethrown as a KDBizException with a
            // localized message and an empty error code.
            throw new KDBizException(e,new ErrorCode("",
                    ResManager.loadKDString("导出KSQL失败","KsqlExportUtil_1",
                    "epm-epbs-business")));
        }

        String sql = (String) map.get("sql");
        // A missing or empty "sql" entry gives an empty string, not null.
        if (StringUtils.isEmpty(sql)) {
            return "";
        }
        return sql;
    }
}
