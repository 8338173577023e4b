package kd.scmc.im.enums;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;

/**
 * 精度舍入方式: the precision type stored on a unit (1, 2 or 3) and its BigDecimal rounding mode.
 */
public enum PrecisionAccountEnum {

    /** 四舍五入 */
    Round(1, BigDecimal.ROUND_HALF_UP),
    /** 舍位 */
    Ceil(2, BigDecimal.ROUND_DOWN),
    /** 进位 */
    Floor(3, BigDecimal.ROUND_UP);

    private final int precisionAccountType;

    private final int bigDecimalRountMode;

    PrecisionAccountEnum(int precisionAccountType, int bigDecimalRountMode) {
        this.precisionAccountType = precisionAccountType;
        this.bigDecimalRountMode = bigDecimalRountMode;
    }

    public int getPrecisionAccountType() {
        return precisionAccountType;
    }

    public int getBigDecimalRountMode() {
        return bigDecimalRountMode;
    }

    /**
     * The rounding mode of a stored precision type: 2 gives BigDecimal.ROUND_DOWN. Any other type
     * than 1, 2 or 3 fails.
     */
    public static int getEnumByVal(int precisionAccountType) {
        for (PrecisionAccountEnum p : values()) {
            if (p.getPrecisionAccountType() == precisionAccountType) {
                return p.getBigDecimalRountMode();
            }
        }
        throw new KDBizException("error Enum value : " + precisionAccountType);
    }
}
