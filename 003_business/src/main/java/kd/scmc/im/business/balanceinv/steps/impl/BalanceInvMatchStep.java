/*
 * Matches each demand line against supply lines and records how much of each supply goes to each
 * demand. Demand lines are grouped by demand organisation plus flexmetricid and handled in order,
 * each line with a 1-based order number within its group. A strict pass uses supply lines that
 * share the demand's full match key. If demand remains and some of its match fields are blank, a
 * second pass treats those fields as wildcards. Matched quantities are subtracted from both the
 * demand line and a shared supply-quantity record, so later demands see only the supply that is
 * left. Any demand still open becomes an unmatched record.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 平衡库存算法明细：匹配
 */
public class BalanceInvMatchStep implements IBalanceInventoryStep {

    private Log logger = LogFactory.getLog(this.getClass().getName());

    private StepResult stepResult = new StepResult();

    /**
     * Caches unit precision by unit id. It is reused by every quantity conversion and rounding
     * call in this step.
     */
    private Map<Long, Integer> unitPrecisionCache = new HashMap<>();

    /**
     * Match result entries, keyed by the group value taken from each entry. Filled in matchOneBill
     * and handed to the context in execute.
     */
    Map<String, List<DynamicObject>> groupedMatchMap = new HashMap<>();
    /**
     * Unmatched-demand records keyed by entry id; one entry id can hold several records.
     */
    Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();

    @Override
    public StepResult execute() {

        BalanceInvContext ctx = BalanceInvContext.get();

        //需求单据
        DynamicObjectCollection demandBillCol = ctx.getDemandBillCol();
        //平衡库存方案
        BalanceInventoryScheme scheme = ctx.getScheme();
        //匹配需求和供给
        this.matchDemandAndSupply(demandBillCol, scheme);
        //清空集合
        ctx.getDemandBillCol().clear();
        // Runs only after matching has finished, because matchOneBill reads the supply-quantity
        // map and both supply groupings while it works. The context keeps the two result maps
        // instead of the raw demand and supply data.
        ctx.getSupplyBillGroupedMap().clear();
        ctx.getEntryId2SupplyQtyMap().clear();
        ctx.setEntryIdUnMatchMap(entryIdUnMatchMap);
        ctx.setGroupedMatchMap(groupedMatchMap);
        return stepResult;
    }

