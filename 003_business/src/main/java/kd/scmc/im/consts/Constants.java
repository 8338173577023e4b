package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 库存公共常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
