package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {

    /** 100, a full discount rate in percent. */
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    /** The largest amount a bill's amount fields (23 digits, 10 of them decimals) hold. */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.9999999999");
}
