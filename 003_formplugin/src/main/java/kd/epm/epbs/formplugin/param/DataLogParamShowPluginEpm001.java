/*
 * Adds a save check to a parameter-setting form. Saving with the data log switch turned on is
 * refused when Elasticsearch is not reachable or when the model belongs to the EB or BG
 * application. In each of those cases a tip is shown and the save is refused.
 */
package kd.epm.epbs.formplugin.param;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.cache.MemberReader;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

public class DataLogParamShowPluginEpm001 extends ParamSetEditOperation {

    private static final String open_datalog = "opendatalog";

    @Override
    protected boolean validateBeforeSave() {
        boolean beforeSave = super.validateBeforeSave();
        // 保存参数校验
        if (beforeSave && (Boolean) getModel().getValue(open_datalog)) {
            ElasticSearchService elasticSearchService = ElasticSearchService.getInstance();
            if (!elasticSearchService.checkEsAlive()) {
                getView().showTipNotification(ElasticSearchService.getEsConfigError());
                return false;
            }
            // EB、BG应用暂不支持开启审计日志
            AppTypeEnum appType = this.getModelId() == 0L ? null : AppTypeEnum.getEnumByAppnum(MemberReader.findModelAppnumById(this.getModelId()));
            if (appType == AppTypeEnum.EB || appType == AppTypeEnum.BG) {
                getView().showTipNotification(ResManager.loadKDString("费用预算暂不支持开启审计日志", "DataLogParamShowPluginEpm001_1", "epm-epbs-formplugin", new Object[0]));
                return false;
            }
        }
        return beforeSave;
    }

}
