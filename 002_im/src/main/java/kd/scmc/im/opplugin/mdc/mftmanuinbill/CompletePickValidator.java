/*
 * Audits manufacturing inbound bills by checking that materials were fully picked. The validator
 * first gathers order and order-entry ids from all entries. It then fetches order data and,
 * lazily, the stock rows of the order entries from pom_mftstock. For each main-product entry with
 * warehousing pick enabled, it compares every in-range stock row's issued quantity with the
 * quantity required for the total inbound. A shortfall becomes a warning or an error, depending on
 * the order's warehouscontrol.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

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
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 完备领料制检验
 */
public class CompletePickValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The span wraps the whole check, and try-with-resources closes it even on the early
        // return.
        try (TraceSpan span = Tracer.create("CompletePickValidator", "validate")) {

            String operate = getOperateKey();
            switch (operate) {
                case "audit":

                    //生产制造单Id
                    Set<Long> manuBillIds = new HashSet<>(16);
                    //生产制造单明细Id
                    Set<Long> manuEntryIds = new HashSet<>(16);

                    // Only im_mdc_mftmanuinbill is checked; for any other entity, the audit gets
                    // no messages from this validator.
                    if (!"im_mdc_mftmanuinbill".equals(entityKey)) {
                        return;
                    }

                    // First pass collects ids across all bills, so order and stock data are
                    // fetched in one batch each rather than once per entry.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                        for (DynamicObject dyObj : col) {
                            manuBillIds.add(dyObj.getLong("manubillid"));
                            manuEntryIds.add(dyObj.getLong("manuentryid"));
                        }
                    }

                    Map<Long, Map<String, Object>> orderById = MftReqOutBillUtil.getOrderById(manuBillIds, "pom_mftorder");

                    // Stays null until an entry actually needs the check, so the stock query runs
                    // at most once, and not at all when no entry qualifies.
                    Map<Long, List<Map<String, Object>>> orderEntryMap = null;

                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                        for (DynamicObject entryObj : col) {
                            //获取对应生产订单信息
                            Map<String, Object> manuBill = orderById.get(entryObj.getLong("manuentryid"));

                            //必须是入库领料 且 当前 产品是主产品
                            if (manuBill == null || !needValid(entryObj, manuBill)) {
                                continue;
                            }
                            // curQTY is this entry's base quantity; it joins accQty in both the
                            // required quantity and the message total.
                            BigDecimal curQTY = entryObj.getBigDecimal("baseqty");
                            //当前生产入库产品

                            String materialNumber = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("number");
                            String materialName = entryObj.getDynamicObject("material").getDynamicObject("masterid").getString("name");
                            //延迟 防止null
                            if (orderEntryMap == null) {
                                orderEntryMap = getOrderEntryMap(manuEntryIds);
                            }

                            //对应生产订单领料信息
                            List<Map<String, Object>> mapList = orderEntryMap.get(entryObj.getLong("manuentryid"));

                            //累计入库基本数量
                            BigDecimal accQty = BigDecimal.ZERO;
                            // Sum of qualified, unqualified and scrap inbound quantities on the
                            // order, e.g. 10 + 2 + 1 gives 13.
                            accQty = accQty.add((BigDecimal) manuBill.get("treeentryentity.quainwaqty"))
                                    .add((BigDecimal) manuBill.get("treeentryentity.unquainwaqty"))
                                    .add((BigDecimal) manuBill.get("treeentryentity.scrinwaqty"));


                            // Entries whose order entry has no stock rows are skipped without a
                            // message.
                            if (manuBill == null || mapList == null) {
                                continue;
                            }


                            for (int i = 0; i < mapList.size(); i++) {
                                // The null test runs first, so the cast value is only unboxed when
                                // present; rows with no stock entry id, or an id of 0, are
                                // ignored.
                                if (null == mapList.get(i).get("stockentry.id") || 0 == (Long) mapList.get(i).get("stockentry.id")) {
                                    continue;
                                }

                                // precision and deal set the scale and rounding both for
                                // qualityJudge's division and for the numbers shown in the
                                // message.
                                int precision = (int) mapList.get(i).get("stockentry.materialunitid.precision");

                                String precisionaccount = (String) mapList.get(i).get("stockentry.materialunitid.precisionaccount");

                                // deal is the rounding code derived from the unit's
                                // precisionaccount and is passed on as the BigDecimal rounding
                                // mode.
                                int deal = MftReqOutBillUtil.getPrecisionaccount(precisionaccount);
                                //领用生产物料是否在范围内
                                if (isInRange(mapList.get(i))) {

                                    // Collects the stock row's issue figures and this entry's
                                    // inbound quantities under the keys qualityJudge reads.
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
                                    judgeParam.put("baseQty", mapList.get(i).get("baseqty"));
                                    // The result always holds isPass; qualityA (issued) and
                                    // qualityB (required) are present only on failure, which is
                                    // why they are read only inside the failing branch.
                                    HashMap<String, Object> judgeResult = qualityJudge(judgeParam, precision, deal);

                                    boolean isPass = (boolean) judgeResult.get("isPass");
                                    if (!isPass) {
                                        String pNumber = (String) mapList.get(i).get("stockentry.materialid.masterid.number");
                                        String pName = (String) mapList.get(i).get("stockentry.materialid.masterid.name");
                                        BigDecimal qtyA = (BigDecimal) judgeResult.get("qualityA");
                                        BigDecimal qtyB = (BigDecimal) judgeResult.get("qualityB");
                                        // Total inbound including this bill: accQty 13 plus curQTY
                                        // 7 shows as 20.
                                        BigDecimal qtyT = accQty.add(curQTY);
                                        // Zero values print as 0; other values are scaled to the
                                        // unit precision with the same rounding and printed
                                        // without an exponent.
                                        String message = String.format(ResManager.loadKDString("存在未完全领料的物料：入库产品编码[%1$s] 产品名称[%2$s] 累计入库基本数量[%3$s]，物料编码[%4$s] 物料名称[%5$s]应领用[%6$s]，实际领用[%7$s]", "CompletePickValidator_0", "scmc-mm-mdc", new Object[0]), materialNumber, materialName, qtyT.compareTo(BigDecimal.ZERO) == 0 ? qtyT.intValue() : qtyT.setScale(precision, deal).toPlainString(), pNumber, pName, qtyB.compareTo(BigDecimal.ZERO) == 0 ? qtyB.intValue() : qtyB.setScale(precision, deal).toPlainString(), qtyA.compareTo(BigDecimal.ZERO) == 0 ? qtyA.intValue() : qtyA.setScale(precision, deal).toPlainString());
                                        // warehouscontrol A only warns and lets the audit
                                        // continue, B blocks it with an error, and any other value
                                        // adds no message.
                                        if ("A".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                                            addWarningMessage(dataEntity, message);
                                        } else if ("B".equals(manuBill.get("transactiontype.warehouscontrol"))) {
                                            addErrorMessage(dataEntity, message);
                                        }
                                    }
                                }

                            }
                        }
                    }
                default:
                    break;
            }
        }

    }

    /**
     * 判断是否开启了入库生产领料
     *
     * @param entryObj
     * @param manuBill
     * @return 是：true, 否：false
     */
    private static boolean needValid(DynamicObject entryObj, Map<String, Object> manuBill) {
        // Requires the order's transaction type to have iswarehousingpick set, and the entry's
        // producttype to be C.
        Boolean isWarehousingPick = (Boolean) manuBill.get("transactiontype.iswarehousingpick");
        if (!isWarehousingPick) {
            return false;
        }
        return "C".equals(entryObj.getString("producttype"));
    }

    /**
     * 领用生产物料 是否在"直发材料 | 发料范围 | 管理范围"内
     *
     * @param stockMap
     * @return
     */
    private static Boolean isInRange(Map<String, Object> stockMap) {
        // Rules per warehousrang: A needs a non-bulk material with isbackflush A; B needs a key
        // part; C needs a non-bulk material. Each of these also needs an issuemode other than C,
        // and any other range value counts as out of range.
        String warehousrang = (String) stockMap.get("transactiontypeid.warehousrang");
        String issuemode = (String) stockMap.get("stockentry.issuemode");
        String isbackflush = (String) stockMap.get("stockentry.isbackflush");
        Boolean isbulkmaterial = (Boolean) stockMap.get("stockentry.isbulkmaterial");
        boolean iskeypart = (boolean) stockMap.get("stockentry.iskeypart");
        Boolean inRangeFlag = false;
        switch (warehousrang) {
            case "A":
                if (!isbulkmaterial && "A".equals(isbackflush) && !("C".equals(issuemode))) {
                    inRangeFlag = true;
                }
                break;
            case "B":
                if (iskeypart && !("C".equals(issuemode))) {
                    inRangeFlag = true;
                }
                break;
            case "C":
                if (!isbulkmaterial && !("C".equals(issuemode))) {
                    inRangeFlag = true;
                }
                break;
            default:
                break;
        }
        return inRangeFlag;
    }

    /**
     * 判定是否通过完备领料校检
     *
     * @param judgeParam
     * @param precision
     * @param deal
     * @return
     */
    private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam, int precision, int deal) {

        // qualityA is the net issued quantity and qualityB the required quantity; the check passes
        // when qualityA is at least qualityB.
        BigDecimal qualityA = BigDecimal.ZERO;
        BigDecimal qualityB = BigDecimal.ZERO;

        HashMap<String, Object> result = new HashMap<>();
        //                    是否考虑耗损
        Boolean isconsiderloss = (boolean) judgeParam.get("isconsiderloss");
        //                    入库数量
        BigDecimal curQTY = (BigDecimal) judgeParam.get("curQTY");
//                    累计入库数量
        BigDecimal accQty = (BigDecimal) judgeParam.get("accQty");
//                    单位换算率
        BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
        //实际领用 - 退料 + 补货
        qualityA = qualityA.add((BigDecimal) judgeParam.get("actissueqty"))
                .subtract((BigDecimal) judgeParam.get("rejectedqty"))
                .add((BigDecimal) judgeParam.get("feedingqty"));

        //判断是否变动领料 不是变动领料时需考虑 定量因子，超发控制
        String qtytype = (String) judgeParam.get("qtytype");
        // qtytype A or C derives the requirement from the inbound quantities; any other type
        // requires the full demandqty.
        if (!"A".equals(qtytype) && !"C".equals(qtytype)) {
            qualityB = (BigDecimal) judgeParam.get("demandqty");
        } else {
            String overissuecontrl = (String) judgeParam.get("overissuecontrl");

            // Example: accQty 13 plus curQTY 7 gives 20; with demandqty 50, fixscrap 0 and baseQty
            // 100, the division gives 20 × 50 / 100 = 10 at the unit precision.
            qualityB = qualityB.add(accQty).add(curQTY);

            // A missing fixscrap counts as zero, so the whole demandqty is scaled.
            BigDecimal fixscrap = judgeParam.get("fixscrap") == null ? BigDecimal.ZERO : (BigDecimal) judgeParam.get("fixscrap");

            qualityB = qualityB.multiply(((BigDecimal) judgeParam.get("demandqty")).subtract(fixscrap))
                    .divide(baseQty, precision, deal);
            // With overissuecontrl B the requirement is capped at lackraitioqty, e.g. 10 becomes 8
            // when lackraitioqty is 8; other controls keep the computed value.
            if ("B".equals(overissuecontrl) && qualityB.compareTo((BigDecimal) judgeParam.get("lackraitioqty")) > 0) {
                qualityB = (BigDecimal) judgeParam.get("lackraitioqty");
            }
        }
        // Example: actissueqty 9, rejectedqty 1 and feedingqty 0 give 8, which passes against a
        // requirement of 8 but fails against 10.
        boolean isPass = qualityA.compareTo(qualityB) >= 0;

        if (!isPass) {
            result.put("qualityA", qualityA);
            result.put("qualityB", qualityB);
        }

        result.put("isPass", isPass);

        return result;
    }

    /**
     * Fetches pom_mftstock rows for all collected order entry ids in one call and groups them by
     * orderentryid, so each order entry maps to the list of all its stock rows.
     */
    private static Map<Long, List<Map<String, Object>>> getOrderEntryMap(Set<Long> manuEntryIds) {
        // 对应生产订单领料信息/对应生产订单预留信息
        List<Map<String, Object>> list = MftReqOutBillUtil.getStockByOrderEntryIdV1(manuEntryIds, "pom_mftstock");
        return list.stream().collect(Collectors.groupingBy(stockMap -> (Long) stockMap.get("orderentryid")));
    }
}
