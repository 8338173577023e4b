/*
 * Holds one auxiliary verify detail as plain get/set properties: the auxiliary entity with its
 * entry key, a measure unit id, the verified quantity in that unit and in the base unit, and a
 * botpGen flag. It is abstract without abstract members, so it is used through subclasses such as
 * the AP and AR details.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 核销结果的辅助核销明细（应付、应收共用）：一行核销分录下的辅助分录及其核销数量
 */
public abstract class VerifyAsstEntryModel {

    private String asstEntity;

    /**
     * The entity, entry key and unit stay null until set.
     */
    private Long asstEntryPk;

    private Long asstmeasureunit;

    /**
     * Both quantities start at zero rather than null, so sums over details need no null check
     * unless a setter passes null.
     */
    private BigDecimal asstVerifyQty = BigDecimal.ZERO;

    private BigDecimal asstVerifyBaseQty = BigDecimal.ZERO;

    /**
     * Starts false until a caller sets it.
     */
    private boolean botpGen;


    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    public Long getAsstEntryPk() {
        return asstEntryPk;
    }

    public void setAsstEntryPk(Long asstEntryPk) {
        this.asstEntryPk = asstEntryPk;
    }

    public Long getAsstmeasureunit() {
        return asstmeasureunit;
    }

    public void setAsstmeasureunit(Long asstmeasureunit) {
        this.asstmeasureunit = asstmeasureunit;
    }

    public BigDecimal getAsstVerifyQty() {
        return asstVerifyQty;
    }

    public void setAsstVerifyQty(BigDecimal asstVerifyQty) {
        this.asstVerifyQty = asstVerifyQty;
    }

    public BigDecimal getAsstVerifyBaseQty() {
        return asstVerifyBaseQty;
    }

    public void setAsstVerifyBaseQty(BigDecimal asstVerifyBaseQty) {
        this.asstVerifyBaseQty = asstVerifyBaseQty;
    }

    public boolean isBotpGen() {
        return botpGen;
    }

    public void setBotpGen(boolean botpGen) {
        this.botpGen = botpGen;
    }
}