    private void matchDemandAndSupply(DynamicObjectCollection demandBills,
                                      BalanceInventoryScheme balanceScheme) {
        // With no demand, the step returns without setting counts. execute still clears the
        // context collections and publishes the two empty result maps.
        if(demandBills == null || demandBills.isEmpty()){
            return;
        }
        BalanceInvContext ctx = BalanceInvContext.get();
        //匹配数
        int matchCount = 0;
        //未匹配数
        int unMatchCount = 0;
        //需求单据匹配的字段有哪些
        List<String> demandNullMatchFields = ctx.getScheme().getDemandNullMatchFields();
        //供给单据匹配字段有哪些
        List<String> supplyNullMatchFields = ctx.getScheme().getSupplyNullMatchFields();
        //按需求组织和flexmetricid进行分组的需求单据
        Map<String, List<DynamicObject>> demandBillGroupedMap = demandBills.stream().collect(Collectors.groupingBy(
            bill -> bill.getString("entryentity.demandorg") + "$" + bill.getString("entryentity.flexmetricid"), Collectors.toList()));
        // demandOrder restarts at 0 for each organisation/flexmetricid group, so order numbers are
        // only unique within a group.
        for (Map.Entry<String, List<DynamicObject>> demandBillGroupedEntry : demandBillGroupedMap.entrySet()) {
            //需求单据的顺序序号，从1开始
            int demandOrder = 0;
            List<DynamicObject> demandBillList = demandBillGroupedEntry.getValue();
            String groupValue = demandBillGroupedEntry.getKey();
            for (DynamicObject demandBill:demandBillList){
                // The counter is raised before the zero-demand check, so a skipped line still uses
                // up an order number.
                demandOrder += 1;
                BigDecimal originDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                if (originDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The strict-pass lookup key into the supply grouping by organisation plus the
                // full match-field key.
                String allMatchKey = demandBill.getString("entryentity.demandorg") + "$"
                    + demandBill.getString("allmatchfieldkey");
                List<DynamicObject> supplyBills = ctx.getSupplyNullGroupedMap().get(allMatchKey);
                StringBuilder nullMatchBuilder = new StringBuilder();
                Set<String> supplyNullFields = new HashSet<>(); //记录需求为空的字段对应的供给字段
                // Builds the demand wildcard key and relies on demandNullMatchFields and
                // supplyNullMatchFields being aligned by index. Example: with fields [lot,
                // project], an empty lot and project P1, the key is "null$P1$" and the supply lot
                // field is added to supplyNullFields. A Long value of 0 counts as blank.
                for (int i = 0; i < demandNullMatchFields.size(); i++) {
                    String field = demandNullMatchFields.get(i);
                    if (BalanceInvExecuteHelper.getValue(demandBill, field) == null
                        || StringUtils.isEmpty(BalanceInvExecuteHelper.getValue(demandBill, field).toString())
                        || (BalanceInvExecuteHelper.getValue(demandBill, field) instanceof Long
                        && (Long) BalanceInvExecuteHelper.getValue(demandBill, field) == 0)) {
                        //需求单据的值为空
                        supplyNullFields.add(supplyNullMatchFields.get(i));
                        nullMatchBuilder.append("null");
                    } else {
                        nullMatchBuilder.append(demandBill.getString(field));
                    }
                    nullMatchBuilder.append("$");
                }
                String demandNullMatchKey = nullMatchBuilder.toString();
                // Strict pass. The loop stops as soon as the demand line's remaining quantity
                // reaches zero, so supply lines later in the list are left untouched for other
                // demands.
                if (supplyBills != null && !supplyBills.isEmpty()) {
                    //查到对应的供给数据，进行严格匹配
                    for (DynamicObject supplyBill:supplyBills){
                        BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                        if (curDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                            //需求已全部满足
                            break;
                        }
                        matchCount = matchOneBill(matchCount, demandOrder, demandBill, originDemandBaseQty, supplyBill);
                    }
                }

                //需求还有剩余且存在空白字段时，根据需求为空字段构建匹配key，再去供给单据中寻找
                if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0
                    && !supplyNullFields.isEmpty()) {
                    // The wildcard pass searches the wider supply list for the same
                    // organisation/flexmetricid group. Supply already used in the strict pass has
                    // its available quantity reduced, so it is not counted twice.
                    supplyBills =  ctx.getSupplyBillGroupedMap().get(groupValue);
                    if (supplyBills != null && !supplyBills.isEmpty()) {
                        for (DynamicObject supplyBill:supplyBills){
                            BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
                            if (curDemandBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                                //需求已全部满足
                                break;
                            }
                            //构建供给的匹配key，需求为空的字段在供给中按空处理
                            String supplyNullMatchKey = getSupplyNullMatchKey(supplyBill, supplyNullMatchFields,
                                supplyNullFields);
                            // Example: a supply line with lot L9 and project P1 gives "null$P1$"
                            // because its lot field is in supplyNullFields, so it matches the
                            // demand key above.
                            if (demandNullMatchKey.equals(supplyNullMatchKey)) {
                                //匹配key一致时进一步尝试匹配
                                matchCount = matchOneBill(matchCount, demandOrder, demandBill, originDemandBaseQty, supplyBill);
                            }
                        }
                    }
                }
                // Demand that is still positive after both passes counts once as unmatched,
                // however many partial matches it had. A no-supply result entry is written for the
                // remaining quantity.
                if (demandBill.getBigDecimal("entryentity.demandqty").compareTo(BigDecimal.ZERO) > 0) {
                    //此时若需求还有剩余，则处理结果明细表
                    unMatchCount += 1;
                    BalanceInvExecuteHelper.addNoSupplyMatchResultEntry(demandBill, balanceScheme, originDemandBaseQty,
                            demandBill.getBigDecimal("entryentity.demandqty"), demandOrder);
                    logger.info("分录：" + demandBill.get("entryentity.billentryid") + "存在净需求数量" + demandBill.getBigDecimal("entryentity.demandqty"));
                    BigDecimal demandQty = demandBill.getBigDecimal("entryentity.demandqty");
                    UnMatchInfo unMatchInfo = BalanceInvExecuteHelper.buildUnMatchInfo(demandBill,demandQty);
                    entryIdUnMatchMap.putIfAbsent(unMatchInfo.getEntryId(),new ArrayList<>());
                    entryIdUnMatchMap.get(unMatchInfo.getEntryId()).add(unMatchInfo);
                }
            }
        }
        // Processed data is the number of demand–supply pairs matched plus the number of demand
        // lines left open. It is not the number of demand lines.
        stepResult.setProcessData(matchCount + unMatchCount);
        stepResult.setDetailMsg(
            String.format(ResManager.loadKDString("匹配数据量：%1$s条，未匹配数据量：%2$s条。",
                "BalanceInvMatchStep_0", "scmc-im-business"), matchCount, unMatchCount));
    }

