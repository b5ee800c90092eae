/*
 * Each constant is one bit of an int flag set, paired with its default. getComputeDefault sums the
 * defaults, computeValue sets or clears bits, and computeBoolean tests a single bit.
 */
package kd.epm.epbs.common.tree;

/**
 * 树相关操作及可控配置。
 */
public enum TreePropEnum {
    /**
     * i = 1 << 0
     */
    TREEVIEW_RootVisible(1, true),

    /**
     * i = 1 << 1
     */
    TREEVIEW_Multi(2, false),

    /**
     * i = 1 << 2
     */
    TREEVIEW_DragEnable(4, false),

    /**
     * i = 1 << 3 <p/> 可配置return by treeContext
     */
    TREENODE_CanSelectRoot(8, true),

    /**
     * i = 1 << 4 <p/> 可配置return by treeContext
     */
    TREENODE_ONLY_LEAF_Checkable(16, false),

    /**
     * i = 1 << 6 <p/> 可配置return by treeContext
     */
    TREENODE_ONLY_NOLEAF_Checkable(64, false);


    private int val;


    private boolean defaultVal;

    TreePropEnum(int val, boolean defaultVal) {
        this.val = val;
        this.defaultVal = defaultVal;
    }

    public int getVal() {
        return val;
    }

    public static int getComputeDefault() {
        // Only RootVisible and CanSelectRoot default to true, so the sum is 1 + 8 = 9.
        int i = 0;
        for (TreePropEnum value : TreePropEnum.values()) {
            if (value.defaultVal) {
                i += value.val;
            }
        }
        return i;
    }

    /**
     * 对树配置进行操作
     *
     * @param value       初始值
     * @param flag        运算. true == | , false != &
     * @param propEnums varargs
     * @return 返回符合配置值
     */
    public static int computeValue(int value, boolean flag, TreePropEnum... propEnums) {

        for (TreePropEnum propEnum : propEnums) {
            // Adding or subtracting only when the bit's state differs acts like OR and AND-NOT, so
            // repeated calls never carry into other bits: setting Multi twice on 9 yields 11, not
            // 13.
            int temp = value & propEnum.val;
            if (temp == 0 && flag) {
                value += propEnum.val;
            } else if (temp != 0 && !flag) {
                value -= propEnum.val;
            }
        }
        return value;
    }

    public boolean computeBoolean(int value) {
        // A negative value counts as unset, and each property falls back to its own default.
        if (value < 0) {
            return defaultVal;
        }
        // 与运算与自身运算结果一样即存在
        if ((value & val) == val) {
            return true;
        } else {
            return false;
        }
    }
}
