package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 库存公共常量
 */
public class Constants {

    /**
     * These are the same objects as BigDecimal.ZERO and BigDecimal.ONE.
     */
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    /** 100, a full discount rate in percent. */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