    /**
     * 根据供给单据构建对应的匹配key
     * @param supplyBill
     * @return
     */
    private String getSupplyNullMatchKey(DynamicObject supplyBill, List<String> supplyNullMatchFields, Set<String> supplyNullFields){
        // Produces the same "value$…$" layout as the demand key. A field becomes "null" when its
        // value is null or when the demand had that field blank.
        StringBuilder matchValueSb = new StringBuilder();
        for (String field : supplyNullMatchFields) {
            if (BalanceInvExecuteHelper.getValue(supplyBill, field) == null || supplyNullFields.contains(field)) {
                matchValueSb.append("null");
            } else {
                matchValueSb.append(supplyBill.getString(field));
            }
            matchValueSb.append("$");
        }
        return matchValueSb.toString();
    }

    /**
     * 需求单据和供给单据进行匹配
     * @return 匹配后的累计匹配条数
     * */
    private int matchOneBill(int matchCount, int demandOrder, DynamicObject demandBill, BigDecimal originDemandBaseQty,
        DynamicObject supplyBill) {
        BalanceInvContext ctx = BalanceInvContext.get();
        BalanceInventoryScheme balanceScheme = ctx.getScheme();
        // Quantity bookkeeping comes from the shared map keyed by supply entry id, not from the
        // supply bill. Changes made here therefore carry over to later demands.
        long demandOrgId = demandBill.getLong("entryentity.demandorg");
        SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
        SupplyQtyInfo supplyQtyInfo = ctx.getEntryId2SupplyQtyMap().get(supplyBill.getLong("entryentity.billentryid"));
        //计算供给组织的供给基本数量
        BigDecimal supplyBaseQty = getSupplyBaseQty(supplyRelation, supplyBill, supplyQtyInfo);
        // A result of zero or less covers exhausted supply and supply that is entirely reserved as
        // safety stock.
        if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0){
            //无可用供给
            return matchCount;
        }
        //当前需求单据的净需求基本数量
        BigDecimal curDemandBaseQty = demandBill.getBigDecimal("entryentity.demandqty");
        //本次匹配的基本数量、数量、辅数量
        BigDecimal matchBaseQty = BigDecimal.ZERO, matchQty = BigDecimal.ZERO, matchQty2nd = BigDecimal.ZERO;
        //尝试匹配
        if (curDemandBaseQty.compareTo(supplyBaseQty) < 0 || supplyBaseQty.compareTo(supplyQtyInfo.getBaseQty()) < 0) {
            // This branch is taken when the demand is smaller than the available supply, or when
            // safety stock was deducted. Example: demand 30 against 100 available gives a match of
            // 30. Quantity and assist quantity are then derived from the base quantity; each stays
            // zero if its unit is missing.
            matchBaseQty = curDemandBaseQty.min(supplyBaseQty);
            //若供应数量的单位不为空，则用基本数量，根据供应单信息计算出对应的数量
            if (BalanceInvExecuteHelper.getValue(supplyBill,"entryentity.unit") != null) {
                matchQty = BalanceInvExecuteHelper.calculateQtyByBaseQty(matchBaseQty,
                    supplyBill.getLong("entryentity.material"), supplyBill.getLong("entryentity.unit"),
                    supplyBill.getLong("entryentity.baseunit"), unitPrecisionCache);
            }
            //若辅单位不为空，则用基本数量，根据其比例计算出辅单位数量
            if (BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.assistunit") != null
                && BalanceInvExecuteHelper.getValue(supplyBill, "entryentity.originassitqty") != null
                && supplyBill.getBigDecimal("entryentity.originassitqty").compareTo(BigDecimal.ZERO) != 0) {
                // Uses the supply line's original assist-to-base ratio, rounded half-up to the
                // assist unit's precision. Example: match 30 with original assist 10 and base 100
                // gives 3.
                matchQty2nd = matchBaseQty.multiply(supplyBill.getBigDecimal("entryentity.originassitqty")).divide(
                    supplyBill.getBigDecimal("entryentity.originbaseqty"),
                    BalanceInvExecuteHelper.getUnitPrecision(supplyBill.getLong("entryentity.assistunit"), unitPrecisionCache),
                    RoundingMode.HALF_UP);
            }
        } else {
            //供给不足，使用全部剩余供给
            matchBaseQty = supplyBaseQty;
            // All remaining supply is consumed. Its stored quantity and assist quantity are taken
            // as they are, so the supply record ends at exactly zero with no leftover from
            // rounding. Example: demand 150 against 100 left gives a match of 100.
            matchQty = supplyQtyInfo.getQty();
            matchQty2nd = supplyQtyInfo.getQty2nd();
        }

