/*
 * Links a stored precision-handling code to a legacy BigDecimal rounding-mode constant and a
 * localized label. Round is code 1 with ROUND_HALF_UP, Ceil is code 2 with ROUND_DOWN, and Floor
 * is code 3 with ROUND_UP. Callers turn a stored code into a mode through getEnumByVal.
 */
package kd.scmc.im.common.mdc.consts;

import java.math.BigDecimal;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

public enum PrecisionAccountEnum {

    Round(new MultiLangEnumBridge("四舍五入", "PrecisionAccountEnum_0", "scmc-im-common", new Object[0]), 1, BigDecimal.ROUND_HALF_UP),     
    Ceil(new MultiLangEnumBridge("舍位", "PrecisionAccountEnum_1", "scmc-im-common", new Object[0]), 2, BigDecimal.ROUND_DOWN),
    /**
     * Each constant's behaviour comes from its third argument, not from its name: Floor maps to
     * ROUND_UP and Ceil to ROUND_DOWN.
     */
    Floor(new MultiLangEnumBridge("进位", "PrecisionAccountEnum_2", "scmc-im-common", new Object[0]), 3, BigDecimal.ROUND_UP);
    
    private MultiLangEnumBridge bridge;
    
    private int precisionAccountType;
    
    private int bigDecimalRountMode;
    
    PrecisionAccountEnum(MultiLangEnumBridge bridge,int precisionAccountType,int bigDecimalRountMode){
        this.bridge = bridge;
        this.precisionAccountType = precisionAccountType;
        this.bigDecimalRountMode = bigDecimalRountMode;
    }
    
    /**
     * Returns the localized label text, not a rounding mode.
     */
    public String getRoundingMode() {
        return bridge.loadKDString();
    }
    
    public int getPrecisionAccountType() {
        return precisionAccountType;
    }

    public int getBigDecimalRountMode() {
        return bigDecimalRountMode;
    }

    /**
     * Returns the int rounding mode rather than the enum constant. For example, getEnumByVal(2)
     * gives BigDecimal.ROUND_DOWN, while any code outside 1 to 3, such as 0, throws
     * KDBizException.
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
