/*
 * Maps each manager group, identified by a fixed numeric id and a localized name, to the app
 * numbers it covers, and finds the group for a given app number. The lists are built from
 * AppTypeEnum numbers, so EB covers both "eb" and "bg".
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum  ManagerGroupEnum {
    /**
     * 合并报表领域
     */
    CM(1834689931675460608L, new MultiLangEnumBridge("合并报表领域", "ManagerGroupEnum_0", "epm-epbs-common"),
            Collections.singletonList(AppTypeEnum.CM.getAppNum())),

    /**
     * 财务报表领域
     */
    RPT(1838349308328438784L, new MultiLangEnumBridge("财务报表领域", "ManagerGroupEnum_1", "epm-epbs-common"),
            Collections.singletonList(AppTypeEnum.RPT.getAppNum())),

    /**
     * 全面预算领域
     */
    BGM(1838349438536412160L, new MultiLangEnumBridge("全面预算领域", "ManagerGroupEnum_2", "epm-epbs-common"),
            Collections.singletonList(AppTypeEnum.BGMD.getAppNum())),

    /**
     * 费用预算领域
     */
    EB(1838349671731324928L, new MultiLangEnumBridge("费用预算领域", "ManagerGroupEnum_3", "epm-epbs-common"),
            Arrays.asList(AppTypeEnum.EB.getAppNum(), AppTypeEnum.BG.getAppNum())),

    ;

    private Long id;
    private MultiLangEnumBridge name;

    /**
     * Read directly by getByAppNum; the lists are fixed-size, so adding to them fails.
     */
    List<String> appNums;

    ManagerGroupEnum(Long id, MultiLangEnumBridge name, List<String> appNums) {
        this.id = id;
        this.name = name;
        this.appNums = appNums;
    }

    /**
     * Returns the first group whose list holds the number, e.g. "bg" gives EB, while "bgm" gives
     * null because BGM lists only "bgmd".
     */
    public static ManagerGroupEnum getByAppNum(String appNum) {
        for (ManagerGroupEnum value : ManagerGroupEnum.values()) {
            if (value.appNums.contains(appNum)) {
                return value;
            }
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

}
