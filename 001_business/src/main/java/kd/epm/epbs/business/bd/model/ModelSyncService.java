package kd.epm.epbs.business.bd.model;

import java.util.Collection;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 模型同步服务
 */
public interface ModelSyncService {

    /**
     * 保存体系（新增、修改）
     *
     * @param modelId 应用体系模型Id
     * @param reportType 报表类型
     */
    void saveEpbsModelByReportType(Long modelId, String reportType);

    /**
     * 保存体系（新增、修改）
     *
     * @param modelId 应用体系模型Id
     * @param appType 应用类型
     */
    void saveEpbsModel(Long modelId, AppTypeEnum appType);

    /**
     * 更新体系（应用体系批量）
     *
     * @param modelIds 应用体系模型Id集合
     */
    void updateEpbsModel(Collection<Long> modelIds);

    /**
     * 删除体系（应用体系批量删除）
     *
     * @param modelIds 应用体系模型Id集合
     */
    void deleteEpbsModel(Collection<Long> modelIds);

}
