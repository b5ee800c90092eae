/*
 * Finds entity designs in the metadata database whose stored design text names one of three model
 * dimension controls, and groups their numbers by application number and then by isv. syncDB
 * replaces the stored scan results with one row per application and isv pair, holding that pair's
 * entity numbers joined by commas. Rows whose fappnum is 'error' survive each sync.
 */
package kd.epm.epbs.business.permission.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ProjectConstant;

public class MetaDataCheckUtils {

    public static Map<String,Map<String,List<String>>> scanData(){
        Map<String,Map<String,List<String>>> resMap = new HashMap<>();
        // A row is dropped only when its isv is 'kingdee' and its app is in the listed set; other
        // isv values pass for any app.
        String sql = "select d.fnumber as entitynumber,app.fnumber as appnum,f.fisv as isv " +
                "from t_meta_entitydesign d \n" +
                "join t_meta_bizapp app on d.fbizappid = app.fid \n" +
                "inner join t_meta_formdesign f on f.fid=d.fid\n" +
                "where (f.fisv !='kingdee' or app.fnumber not in('cm','eb','bg','di','far','bgm','bgmd','rpt','bgbd','bgc','fidm')) "+//过滤非金蝶空间下的应用
                "and " +
                "(d.fdata like '%<DimensionControl>DIM_BCM_MODEL</DimensionControl>%' or d.fdata like '%<DimensionControl>DIM_EPM_MODEL</DimensionControl>%' or d.fdata like '%<DimensionControl>DIM_DM_MODEL</DimensionControl>%')";

        try(DataSet dataSet = DB.queryDataSet("query2devMetadataPage", DBRoute.meta, sql)){
            while (dataSet.hasNext()){
                Row rowdata = dataSet.next();
               // For example, rows (a, x, e1) and (a, x, e2) become {a: {x: [e1, e2]}}.
               resMap.computeIfAbsent(rowdata.getString("appnum"),k->new HashMap<>(10))
                        .computeIfAbsent(rowdata.getString("isv"),k1->new ArrayList<>(10))
                        .add(rowdata.getString("entitynumber"));
            }
        }
        return resMap;
    }

    /**
     * 同步数据到数据库中
     */
    public static void syncDB(Map<String,Map<String,List<String>>> data){
        // The delete runs even when data is empty, so an empty scan clears every row except the
        // 'error' ones.
        DB.execute(ProjectConstant.DB_ROUTE,"delete from t_epbs_metadata_check where fappnum !='error'");
        if(!data.isEmpty()){
            // One timestamp is shared by every row of this batch.
            Date now = new Timestamp(System.currentTimeMillis());
            String sql = "INSERT INTO t_epbs_metadata_check(fid, fappnum, fisv, fentitynums, fcreatetime)VALUES(?,?,?,?,?)";
            List<Object[]> params = new ArrayList<>(30);
            data.forEach((appnum,entitiesByIsv)->{
                entitiesByIsv.forEach((isv,entityNumbers)->{
                    // Entity numbers [e1, e2] are stored as "e1,e2", and each row gets a fresh
                    // global id.
                    params.add(new Object[]{GlobalIdUtil.genGlobalLongId(),appnum,isv,entityNumbers.stream().collect(Collectors.joining(",")),now});
                });
            });
            DB.executeBatch(ProjectConstant.DB_ROUTE,sql,params);
        }
    }
}
