/*
 * Adds to the shared verify row a confirm amount, which starts at zero, and a noUpdateJoinQty
 * flag, which starts false.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 应收核销结果的一行：被核销的入/出库单分录及其核销数量、金额和反写上游的数量
 */
public class ARVerifyEntryModel extends VerifyEntryModel<ARVerifyAsstEntryModel> {

    private BigDecimal confirmamt = BigDecimal.ZERO;

    private boolean noUpdateJoinQty;

    @Override
    public String toString() {
        String base = super.toString();
        // Drops the last character of the inherited text, then appends both fields and a closing
        // brace, so a base of "M{a=1}" becomes "M{a=1, confirmamt=0, noUpdateJoinQty=false}"; an
        // empty base text would make substring throw.
        return base.substring(0, base.length() - 1) + ", confirmamt=" + confirmamt + ", noUpdateJoinQty=" + noUpdateJoinQty + "}";
    }

    public BigDecimal getConfirmamt() {
        return confirmamt;
    }

    public void setConfirmamt(BigDecimal confirmamt) {
        this.confirmamt = confirmamt;
    }

    public boolean isNoUpdateJoinQty() {
        return noUpdateJoinQty;
    }

    public void setNoUpdateJoinQty(boolean noUpdateJoinQty) {
        this.noUpdateJoinQty = noUpdateJoinQty;
    }
}
