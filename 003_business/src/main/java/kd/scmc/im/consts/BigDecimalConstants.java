package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {

    /** 100, a full discount rate in percent. */
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
