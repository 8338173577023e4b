/*
 * Mutable holder for an inventory level's safety stock and total lead time; both are null until
 * set.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

public class InvLevelInfo {
    private BigDecimal safeQty = null; //安全库存
    private Integer leadTime; //总提前期



    public BigDecimal getSafeQty() {
        return safeQty;
    }

    public void setSafeQty(BigDecimal safeQty) {
        this.safeQty = safeQty;
    }

    public Integer getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(Integer leadTime) {
        this.leadTime = leadTime;
    }
}
