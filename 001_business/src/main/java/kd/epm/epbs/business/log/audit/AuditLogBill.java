/*
 * Holds one audit record as OlapAuditServiceHelper.toBills builds it from a store document. The
 * scalar fields are set one by one, then the dimension map is filled in the order of the query's
 * dimension list, and the LinkedHashMap keeps that order when the map is read.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一条审计日志：事件、用户、IP、操作类型与时间、新值，以及各维度（小写编码）的成员显示
 */
public class AuditLogBill implements Serializable {
    private static final long serialVersionUID = 1L;
    private String eventId;
    private String userDy;
    private String ip;
    private String operateType;
    private Date operateTime;
    private String newValue;
    /**
     * Final and created empty with each bill, so callers fill the map returned by the getter
     * instead of replacing it. Keys are lower-cased, so two dimension numbers differing only in
     * case share one entry, and the later value wins.
     */
    private final Map<String, String> dimMemberToDojMap = new LinkedHashMap<>();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /** The name of the user who made the change. */
    public String getUserDy() {
        return userDy;
    }

    public void setUserDy(String userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /** Lower-case dimension number to "member number,member name". */
    public Map<String, String> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }
}
