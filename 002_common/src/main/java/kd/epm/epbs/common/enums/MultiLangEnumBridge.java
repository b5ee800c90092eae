/*
 * Holds the default text, resource id and system type needed to fetch a localized string from the
 * platform's ResManager, either as plain text for the current locale or as a LocaleString.
 */
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * @desc: 多语枚举桥接类
 */
public class MultiLangEnumBridge {
    private String description;
    private String resourceID;
    private String systemType;

    /**
     * Leaves resource id and system type null; only the description is set.
     */
    public MultiLangEnumBridge(String description) {
        this.description = description;
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(getDescription(), getResourceID(), getSystemType(), new Object[0]);
    }

    public LocaleString getLocaleString() {
        return ResManager.getLocaleString(getDescription(), getResourceID(), getSystemType());
    }

    public String getDescription() {
        return description;
    }

    /**
     * Changes the default text passed on every later lookup.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

}
