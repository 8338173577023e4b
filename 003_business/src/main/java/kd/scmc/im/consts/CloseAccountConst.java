package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关账常量: the texts of the close-account fail reasons; each reason ends with ";" so that the
 * screen can join them and drop the last one, each format takes the bill's display name as %s.
 */
public class CloseAccountConst {

    /**
     * The resource project that all of these texts are loaded from. Each key is paired with its
     * default Chinese text.
     */
    private static final String RES = "scmc-im-business";

    public static String getSubmitOrSaveBill() {
        return ResManager.loadKDString("存在未审核的单据;", "CloseAccountConst_0", RES);
    }

    public static String getOmcBill() {
        return ResManager.loadKDString("存在委外入库单未生成应付单;", "CloseAccountConst_1", RES);
    }

    public static String getSettleBill() {
        return ResManager.loadKDString("存在未勾稽或勾稽失败的单据;", "CloseAccountConst_2", RES);
    }

    /**
     * Unlike the three reasons above, these formats end without ";". The caller fills %s with the
     * bill's display name.
     */
    public static String getNotConvertAp() {
        return ResManager.loadKDString("%s未生成应付单", "CloseAccountConst_3", RES);
    }

    public static String getUNAUDITFORMAT() {
        return ResManager.loadKDString("%s未审核", "CloseAccountConst_4", RES);
    }

    public static String getTEMPORARYANDSUBMITFORMAT() {
        return ResManager.loadKDString("%s存在暂存和已提交的单据", "CloseAccountConst_5", RES);
    }

    public static String getTEMPORARYSTORAGEFORMAT() {
        return ResManager.loadKDString("%s存在暂存的单据", "CloseAccountConst_6", RES);
    }

    public static String getSUBMITFORMAT() {
        return ResManager.loadKDString("%s存在已提交的单据", "CloseAccountConst_7", RES);
    }

    public static String getNotSETTLE() {
        return ResManager.loadKDString("%s未勾稽", "CloseAccountConst_8", RES);
    }

    public static String getSETTLEFAILED() {
        return ResManager.loadKDString("%s勾稽失败", "CloseAccountConst_9", RES);
    }
}
