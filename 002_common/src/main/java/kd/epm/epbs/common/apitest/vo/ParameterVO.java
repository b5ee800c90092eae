package kd.epm.epbs.common.apitest.vo;

import java.util.List;

/**
 * A parameter, return value or model field. className is the short (generic) type shown, e.g.
 * "List<Long>"; fullClassName the loadable raw class name, e.g. "java.util.List" or "long". A
 * model (a class marked @ApiTestModel) carries its marked fields.
 */
public class ParameterVO {
    private String name;
    private String className;
    private String fullClassName;
    private String example;
    private String description;
    private boolean model;
    private List<ParameterVO> modelFields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isModel() {
        return model;
    }

    public void setModel(boolean model) {
        this.model = model;
    }

    public List<ParameterVO> getModelFields() {
        return modelFields;
    }

    public void setModelFields(List<ParameterVO> modelFields) {
        this.modelFields = modelFields;
    }
}
