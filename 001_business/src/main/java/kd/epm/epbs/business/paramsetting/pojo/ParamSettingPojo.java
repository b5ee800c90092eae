/*
 * Holds the identifiers of one parameter setting: a number, an optional app number and an optional
 * model id. Every constructor sets the number, and any field a constructor does not take stays
 * null until its setter is called.
 */
package kd.epm.epbs.business.paramsetting.pojo;

/**
 * 参数设置：
 * 属性配置表单
 * 参数设置定义表单
 */
public class ParamSettingPojo {

    private String number;

    private String appNum;

    private Long modelId;

    public ParamSettingPojo(String number){
        this.number = number;
    }

    /**
     * Takes the model id before the number, while the three-argument constructor puts the app
     * number first.
     */
    public ParamSettingPojo(Long modelId , String number){
        this.number = number;
        this.modelId = modelId;
    }

    public ParamSettingPojo(String appNum, Long modelId, String number) {
        this.number = number;
        this.appNum = appNum;
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

}
