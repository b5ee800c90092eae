/*
 * Static entry points for model synchronisation, annotated for the API test tool, that forward
 * each call to one ModelSyncService created when the class loads. The two saveEpbsModel overloads
 * differ only in naming the app by report type or by AppTypeEnum.
 */
package kd.epm.epbs.business.bd.model;

import java.util.Collection;

import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.VersionUtil;

/**
 * 体系同步服务/具体实现
 */
@ApiTest(value = "体系同步接口", feature = ApiTestFeatureEnum.MODEL_SYNC)
public class ModelSyncHelper {

    /**
     * Set once in the static block and shared by every caller through getService.
     */
    private static ModelSyncService modelSyncService;

    static {
        VersionUtil.getVersionNum(VersionUtil.getBosVersion());
        modelSyncService = ModelSyncBaseImpl.getInstance();
    }

    private static ModelSyncService getService() {
        return modelSyncService;
    }

    @ApiTestMethod(value = "应用体系同步接口（新增、修改）",test = false)
    public static void saveEpbsModel(@ApiTestParam("体系ID")Long modelId ,@ApiTestParam("报表类型")String reportType) {
        getService().saveEpbsModelByReportType(modelId, reportType);
    }

    @ApiTestMethod(value = "应用体系同步接口（新增、修改）",test = false)
    public static void saveEpbsModel(@ApiTestParam("体系ID")Long modelId ,@ApiTestParam("应用类型")AppTypeEnum appType) {
        getService().saveEpbsModel(modelId, appType);
    }

    /**
     * Refreshes only rows already in epbs_model; new models need one of the save calls.
     */
    @ApiTestMethod(value = "应用体系批量更新接口（更新已存在的体系）",test = false)
    public static void updateEpbsModel(@ApiTestParam("体系ID集合")Collection<Long> modelIds) {
        getService().updateEpbsModel(modelIds);
    }

    @ApiTestMethod(value = "应用体系批量删除接口",test = false)
    public static void deleteEpbsModel(@ApiTestParam("体系ID集合")Collection<Long> modelIds) {
        getService().deleteEpbsModel(modelIds);
    }
}
