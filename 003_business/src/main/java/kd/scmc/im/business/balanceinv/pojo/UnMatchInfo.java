/*
 * Carries one unmatched demand line: its remaining quantity, the bill and entry ids, org, material
 * and unit ids, and its demand attributes. Besides plain accessors, it builds two hyphen-joined
 * keys from the balance org and the material.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

public class UnMatchInfo {
    private BigDecimal unMatchQty;
    private Long billId;
    private Long entryId;
    private String adviseType;
    private String demandSrcBillEntityNum;
    private String demandKind;
    private Long bizType;
    private Long balanceOrgId;
    private Long demandOrgId;
    private Long materialId;
    private String uniqueKey;
    private Long baseUnitId;
    /**
     * leadTime starts at 0, while the other wrapper fields start as null until they are set.
     */
    private Integer leadTime = 0;

    public UnMatchInfo() {
    }

    public BigDecimal getUnMatchQty() {
        return unMatchQty;
    }

    public void setUnMatchQty(BigDecimal unMatchQty) {
        this.unMatchQty = unMatchQty;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getAdviseType() {
        return adviseType;
    }

    public void setAdviseType(String adviseType) {
        this.adviseType = adviseType;
    }

    public String getDemandSrcBillEntityNum() {
        return demandSrcBillEntityNum;
    }

    public void setDemandSrcBillEntityNum(String demandSrcBillEntityNum) {
        this.demandSrcBillEntityNum = demandSrcBillEntityNum;
    }

    public String getDemandKind() {
        return demandKind;
    }

    public void setDemandKind(String demandKind) {
        this.demandKind = demandKind;
    }

    public Long getBizType() {
        return bizType;
    }

    public void setBizType(Long bizType) {
        this.bizType = bizType;
    }

    public Long getBalanceOrgId() {
        return balanceOrgId;
    }

    public void setBalanceOrgId(Long balanceOrgId) {
        this.balanceOrgId = balanceOrgId;
    }

    public Long getDemandOrgId() {
        return demandOrgId;
    }

    public void setDemandOrgId(Long demandOrgId) {
        this.demandOrgId = demandOrgId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
    
    public Long getBaseUnitId() {
		return baseUnitId;
	}

	public void setBaseUnitId(Long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}
	
	public Integer getLeadTime() {
		return leadTime;
	}

	public void setLeadTime(Integer leadTime) {
		this.leadTime = leadTime;
	}

	@Override
    public String toString() {
        // baseUnitId and leadTime are left out of this text.
        return "UnMatchInfo{" +
                "unMatchQty=" + unMatchQty +
                ", billId=" + billId +
                ", entryId=" + entryId +
                ", adviseType='" + adviseType + '\'' +
                ", demandSrcBillEntityNum='" + demandSrcBillEntityNum + '\'' +
                ", demandKind='" + demandKind + '\'' +
                ", bizType=" + bizType +
                ", balanceOrgId=" + balanceOrgId +
                ", demandOrgId=" + demandOrgId +
                ", materialId=" + materialId +
                ", uniqueKey='" + uniqueKey + '\'' +
                '}';
    }

    /**
     * demandKind must be set first, or equals throws. For example, balance org 10, material 20 and
     * kind "A" give "10-20-2-2", and any other kind gives "10-20-3-2". A null id prints as "null".
     */
    public String getCategoryKey(){
        StringBuilder builder = new StringBuilder();
        builder.append(this.balanceOrgId).append("-")
                .append(this.materialId).append("-");
        builder.append(this.demandKind.equals("A")?"2":"3").append("-")
                .append("2");
        return builder.toString();
    }

    /**
     * Unlike the category key this ignores demandKind, so org 10 and material 20 always give
     * "10-20-2".
     */
    public String getPurStrategyKey(){
        StringBuilder builder = new StringBuilder();
        builder.append(this.balanceOrgId).append("-")
                .append(this.materialId).append("-");
        builder.append("2");
        return builder.toString();
    }
}
