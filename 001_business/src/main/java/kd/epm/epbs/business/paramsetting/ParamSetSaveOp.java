/*
 * Validates a parameter setting model and saves it in one transaction. In source mode it creates
 * or updates the definition row in epbs_preset_param along with the model's value. Otherwise it
 * only writes the value of a definition that already exists. Values sit in t_epbs_param_set, one
 * row per definition id and model id, with 0 for the shared value, and are written with raw SQL.
 * After writing, it invalidates cache keys built by ParamSettingService and writes one operation
 * log entry per element of opDescs.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ProjectConstant;

import org.apache.commons.collections4.CollectionUtils;

public class ParamSetSaveOp {
    /**
     * False unless set through the second constructor; then save only writes the value of an
     * existing definition.
     */
    private boolean isSource = false;

    private ParamSettingModel model;
    /**
     * One log entry per element; a null or empty collection writes no log.
     */
    private  Collection<String> opDescs;

    public ParamSetSaveOp(ParamSettingModel model, Collection<String> opDescs) {
        this.model = model;
        this.opDescs = opDescs;
    }

    public ParamSetSaveOp(boolean isSource, ParamSettingModel model, Collection<String> opDescs){
        this(model,opDescs);
        this.isSource = isSource;
    }

    /**
     * 校验参数
     * @return 校验结果
     */
    protected EpbsOperationResult validator() {
        // Checks run in this order and the first failure is returned: number present, number rule,
        // name, description.
        if (StringUtils.isEmpty(model.getNumber())) {
            return new EpbsOperationResult(false, ResManager.loadKDString("编码不能为空。",
                    "ParamSetSaveOp_0", "epm-epbs-business"));
        }
        if (!NumberRuleUtils.checkNumber(model.getNumber())) {
            return new EpbsOperationResult(false, NumberRuleUtils.getMessage());
        }
        if (model.getName() == null || StringUtils.isEmpty(model.getName().getLocaleValue())) {
            return new EpbsOperationResult(false, ResManager.loadKDString("名称不能为空。",
                    "ParamSetSaveOp_1", "epm-epbs-business"));
        }
        if (model.getDesc() == null || StringUtils.isEmpty(model.getDesc().getLocaleValue())) {
            return new EpbsOperationResult(false, ResManager.loadKDString("说明不能为空。",
                    "ParamSetSaveOp_2", "epm-epbs-business"));
        }
        return new EpbsOperationResult();
    }


    /**
     * 保存参数
     * @return 保存结果。
     */
    public EpbsOperationResult save() {
        EpbsOperationResult checkResult = validator();
        if(!checkResult.isSuccess()){
            return checkResult;
        }

        String opname = ResManager.loadKDString("修改参数值", "ParamSetSaveOp_3",
                "epm-epbs-business");
        // Every write below shares this transaction. The early returns happen after only a read,
        // so nothing needs rolling back there.
        try (TXHandle tx = TX.required()) {
            try {
                // The definition is found by number alone, and its id is then compared with the
                // model's id.
                DynamicObject old = QueryServiceHelper.queryOne("epbs_preset_param",
                        "id",
                        new QFilter[]{new QFilter("number", "=", model.getNumber())});
                if(isSource){
                    // A positive id must equal the id of the row found by number. For example, id
                    // 5 is rejected when the number belongs to id 7 or to no row.
                    if(model.getId()>0 && (old == null || old.getLong("id") !=model.getId())){
                        return new EpbsOperationResult(false, ResManager.loadKDString("编码定义不合法，未找到对应的记录。"
                                ,"ParamSetSaveOp_4", "epm-epbs-business")) ;
                    }

                    // Reached only when the ids match, so old is non-null here.
                    if (model.getId() > 0 && old.getLong("id") == model.getId()) {
                        //修改基本信息
                        DynamicObject update = BusinessDataServiceHelper.loadSingle("epbs_preset_param",
                                "id,name,desc,form,nodeids,defaultparams,formtype,issys,isolate,type,isshow",
                                new QFilter[]{new QFilter("number", "=", model.getNumber())});
                        update.set("name", model.getName());
                        update.set("desc", model.getDesc());
                        update.set("defaultparams", model.getParams());
                        // formtype and type are stored as the text of their index, issys and
                        // isolate as "1"/"0", while isshow is stored as a boolean.
                        update.set("formtype", model.getFormType() + "");
                        update.set("isshow", model.isShow());//是否页面显示
                        update.set("issys", model.isSys() ? "1" : "0");
                        update.set("isolate", model.isIsolate() ? "1" : "0");
                        update.set("type", model.getType().getIndex() + "");
                        // An empty form or node list keeps the stored value; a non-empty node list
                        // replaces all stored nodes.
                        if (StringUtils.isNotEmpty(model.getForm())) {
                            update.set("form", model.getForm());
                        }
                        if (CollectionUtils.isNotEmpty(model.getNodes())) {
                            DynamicObjectCollection nodeids = update.getDynamicObjectCollection("nodeids");
                            nodeids.clear();
                            model.getNodes().forEach(e -> {
                                DynamicObject node = nodeids.addNew();
                                node.set("fbasedataid_id", e);
                            });
                        }
                        SaveServiceHelper.save(update.getDynamicObjectType(), new DynamicObject[]{update});

                        //修改明细值
                        updateEntryData(old);
                        clearParamLocalCache();
                        //更新日志
                        opname = ResManager.loadKDString("变更参数", "ParamSetSaveOp_5", "epm-epbs-business");
                    } else {
                        // Id 0 marks a new definition, so an existing row with this number is a
                        // duplicate.
                        if (model.getId() == 0 && old != null) {
                            return new EpbsOperationResult(false, ResManager.loadKDString("编码已存在,请重新定义设置。"
                                    , "ParamSetSaveOp_6", "epm-epbs-business")) ;
                        }

                        //表无数据，新增
                        DynamicObject dy = model.genDynamicObject();
                        SaveServiceHelper.save(dy.getDataEntityType(), new DynamicObject[]{dy});
                        clearParamLocalCache();
                        //增加日志
                        opname = ResManager.loadKDString("新增参数", "ParamSetSaveOp_7", "epm-epbs-business");
                    }
                }else{
                    // Without an existing definition nothing is written, yet the log is still
                    // written and success is returned.
                    if(old != null){
                        //修改明细值
                        updateEntryData(old);

                        // A model's own row drops only the key of this number and model. The shared
                        // row (model 0) is the fallback of every model, so all keys of the number go.
                        if (model.isIsolate() && model.getModelId() != 0L) {
                            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(ParamSettingService.getNumberAndModelKey(
                                    model.getNumber(),model.getModelId()));
                        } else {
                            clearParamLocalCache();
                        }

                    }
                }
                // The arguments are filled in the order: number, name, model number, operation
                // description.
                String res = ResManager.loadKDString("%s %s修改了体系为%s的参数值\"%s\""
                        , "ParamSetSaveOp_8", "epm-epbs-business");

                // When IDUtils.isNotNull rejects the model id, the literal text "null" is logged
                // as the model number.
                String modelNumber = IDUtils.isNotNull(model.getModelId()) ? MemberReader.findModelSNumberByIdWithout(
                        model.getModelId()) : "null";
                if(CollectionUtils.isNotEmpty(opDescs)) {
                    for (String opDesc : opDescs) {
                        OperationLogUtil.writeLog(model.getFormId(), opname, String.format(res, model.getNumber(),
                                model.getName(), modelNumber, opDesc));
                    }
                }
            } catch (Exception e) {
                // Marked before the rethrow so that every write made in this transaction is rolled
                // back.
                tx.markRollback();
                throw e;
            }
        }
        return new EpbsOperationResult();
    }

    /**
     * 保存明细
     * @param old 参数主记录
     */
    private void updateEntryData(DynamicObject old) {
        // A non-isolated parameter always writes the shared row, model 0. With isolate true and
        // model 12, the row (definition id, 12) is written.
        long modelId = model.isIsolate() ? model.getModelId() : 0L;
        // 查询明细
        try (DataSet data = DB.queryDataSet("paramset.detail", ProjectConstant.DB_ROUTE,
                "select fid,fmodelid from t_epbs_param_set where fid=? and fmodelid=?"
                , new Object[]{old.getLong("id"), modelId})) {
            // One row per definition id and model id: an existing row is updated; otherwise a row
            // is inserted with a new global entry id and seq 0.
            if (data.hasNext()) {
                String sql = "update t_epbs_param_set set fparams=? ,fmodifierid=?,fmodifytime=? where fid=? and fmodelid=?";
                List<Object> p = Arrays.asList(model.getParams(), RequestContext.getOrCreate().getCurrUserId(), TimeServiceHelper.now(),
                        old.getLong("id"), modelId);
                DB.execute(new DBRoute(CloudTypeEnum.EPM.name()), sql, p.toArray());
            } else {
                String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams," +
                        "fmodifierid, fmodifytime)\n" +
                        "VALUES(?, ?, 0, ?, ?, ?, ?);";
                List<Object> p = Arrays.asList(old.getLong("id"), GlobalIdUtil.genGlobalLongId(),
                        modelId, model.getParams(), RequestContext.getOrCreate().getCurrUserId(), TimeServiceHelper.now());
                DB.execute(new DBRoute(CloudTypeEnum.EPM.name()), sql, p.toArray());
            }
            // The raw SQL bypasses the ORM, so the entity cache is cleared after an insert or update.
            SaveServiceHelper.clearDataEntityCache("epbs_preset_param");
        }
    }

    private void clearParamLocalCache(){
        // The prefix "P01|" matches "P01|0", "P01|12" and "P01|12|app", but not "P010|0", so only
        // this number's keys are dropped.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(model.getNumber()+"|");
    }
}
