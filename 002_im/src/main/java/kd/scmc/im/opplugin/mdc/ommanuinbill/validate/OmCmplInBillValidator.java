/*
 * Audit check for outsourced completion receipt bills that compares, for each product entry, how
 * much of each component has been issued with how much the received quantity should have consumed.
 * A first pass over the bills reports a missing inventory scheme and gathers the order ids and
 * order entry ids of the bills that need checking. Order data is then read by those ids, and the
 * component rows for all gathered entries are loaded once, on the first entry that qualifies. For
 * each component that isInRange accepts, qualityJudge compares the issued and required quantities,
 * and a shortfall becomes a warning or an error depending on the order's transaction type.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 委外完工入库单审核校验
 *
 */
public class OmCmplInBillValidator extends AbstractValidator {
    /**
     * Business type primary key, compared as a string; bills of this business type are skipped in
     * both passes.
     */
    private static final String BIZ_TYPE = "990500657985463296";

    @Override
    public void validate() {
        // Only the audit operation is validated; any other operation key falls through the switch
        // and adds no message.
        String operate = getOperateKey();
        switch (operate) {
            case "audit":
                Set<Long> manuBillIds = new HashSet<>(16);
                Set<Long> manuEntryIds = new HashSet<>(16);
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    String modeltype = dataEntity.getString("modeltype");
                    // Bills of model type B or of the BIZ_TYPE business type add no ids and get no
                    // messages.
                    if ("B".equals(modeltype) || BIZ_TYPE.equals(dataEntity.getDynamicObject("biztype").getPkValue() + "")) {
                        continue;
                    }
                    // A missing inventory scheme adds an error and keeps this bill's entries out
                    // of the id sets used by the queries below.
                    if (dataEntity.getDynamicObject("invscheme") == null) {
                        String msg = ResManager.loadKDString("\u8bf7\u9009\u62e9\u5e93\u5b58\u4e8b\u52a1,\u4ee5\u786e\u4fdd\u5ba1\u6838\u901a\u8fc7!", "OmCmplInBillValidator_0", "scmc-mm-mdc",
                                new Object[0]);
                        this.addErrorMessage(this.dataEntities[i], msg);
                        continue;
                    }
                    DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
                    // Schemes whose bizdirection is "1" are not checked; every other direction
                    // goes on to collect ids.
                    boolean flag = "1".equals(invscheme.getString("bizdirection"));
                    if (flag) {
                        continue;
                    }
                    DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject dyObj : col) {
                        manuBillIds.add(dyObj.getLong("manubillid"));
                        manuEntryIds.add(dyObj.getLong("manuentryid"));
                    }
                }
                //获取表ID
                String orderTableId = "om_mftorder";
                // orderById is keyed by a Long id from the om_mftorder query; below, it is read
                // with each entry's manuentryid.
                Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds, orderTableId);
                // Starts empty and is filled once, at the first entry that passes needValid, so a
                // batch with no such entry never queries component rows.
                Map<Long, List<Map<String, Object>>> orderEntryMap = new HashMap<>(16);
                boolean isfirst = true;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String modeltype = obj.getString("modeltype");
                    if ("B".equals(modeltype)) {
                        continue;
                    }
                    DynamicObject invschemeObj = obj.getDynamicObject("invscheme");
                    if (BIZ_TYPE.equals(obj.getDynamicObject("biztype").getPkValue() + "")
                            || (invschemeObj != null && "1".equals(invschemeObj.getString("bizdirection")))) {
                        continue;
                    }
                    DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                    for (DynamicObject entryObj : col) {
                        // Bills of model type B, the excluded business type or bizdirection "1"
                        // are skipped above. Bills that the first pass errored still get their
                        // entries looked up.
                        Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));
                        // Entries with no order data, or that fail needValid, are not checked.
                        if (manuBill == null || !needValid(entryObj, manuBill)) {
                            continue;
                        }
                        // curQTY is this entry's base quantity, the amount this receipt adds.
                        BigDecimal curQTY = entryObj.getBigDecimal("baseqty");
                        String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
                        String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
                        //获取表ID
                        String stockTableId = "om_mftstock";
                        if (isfirst){
                            isfirst = false;
                            // One query covers the entry ids gathered from every bill in the first
                            // pass; grouping by orderentryid lets each entry read only its own
                            // component rows.
                            List<Map<String, Object>> list = MftReqOutBillUtil.getStockByOrderEntryIdV1(manuEntryIds, stockTableId);
                            orderEntryMap = list.stream().collect(Collectors.groupingBy(row -> (Long) row.get("orderentryid")));
                        }
                        List<Map<String, Object>> mapList = orderEntryMap.get(entryObj.getLong("manuentryid"));
                        // accQty is the order entry's quantity received so far: qualified plus
                        // unqualified plus scrap inbound quantities, e.g. 6 + 1 + 1 = 8.
                        BigDecimal accQty = BigDecimal.ZERO;
                        //已经入库数量
                        accQty = accQty.add((BigDecimal) manuBill.get("treeentryentity.quainwaqty"))
                                .add((BigDecimal) manuBill.get("treeentryentity.unquainwaqty"))
                                .add((BigDecimal) manuBill.get("treeentryentity.scrinwaqty"));
                        if (mapList != null) {
                            for (int i = 0; i < mapList.size(); i++) {
                                // Rows with no component entry id (null or 0) carry no component
                                // and are passed over.
                                if (null == mapList.get(i).get("stockentry.id") || 0L == (long) mapList.get(i).get("stockentry.id")) {
                                    continue;
                                }
                                // precision and deal come from the component's unit. They set the
                                // scale and the rounding mode used both in qualityJudge and in the
                                // message.
                                int precision = (int) mapList.get(i).get("stockentry.materialunitid.precision");
                                String precisionaccount = (String) mapList.get(i).get("stockentry.materialunitid.precisionaccount");
                                int deal = MftReqOutBillUtil.getPrecisionaccount(precisionaccount);
                                // Only components that isInRange accepts for the transaction
                                // type's range are compared.
                                if (isInRange(mapList.get(i))){
                                    HashMap<String, Object> judgeParam = new HashMap<>(32);
                                    judgeParam.put("actissueqty", mapList.get(i).get("stockentry.actissueqty"));
                                    judgeParam.put("rejectedqty", mapList.get(i).get("stockentry.rejectedqty"));
                                    judgeParam.put("feedingqty", mapList.get(i).get("stockentry.feedingqty"));
                                    judgeParam.put("qtytype", mapList.get(i).get("stockentry.qtytype"));
                                    judgeParam.put("overissuecontrl", mapList.get(i).get("stockentry.overissuecontrl"));
                                    judgeParam.put("fixscrap", mapList.get(i).get("stockentry.fixscrap"));
                                    judgeParam.put("demandqty", mapList.get(i).get("stockentry.demandqty"));
                                    judgeParam.put("lackraitioqty", mapList.get(i).get("stockentry.lackraitioqty"));
                                    judgeParam.put("isconsiderloss", mapList.get(i).get("transactiontypeid.isconsiderloss"));
                                    judgeParam.put("curQTY", curQTY);
                                    judgeParam.put("accQty", accQty);
                                    // baseQty is the row's baseqty, which is the divisor of the
                                    // standard consumption formula, not this receipt entry's
                                    // quantity.
                                    judgeParam.put("baseQty", mapList.get(i).get("baseqty"));
                                    HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);
                                    // On failure, the result also carries qualityA (issued) and
                                    // qualityB (required) for the message.
                                    boolean isPass = (boolean )judgeResult.get("isPass");
                                    if (!isPass) {
                                        String pNumber = (String) mapList.get(i).get("stockentry.materialid.masterid.number");
                                        String pName = (String) mapList.get(i).get("stockentry.materialid.masterid.name");
                                        BigDecimal qtyA = (BigDecimal) judgeResult.get("qualityA");
                                        BigDecimal qtyB = (BigDecimal) judgeResult.get("qualityB");
                                        // qtyT is the cumulative received quantity including this
                                        // receipt.
                                        BigDecimal qtyT = accQty.add(curQTY);
                                        // Each quantity argument prints as integer 0 when it is
                                        // zero; otherwise it is rounded to the unit precision in
                                        // plain notation, e.g. 4.5 at precision 2 prints 4.50.
                                        String message = String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u5168\u9886\u6599\u7684\u7269\u6599\uff1a\u5165\u5e93\u4ea7\u54c1\u7f16\u7801[%1$s] \u4ea7\u54c1\u540d\u79f0[%2$s] \u7d2f\u8ba1\u5165\u5e93\u57fa\u672c\u6570\u91cf[%3$s]\uff0c\u7269\u6599\u7f16\u7801[%4$s] \u7269\u6599\u540d\u79f0[%5$s]\u5e94\u9886\u7528[%6$s]\uff0c\u5b9e\u9645\u9886\u7528[%7$s]", "OmCmplInBillValidator_5", "scmc-mm-mdc", new Object[0]),
                                                materialNumber, materialName, qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal).toPlainString(),
                                                pNumber, pName,qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, deal).toPlainString(),
                                                qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, deal).toPlainString());
                                        // Control mode A adds a warning and B adds an error; any
                                        // other mode adds no message.
                                        if ("A".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                            addWarningMessage(dataEntity, message);
                                        } else if ("B".equals(manuBill.get("transactiontype.warehouscontrol"))){
                                            addErrorMessage(dataEntity, message);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * 是否需要卡控
     * @return 是否需要卡控
     */
    private static boolean needValid(DynamicObject entryObj, Map<String, Object> manuBill){
        //1. 事务类型未启用入库领料时不卡控
        Boolean isWarehousingPick = (Boolean) manuBill.get("transactiontype.iswarehousingpick");
        // The flag is unboxed here, so the order data must hold a non-null
        // transactiontype.iswarehousingpick.
        if (!isWarehousingPick){
            return false;
        }
        //2. 入库分录行【产品类型】为C时卡控
        return "C".equals(entryObj.getString("producttype"));
    }

    /**
     * 判断用料是否在入库领料校验范围内
     * @param stockMap 用料清单分录数据
     * @return 是否在校验范围内
     */
    private static Boolean isInRange(Map<String, Object> stockMap){
        // warehousrang picks the rule. A needs a non-bulk component with backflush type A, B needs
        // a key part, and C needs a non-bulk component; in all three the issue mode must not be C,
        // and any other range leaves the row out.
        String warehousrang = (String) stockMap.get("transactiontypeid.warehousrang");
        String issuemode = (String) stockMap.get("stockentry.issuemode");
        String isbackflush = (String) stockMap.get("stockentry.isbackflush");
        Boolean isbulkmaterial = (Boolean) stockMap.get("stockentry.isbulkmaterial");
        // iskeypart is unboxed at once, so it must be non-null for every row, while isbulkmaterial
        // is unboxed only in cases A and C.
        boolean iskeypart = (Boolean) stockMap.get("stockentry.iskeypart");
        Boolean inRangeFlag = false;
        switch (warehousrang){
            case "A":
                if (!isbulkmaterial && "A".equals(isbackflush) && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            case "B":
                if (iskeypart && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            case "C":
                if (!isbulkmaterial && !"C".equals(issuemode)){
                    inRangeFlag = true;
                }
                break;
            default:
                break;
        }
        return inRangeFlag;
    }

    /**
     * 领用数量校验逻辑
     * @param judgeParam 传入的参数
     * @param precision 精度
     * @param deal 精度规则
     * @return 校验结果
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision, int deal){
        // qualityA becomes the issued quantity: actual issue minus returned plus fed, e.g. 5 - 1 +
        // 0 = 4.
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;
        HashMap<String, Object> result = new HashMap<>();
        BigDecimal curQTY = (BigDecimal) judgeParam.get("curQTY");
        BigDecimal accQty = (BigDecimal) judgeParam.get("accQty");
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
        //已领用数量 = 实际发料数量 – 退料数量 + 投料数量
        qualityA = qualityA.add((BigDecimal) judgeParam.get("actissueqty")).subtract((BigDecimal) judgeParam.get("rejectedqty"))
                .add((BigDecimal) judgeParam.get("feedingqty"));
        String qtytype = (String) judgeParam.get("qtytype");
        // Quantity types A and C scale demand by the received quantity; every other type requires
        // the full demand quantity, however much has been received.
        if ("A".equals(qtytype) || "C".equals(qtytype)){
            //计算用量
            String overissuecontrl = (String) judgeParam.get("overissuecontrl");
            qualityB = qualityB.add(accQty).add(curQTY);
            BigDecimal fixscrap = judgeParam.get("fixscrap") == null ? BigDecimal.ZERO : (BigDecimal) judgeParam.get("fixscrap");
            //标准消耗量=（累计入库数量+单据行的基础数量）* （需求数量-fixscrap）/基础数量
            qualityB = qualityB.multiply(((BigDecimal) judgeParam.get("demandqty")).subtract(fixscrap)).divide(baseQty, precision, deal);
            // With over-issue control B, the requirement is capped at lackraitioqty, e.g. 4.50
            // becomes 4 when lackraitioqty is 4, and an issued 4 then passes.
            if ("B".equals(overissuecontrl) && qualityB.compareTo((BigDecimal) judgeParam.get("lackraitioqty")) > 0){
                qualityB = (BigDecimal) judgeParam.get("lackraitioqty");
            }
        }else {
            //取需求数量
            qualityB = (BigDecimal) judgeParam.get("demandqty");
        }
        boolean isPass;
        // An issued quantity equal to the required one passes; the two quantities are put into the
        // result only on failure.
        if (qualityA.compareTo(qualityB) >= 0){
            isPass = true;
        }else {
            isPass = false;
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);
        }
        result.put("isPass", isPass);
        return result;
    }
}
