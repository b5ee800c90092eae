/*
 * Holds one marked method as ApiInfoUtils.toMethodVO fills it, for listing on the API test page.
 */
package kd.epm.epbs.common.apitest.vo;

import java.util.List;

/**
 * A method marked for API testing. fullMethodInfo (class, name and parameter types) tells
 * overloads apart; canTest false means it is only shown.
 */
public class MethodVO {
    private String name;
    private String description;
    /**
     * Declaring class, method name and simple parameter types, e.g. "a.B.run(String,long)";
     * methods are sorted by it.
     */
    private String fullMethodInfo;
    private boolean canTest;
    /**
     * Descriptions of the parameters in declaration order, not just their names.
     */
    private List<ParameterVO> parameterNames;
    /**
     * Described under the name "return"; for a model type it carries the model's fields.
     */
    private ParameterVO returnParameter;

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

    public String getFullMethodInfo() {
        return fullMethodInfo;
    }

    public void setFullMethodInfo(String fullMethodInfo) {
        this.fullMethodInfo = fullMethodInfo;
    }

    public boolean isCanTest() {
        return canTest;
    }

    public void setCanTest(boolean canTest) {
        this.canTest = canTest;
    }

    public List<ParameterVO> getParameterNames() {
        return parameterNames;
    }

    public void setParameterNames(List<ParameterVO> parameterNames) {
        this.parameterNames = parameterNames;
    }

    public ParameterVO getReturnParameter() {
        return returnParameter;
    }

    public void setReturnParameter(ParameterVO returnParameter) {
        this.returnParameter = returnParameter;
    }
}
