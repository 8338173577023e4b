/*
 * Holds the quantities of one supply-demand match: the matched quantity in three units, and the
 * demand's base quantity before and after matching.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

public class MatchInfo {
    private BigDecimal matchQty;//匹配数量
    private BigDecimal matchBaseQty;//匹配基本数量
    private BigDecimal matchQty2nd;//匹配辅助数量

    private BigDecimal originDemandBaseQty;//需求的原始基本数量
    private BigDecimal currentDemandBaseQty;//匹配后需求的剩余基本数量

    /**
     * Takes five BigDecimal values with no checks or calculation, so argument order matters.
     * Nothing here ties the current demand quantity to the original and matched values; the caller
     * supplies it.
     */
    public MatchInfo(BigDecimal matchQty, BigDecimal matchBaseQty, BigDecimal matchQty2nd, BigDecimal originDemandBaseQty, BigDecimal currentDemandBaseQty) {
        this.matchQty = matchQty;
        this.matchBaseQty = matchBaseQty;
        this.matchQty2nd = matchQty2nd;
        this.originDemandBaseQty = originDemandBaseQty;
        this.currentDemandBaseQty = currentDemandBaseQty;
    }

    public BigDecimal getMatchQty() {
        return matchQty;
    }

    public void setMatchQty(BigDecimal matchQty) {
        this.matchQty = matchQty;
    }

    public BigDecimal getMatchBaseQty() {
        return matchBaseQty;
    }

    public void setMatchBaseQty(BigDecimal matchBaseQty) {
        this.matchBaseQty = matchBaseQty;
    }

    public BigDecimal getMatchQty2nd() {
        return matchQty2nd;
    }

    public void setMatchQty2nd(BigDecimal matchQty2nd) {
        this.matchQty2nd = matchQty2nd;
    }

    public BigDecimal getOriginDemandBaseQty() {
        return originDemandBaseQty;
    }

    public void setOriginDemandBaseQty(BigDecimal originDemandBaseQty) {
        this.originDemandBaseQty = originDemandBaseQty;
    }

    public BigDecimal getCurrentDemandBaseQty() {
        return currentDemandBaseQty;
    }

    public void setCurrentDemandBaseQty(BigDecimal currentDemandBaseQty) {
        this.currentDemandBaseQty = currentDemandBaseQty;
    }
}
