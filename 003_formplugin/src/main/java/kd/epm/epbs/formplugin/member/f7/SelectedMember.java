/*
 * Holds one member picked in the range F7. Its identity fields are fixed at construction, while
 * scope, level and exclude are set afterwards by AbstractRangeF7.addSelected just before the row
 * is written.
 */
package kd.epm.epbs.formplugin.member.f7;

/**
 * 范围F7中选中的一个成员：成员及其范围、层次、是否排除
 */
public class SelectedMember {
    private final Long id;
    private final String number;
    private final String name;
    private final String longNumber;
    private final String type;
    private String scope;
    /**
     * 0 means no level, and addSelected then leaves the row's level empty; click_add starts scopes
     * 170 and 180 at 1.
     */
    private int level;
    private boolean exclude;

    public SelectedMember(Long id, String number, String name, String longNumber, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.type = type;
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

    public String getLongNumber() {
        return longNumber;
    }

    /** "1" dimension member, "2" property. */
    public String getType() {
        return type;
    }

    public String scope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}
