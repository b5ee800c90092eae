package kd.epm.epbs.common.apitest.vo;

import java.util.List;

/**
 * A class marked for API testing: full class name, description and its marked methods.
 */
public class ClassVO {
    private String name;
    private String description;
    private List<MethodVO> methods;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<MethodVO> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodVO> methods) {
        this.methods = methods;
    }
}
