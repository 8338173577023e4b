/*
 * Holds two shared lists of field names, built once in the static initializer. verifyFields has
 * header fields and entry fields written as "billentry."-prefixed paths, 27 names in all.
 * allVerifyFields starts with twelve bare quantity names and then appends every verifyFields
 * entry, giving 39 names. The lists are public, non-final ArrayLists, so anything a caller adds or
 * removes is seen by every later reader.
 */
package kd.scmc.im.common.mdc.consts;

import java.util.ArrayList;
import java.util.List;

public class OMOldVerifyConsts {
    /**
     * Header fields come first, followed by entry-level fields that carry the "billentry." prefix.
     */
    public static List<String> verifyFields = new ArrayList<>(32);
    /**
     * Capacity 64 only sizes the backing array; the list holds 39 names once the initializer ends.
     */
    public static List<String> allVerifyFields = new ArrayList<>(64);
    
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
        verifyFields.add("billentry.qty");//计费数量
        verifyFields.add("billentry.actualprice");//实价
        verifyFields.add("billentry.actualtaxprice");//实税价
        verifyFields.add("billentry.amount");//金额
        verifyFields.add("billentry.ispresent");//是否赠品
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
        
        // Unlike verifyFields, these quantity names have no "billentry." prefix. The bare
        // "unverifyqty" is therefore a different string from "billentry.unverifyqty".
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
        // Runs last, so verifyFields must already be complete. The combined order is the twelve
        // quantity names and then the 27 verifyFields entries.
        allVerifyFields.addAll(verifyFields);
    }  
}
