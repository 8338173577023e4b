/*
 * Keeps two static lists of field names, filled once when the class loads. verifyFields lists 27
 * names: eight header fields, then entry fields written with a "billentry." prefix.
 * allVerifyFields lists twelve unprefixed quantity names, such as the return, join-price and
 * verify quantities and their remaining or base forms, followed by a copy of all of verifyFields.
 * Both lists are public, mutable and not final, so a change made by one caller is visible to all.
 */
package kd.scmc.im.common.mdc.consts;

import java.util.ArrayList;
import java.util.List;

public class OMVerifyConsts {

    /**
     * It is declared before verifyFields but filled after it, because the static block copies
     * verifyFields into it as its final step.
     */
    public static List<String> allVerifyFields = new ArrayList<>(64);
    public static List<String> verifyFields = new ArrayList<>(32);

    static {
        verifyFields.add("id");
        verifyFields.add("billno");
        verifyFields.add("biztime");
        verifyFields.add("supplier");
        verifyFields.add("settlecurrency");
        verifyFields.add("currency");
        verifyFields.add("exchangerate");
        verifyFields.add("quotation");

        verifyFields.add("billentry.id");
        verifyFields.add("billentry.material");
        verifyFields.add("billentry.unit");
        verifyFields.add("billentry.baseunit");
        verifyFields.add("billentry.qty");// 计费数量
        verifyFields.add("billentry.actualprice");// 实价
        verifyFields.add("billentry.actualtaxprice");// 实税价
        verifyFields.add("billentry.amount");// 金额
        verifyFields.add("billentry.ispresent");// 是否赠品
        verifyFields.add("billentry.mainbillnumber");
        verifyFields.add("billentry.mainbillentryseq");
        verifyFields.add("billentry.entrysettleorg");
        verifyFields.add("billentry.unverifyqty");
        verifyFields.add("billentry.srcbillentryid");
        verifyFields.add("billentry.mversion");

        verifyFields.add("billentry.auxpty");// 辅助属性
        verifyFields.add("billentry.configuredcode");// 配置号
        verifyFields.add("billentry.tracknumber");// 跟踪号
        verifyFields.add("billentry.baseqty");// 基本数量

        // These twelve names are added without the "billentry." prefix, so they resolve
        // differently from the prefixed entry paths in verifyFields.
        allVerifyFields.add("remainreturnqty");
        allVerifyFields.add("remainreturnbaseqty");
        allVerifyFields.add("remainjoinpriceqty");
        allVerifyFields.add("remainjoinpricebaseqty");

        allVerifyFields.add("returnqty");
        allVerifyFields.add("returnbaseqty");
        allVerifyFields.add("joinpriceqty");
        allVerifyFields.add("joinpricebaseqty");
        allVerifyFields.add("verifyqty");
        allVerifyFields.add("verifybaseqty");
        allVerifyFields.add("unverifyqty");
        allVerifyFields.add("unverifybaseqty");
        // Appending here puts the 27 verifyFields names after the twelve quantity names, for 39
        // entries in total.
        allVerifyFields.addAll(verifyFields);
    }
}
