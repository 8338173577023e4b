/*
 * Holds supply quantities in base, main and second units plus a safety stock value; every field
 * starts at zero.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

public class SupplyQtyInfo {
	BigDecimal baseQty = BigDecimal.ZERO;
	BigDecimal qty = BigDecimal.ZERO;
	BigDecimal qty2nd = BigDecimal.ZERO;
	BigDecimal safeInv = BigDecimal.ZERO;
	
	public BigDecimal getBaseQty() {
		return baseQty;
	}
	
	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}
	
	public BigDecimal getSafeInv() {
		return safeInv;
	}

	public void setSafeInv(BigDecimal safeInv) {
		this.safeInv = safeInv;
	}
	
	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
	
	public BigDecimal getQty2nd() {
		return qty2nd;
	}

	public void setQty2nd(BigDecimal qty2nd) {
		this.qty2nd = qty2nd;
	}

	/**
	 * Only the base quantity and safety stock are set here; qty and qty2nd stay zero until their
	 * setters run.
	 */
	public SupplyQtyInfo(BigDecimal baseQty,BigDecimal safeInv) {
		this.baseQty = baseQty;
		this.safeInv = safeInv;
	}
}
