/*
 * Immutable, serializable value of a dimension's id, number, name and member tree model; every
 * field is final and set once by the constructor.
 */
package kd.epm.epbs.common.cache.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/**
 * 维度：id、编码、名称及其成员实体
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String memberTreemodel;

    /**
     * Maps the constructor parameters to property names, so tools that read java.beans metadata
     * can build an instance through this constructor, as the class has no setters.
     */
    @ConstructorProperties({"id", "number", "name", "memberTreemodel"})
    public Dimension(Long id, String number, String name, String memberTreemodel) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberTreemodel = memberTreemodel;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
