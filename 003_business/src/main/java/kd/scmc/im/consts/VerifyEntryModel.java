/*
 * Holds one row of a verification result: the entity, entity id and entry it refers to, the org,
 * the verified quantities and amount, the price quantities, the mainbill and conbill ids, and a
 * list of assistant rows of type A. Nothing here computes values. Callers fill the row through its
 * setters and add assistant rows by changing the list that getAsstEntrys returns.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 核销结果的一行（应付、应收共用）：被核销的入/出库单分录及其核销数量、金额和反写上游的数量
 *
 * @param <A> the model of its assistant verify rows
 */
public abstract class VerifyEntryModel<A extends VerifyAsstEntryModel> {

    /**
     * entity, entityId, entryPk and orgid have no default, so they stay null until set.
     */
    private String entity;

    private Long entityId;

    private Long entryPk;

    private Long orgid;

    private String verifyRelation;

    private String verifyType;

    /**
     * The quantities and the amount start at zero rather than null, so a row that is never filled
     * reads as nothing verified. The setters store whatever they get, including null, so that
     * default only holds if callers never pass null.
     */
    private BigDecimal verifyQty = BigDecimal.ZERO;

    private BigDecimal verifyBaseQty = BigDecimal.ZERO;

    private BigDecimal verifyAmt = BigDecimal.ZERO;

    private Long measureunit;

    /**
     * The price quantities default to zero in the same way and are only read back through their
     * getters, with no link to verifyQty kept here.
     */
    private BigDecimal asstAllPriceQty = BigDecimal.ZERO;

    private BigDecimal asstAllPriceBaseQty = BigDecimal.ZERO;

    private BigDecimal joinPriceQty = BigDecimal.ZERO;

    private BigDecimal joinPriceBaseQty = BigDecimal.ZERO;

    /**
     * The mainbill and conbill ids default to 0L rather than null, so an unset link reads as 0 and
     * callers can compare it without a null check.
     */
    private Long mainbillid = 0L;

    private Long mainBillEntryid = 0L;

    private String conbillentity;

    private Long conbillid = 0L;

    private Long conbillentryid = 0L;

    /**
     * botp and iswrittenoffverify are primitives, so they are false until set.
     */
    private boolean botp;

    private boolean iswrittenoffverify;

    /** 辅助核销明细 */
    private final List<A> asstEntrys = new ArrayList<>();

    /**
     * The list is final and is returned as is, not as a copy. Callers add or remove assistant rows
     * on it directly, and a reference taken earlier keeps seeing every later change.
     */
    public List<A> getAsstEntrys() {
        return asstEntrys;
    }

    @Override
    public String toString() {
        // Every scalar field is listed, but asstEntrys is not, so assistant rows never show up in
        // this text.
        return getClass().getSimpleName() + "{entity=" + entity + ", entityId=" + entityId + ", entryPk=" + entryPk + ", orgid=" + orgid + ", verifyRelation=" + verifyRelation + ", verifyType=" + verifyType + ", verifyQty=" + verifyQty + ", verifyBaseQty=" + verifyBaseQty + ", verifyAmt=" + verifyAmt + ", measureunit=" + measureunit + ", asstAllPriceQty=" + asstAllPriceQty + ", asstAllPriceBaseQty=" + asstAllPriceBaseQty + ", joinPriceQty=" + joinPriceQty + ", joinPriceBaseQty=" + joinPriceBaseQty + ", mainbillid=" + mainbillid + ", mainBillEntryid=" + mainBillEntryid + ", conbillentity=" + conbillentity + ", conbillid=" + conbillid + ", conbillentryid=" + conbillentryid + ", botp=" + botp + ", iswrittenoffverify=" + iswrittenoffverify + "}";
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    public BigDecimal getVerifyAmt() {
        return verifyAmt;
    }

    public void setVerifyAmt(BigDecimal verifyAmt) {
        this.verifyAmt = verifyAmt;
    }

    public Long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Long measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getAsstAllPriceQty() {
        return asstAllPriceQty;
    }

    public void setAsstAllPriceQty(BigDecimal asstAllPriceQty) {
        this.asstAllPriceQty = asstAllPriceQty;
    }

    public BigDecimal getAsstAllPriceBaseQty() {
        return asstAllPriceBaseQty;
    }

    public void setAsstAllPriceBaseQty(BigDecimal asstAllPriceBaseQty) {
        this.asstAllPriceBaseQty = asstAllPriceBaseQty;
    }

    public BigDecimal getJoinPriceQty() {
        return joinPriceQty;
    }

    public void setJoinPriceQty(BigDecimal joinPriceQty) {
        this.joinPriceQty = joinPriceQty;
    }

    public BigDecimal getJoinPriceBaseQty() {
        return joinPriceBaseQty;
    }

    public void setJoinPriceBaseQty(BigDecimal joinPriceBaseQty) {
        this.joinPriceBaseQty = joinPriceBaseQty;
    }

    public Long getMainbillid() {
        return mainbillid;
    }

    public void setMainbillid(Long mainbillid) {
        this.mainbillid = mainbillid;
    }

    public Long getMainBillEntryid() {
        return mainBillEntryid;
    }

    public void setMainBillEntryid(Long mainBillEntryid) {
        this.mainBillEntryid = mainBillEntryid;
    }

    public void setConbillentity(String conbillentity) {
        this.conbillentity = conbillentity;
    }

    public Long getConbillid() {
        return conbillid;
    }

    public void setConbillid(Long conbillid) {
        this.conbillid = conbillid;
    }

    public Long getConbillentryid() {
        return conbillentryid;
    }

    public void setConbillentryid(Long conbillentryid) {
        this.conbillentryid = conbillentryid;
    }

    public boolean isBotp() {
        return botp;
    }

    public void setBotp(boolean botp) {
        this.botp = botp;
    }

    public void setIswrittenoffverify(boolean iswrittenoffverify) {
        this.iswrittenoffverify = iswrittenoffverify;
    }
}
