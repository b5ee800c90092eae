/*
 * Immutable, serializable value of a member's id, number and name; every field is final and set by
 * the constructor.
 */
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

/**
 * 维度成员：id、编码、名称
 */
public class Member implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible class
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
