/*
 * Maps member kinds (user, user group, role) to the entity number of their form and back.
 */
package kd.epm.epbs.common.enums;

/**
 * @Description: 成员单据类型
 */
public enum UserTypeEnum {

    /**
     * 用户
     */
    USER("bos_user"),
    /**
     * 用户组
     */
    USERGROUP("bos_usergroup"),
    /**
     * 角色
     */
    ROLE("perm_role"),
    ;

    private String entityNum;

    UserTypeEnum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * Exact, case-sensitive match; a null or unknown entity number returns null, so callers must
     * check.
     */
    public static UserTypeEnum getEnum(String entityNum) {
        for (UserTypeEnum value : UserTypeEnum.values()) {
            if (value.entityNum.equals(entityNum)) {
                return value;
            }
        }
        return null;
    }
}