        // MatchInfo records the demand quantity as it was before this match is subtracted.
        MatchInfo matchInfo = new MatchInfo(matchQty,matchBaseQty,matchQty2nd,originDemandBaseQty,curDemandBaseQty);
        //更新需求单数量
        demandBill.set("entryentity.demandqty", curDemandBaseQty.subtract(matchBaseQty));
        //更新供给单数量
        supplyQtyInfo.setBaseQty(supplyQtyInfo.getBaseQty().subtract(matchBaseQty));
        // The remaining supply quantity and assist quantity are reduced by the matched amounts,
        // which may be zero when their units are missing.
        supplyQtyInfo.setQty(supplyQtyInfo.getQty().subtract(matchQty));
        supplyQtyInfo.setQty2nd(supplyQtyInfo.getQty2nd().subtract(matchQty2nd));
        matchCount += 1;
        //生成匹配结果明细
        DynamicObject matchResultEntry = BalanceInvExecuteHelper.addMatchResultEntry(balanceScheme, demandBill, supplyBill,
            matchInfo, ctx.getMatchResultInfo(), demandOrder);
        // The new result entry is also filed under its group value for use after this step.
        String matchedGroupValue = BalanceInvExecuteHelper.getMatchedGroupValue(matchResultEntry);
        groupedMatchMap.putIfAbsent(matchedGroupValue,new ArrayList<>());
        groupedMatchMap.get(matchedGroupValue).add(matchResultEntry);
        return matchCount;
    }

    private static BigDecimal getSupplyBaseQty(SupplyRelation supplyRelation, DynamicObject supplyBill,
        SupplyQtyInfo supplyQtyInfo) {
        //供给组织对应的供给指定下，安全库存是否支持用于供给
        boolean safeInvCanSupply = true;
        // Safety stock may be used by default. Only a supply organisation that appears in the
        // demand organisation's relation can turn this off.
        if (supplyRelation != null && supplyRelation.getSupplyOrg2ProviderMap()
            .containsKey(supplyBill.getLong("entryentity.supplyorgunit"))) {
                safeInvCanSupply = supplyRelation.getSupplyOrg2ProviderMap().get(
                    supplyBill.getLong("entryentity.supplyorgunit"));
        }
        BigDecimal supplyBaseQty = supplyQtyInfo.getBaseQty();
        if (!safeInvCanSupply) {
            // If safety stock exceeds the remaining quantity, the result is negative, and
            // matchOneBill treats that as no supply.
            supplyBaseQty = supplyBaseQty.subtract(supplyQtyInfo.getSafeInv());
        }
        return supplyBaseQty;
    }
}
