/*
 * Holds the options for opening the detail report as plain fields, each with one getter and one
 * setter that do no checking or conversion. Getters return the stored objects themselves and
 * setters keep the references they are given, so a list that a caller changes after setting it
 * also changes the parameter.
 */
package kd.scmc.im.report.algox.detail;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/**
 * 打开明细报表的参数：组织、日期、物料分组与物料范围、展示数量列、公共过滤及辅助属性；以 JSON 传给明细报表。
 */
public class OpenDetailParam implements Serializable {
    /**
     * Fixed, so Java serialization can still read stored instances as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private List<Long> orgId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * A primitive long, so it reads 0 when never set, while boxed fields such as auxptyId read
     * null.
     */
    private long groupStandard;
    /**
     * The range ends differ in type: the start is a list of values and the end a single object;
     * materialFrom and materialTo follow the same pattern.
     */
    private List<Object> groupFrom;
    private Object groupTo;
    private List<Object> materialFrom;
    private Object materialTo;
    private String materialType;
    private String showQtys;
    /**
     * Stored as a FilterCondition object, which must itself be serializable for the whole
     * parameter to serialize.
     */
    private FilterCondition condition;
    private Long auxptyId;
    private List<Map<String, Object>> auxptyInfos;

    public List<Long> getOrgId() {
        return orgId;
    }

    public void setOrgId(List<Long> orgId) {
        this.orgId = orgId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public long getGroupStandard() {
        return groupStandard;
    }

    public void setGroupStandard(long groupStandard) {
        this.groupStandard = groupStandard;
    }

    public List<Object> getGroupFrom() {
        return groupFrom;
    }

    public void setGroupFrom(List<Object> groupFrom) {
        this.groupFrom = groupFrom;
    }

    public Object getGroupTo() {
        return groupTo;
    }

    public void setGroupTo(Object groupTo) {
        this.groupTo = groupTo;
    }

    public List<Object> getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(List<Object> materialFrom) {
        this.materialFrom = materialFrom;
    }

    public Object getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(Object materialTo) {
        this.materialTo = materialTo;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getShowQtys() {
        return showQtys;
    }

    public void setShowQtys(String showQtys) {
        this.showQtys = showQtys;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public List<Map<String, Object>> getAuxptyInfos() {
        return auxptyInfos;
    }

    public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
        this.auxptyInfos = auxptyInfos;
    }
}
