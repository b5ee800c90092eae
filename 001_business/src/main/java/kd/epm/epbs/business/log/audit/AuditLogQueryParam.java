/*
 * Carries the filters for an audit log query: model id, cube number, user ids, time range,
 * operation type code and dimension-to-member codes. It also holds a sort direction, a dimension
 * list, a cube flag and an optional callback for mapping member numbers. It is a plain bean filled
 * through its constructors and setters. equals and hashCode use only the eight filter and sort
 * fields, so params that differ only in dimension list, cube flag or callback compare equal and
 * hash alike.
 */
package kd.epm.epbs.business.log.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.cache.model.Dimension;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@ApiTestModel("审计日志查询条件")
public class AuditLogQueryParam implements Serializable {
    private static final long serialVersionUID = -4343173060131422235L;

    /**
     * 模型
     */
    @ApiTestParam("体系ID")
    private Long modelId;

    /**
     * 多维模型
     */
    @ApiTestParam("Cube编码")
    private String cubeNumber;

    /**
     * 用户
     */
    @ApiTestParam("用户ID数组")
    private long[] userIds;

    /**
     * 开始时间
     */
    @ApiTestParam(value = "日志开始时间", example = "2024-01-01 12:00:00")
    private Date startTime;

    /**
     * 结束时间
     */
    @ApiTestParam(value = "日志结束时间", example = "2024-01-10 12:00:00")
    private Date endTime;

    /**
     * 事务
     */
    @ApiTestParam("操作类型编码")
    private String transactionTag;

    /**
     * 维度/成员
     */
    @ApiTestParam("维度成员编码")
    private Map<String, Set<String>> dimMemberMap;

    /**
     * False unless set. Because the getter is isSortByTimeAsc and the setter is setSortByTimeAsc,
     * bean tools see this property as sortByTimeAsc.
     */
    private boolean isSortByTimeAsc = false;

    private List<Dimension> dimensionList;

    /**
     * Starts as true. Neither this flag nor dimensionList takes part in equals or hashCode.
     */
    private boolean filterCube = true;

    /**
     * Jackson skips this callback when writing or reading JSON, so it comes back null after a JSON
     * round trip.
     */
    @JsonIgnore
    private IOlapLogListFunction function;


    /**
     * Leaves every reference field null and both flags at their defaults; callers fill the rest
     * through setters.
     */
    public AuditLogQueryParam() {
    }

    /**
     * userIds, transactionTag and dimMemberMap stay null, and the flags keep their defaults.
     */
    public AuditLogQueryParam(Long modelId, String cubeNumber, Date startTime, Date endTime) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this param and its hash
     * code.
     */
    public long[] getUserIds() {
        return userIds;
    }

    public void setUserIds(long[] userIds) {
        this.userIds = userIds;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public boolean isSortByTimeAsc() {
        return isSortByTimeAsc;
    }

    public void setSortByTimeAsc(boolean sortByTimeAsc) {
        isSortByTimeAsc = sortByTimeAsc;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public boolean isFilterCube() {
        return filterCube;
    }

    public void setFilterCube(boolean filterCube) {
        this.filterCube = filterCube;
    }

    public IOlapLogListFunction getFunction() {
        return function;
    }

    public void setFunction(IOlapLogListFunction function) {
        this.function = function;
    }

    /**
     * EqualsBuilder compares the userIds arrays element by element, so two separate new
     * long[]{1,2} arrays match. Dates match to the millisecond and maps match by their entries.
     * The getClass check keeps any subclass instance from equalling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuditLogQueryParam that = (AuditLogQueryParam) o;
        return new EqualsBuilder().append(isSortByTimeAsc, that.isSortByTimeAsc).append(modelId, that.modelId).append(cubeNumber, that.cubeNumber).append(userIds, that.userIds).append(startTime, that.startTime).append(endTime, that.endTime).append(transactionTag, that.transactionTag).append(dimMemberMap, that.dimMemberMap).isEquals();
    }

    /**
     * Hashes the same eight fields as equals, with arrays hashed by content, so equal params give
     * equal hashes and can key a hash map.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(modelId).append(cubeNumber).append(userIds).append(startTime).append(endTime).append(transactionTag).append(dimMemberMap).append(isSortByTimeAsc).toHashCode();
    }
}
