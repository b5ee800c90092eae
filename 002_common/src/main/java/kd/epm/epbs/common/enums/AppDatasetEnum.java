package kd.epm.epbs.common.enums;

/**
 * 使用数据集的应用类型及其数据集实体
 */
public enum AppDatasetEnum {
    BGMD(AppTypeEnum.BGMD, "bgmd_dataset");

    private final AppTypeEnum appType;
    private final String datasetEntity;

    AppDatasetEnum(AppTypeEnum appType, String datasetEntity) {
        this.appType = appType;
        this.datasetEntity = datasetEntity;
    }

    public String getDatasetEntity() {
        return datasetEntity;
    }

    /**
     * The dataset entity of the app type named (AppTypeEnum constant name), or null when that type
     * has no datasets.
     */
    public static String getDatasetEntity(String appTypeName) {
        for (AppDatasetEnum e : values()) {
            if (e.appType.name().equals(appTypeName)) {
                return e.datasetEntity;
            }
        }
        return null;
    }
}
