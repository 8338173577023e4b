package kd.scmc.im.business.helper;

/**
 * 供应链参数: switches of the supply-chain base application that inventory queries follow.
 */
public class SupplyChainParameterHelper {

    /** The switch (sbs_scmcapplevelparam) that counts reserve-balance records into the reserved quantities. */
    private static final String RESERVE_BALANCE_PARAM = "RES0001";

    /**
     * Whether the reserve-balance records count into the reserved and available quantities.
     */
    public static boolean getScmParam() {
        // A missing switch row reads as off, the same as a disabled one. Each call runs a query.
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", RESERVE_BALANCE_PARAM);
    }
}
