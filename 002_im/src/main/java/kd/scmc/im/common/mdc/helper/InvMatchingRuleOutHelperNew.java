/*
 * Expands a bill's entries by the "matchingruleout" stock matching rule for backflush issue.
 * invAccQueryForMatchingRule gets one result map per entry from MatchingRuleOutNewHelper. It
 * gathers error and shortage messages, and if there are any it returns success=false without
 * building entries. Otherwise it fills a fresh billentry collection: buildEntrys clones each
 * matched entry once per match row and recomputes its base and second-unit quantities, while
 * unmatched entries are carried over as they are. Finally the warehouse, location and lot
 * references on every resulting row are reloaded from cache. The static cacheMap is shared by
 * every unit-rate lookup.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

public class InvMatchingRuleOutHelperNew {

    private static final Log logger = LogFactory.getLog(InvMatchingRuleOutHelperNew.class);

    // 用于转换单位使用
    private static Map<String, String> cacheMap = new HashMap<>();

    /**
     *
     * @param targetBillObj 目标单据动态对象
     * @param pagecachebfinvqty 页面参数, 是否允许批次即时冲减,true 允许
     * @param stockBFMap 倒冲分录信息
     * @param res 错误信息
     * @return 匹配结果, 含 success、message 及生成的分录
     */
    public static Map<String, Object> invAccQueryForMatchingRule(DynamicObject targetBillObj, String pagecachebfinvqty, Map<Object, List<DynamicObject>> stockBFMap,
            Map<DynamicObject, String> res) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
        // Keyed by the entry primary key as a string, so the "entryId" from a match result can be
        // traced back to its target entry.
        Map<String, DynamicObject> entryMap = getEntryMap(tbillEntrys);


        String billname = targetBillObj.getDataEntityType().getName();//动态对象类型

        List<Map<String, Object>> entryInfoList;
        entryInfoList = MatchingRuleOutNewHelper.getMatchingResultFromDynobj(billname, "billentry", "matchingruleout", targetBillObj,
                tbillEntrys);

        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> entryInfo : entryInfoList) {
            if (!entryInfo.isEmpty()) {
                String errMsg = (String) entryInfo.get("errMsg");
                BigDecimal qty = (BigDecimal) entryInfo.get("qty");
                BigDecimal plusQty = (BigDecimal) entryInfo.get("plusQty");
                String materialname = (String) entryInfo.get("materialname");
                List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");

                // A non-empty errMsg takes precedence and is always collected. After that, "true"
                // for pagecachebfinvqty selects the per-entry marking branch, and any other value
                // turns a positive plusQty into a shortage message.
                if (entryInfo.get("errMsg") != null && !"".equals(errMsg)) {
                    sb.append(errMsg);
                }else if ("true".equals(pagecachebfinvqty)) {
                    // Example: qty 10 and plusQty 10 add a message, which fails the whole call.
                    // qty 10 and plusQty 4 instead mark the entry through setErr with "E" and add
                    // no message, so the match can still succeed.
                    if (qty.compareTo(plusQty) == 0) {
                        sb.append(String.format(ResManager.loadKDString("批次倒冲物料%1$s，库存数量≤0；", "InvMatchingRuleOutHelperNew_0", "scmc-mm-mdc", new Object[0]), materialname));
                    }else if (plusQty.compareTo(BigDecimal.ZERO) > 0 && res != null) {
                        // Uses only the first match row's entryId, so this branch expects
                        // entryInfoMapList to be non-empty.
                        Map<String, Object> map = entryInfoMapList.get(0);
                        Object entryId = map.get("entryId");
                        StockBackFlushUtils.setErr(entryMap.get(entryId.toString()), res, stockBFMap, "E");
                    }
                }
                // 收集全部错误, 而不是发现一个错误就直接return
                else if (plusQty.compareTo(BigDecimal.ZERO) > 0) {
                    sb.append(String.format(ResManager.loadKDString("批次倒冲物料%1$s，库存数量短缺；", "InvMatchingRuleOutHelperNew_1", "scmc-mm-mdc", new Object[0]), materialname));
                }
            }

        }

        // Any collected text fails the call, and no entries are built.
        if (! "".equals(sb.toString())) {
            result.put("success", false);
            result.put("message", sb.toString());

            return result;
        }

        // A new bill of the same type is created only to get an empty billentry collection; the
        // bill object itself is not returned.
        DynamicObject materialReqOutBill = BusinessDataServiceHelper.newDynamicObject(billname);
        DynamicObjectCollection billEntry = (DynamicObjectCollection) materialReqOutBill.get("billentry");

        result.put("success", true);
        result.put("message", ResManager.loadKDString("匹配规则出库成功。", "InvMatchingRuleOutHelperNew_2", "scmc-mm-mdc", new Object[0]));
        // Results are paired with entries by index, so entryInfoList must be in the same order and
        // of the same length as tbillEntrys.
        for (int i = 0; i < entryInfoList.size(); i++) {
            Map<String, Object> entryInfo = entryInfoList.get(i);
            if (!entryInfo.isEmpty()) {
                buildEntrys(billEntry, tbillEntrys.get(i), entryInfo);
            } else {
                DynamicObject dynamicObject = tbillEntrys.get(i);
                // The seq numbering continues from the rows already built. For example, an entry
                // expanded into three rows takes seq 1 to 3, and the next unmatched entry gets seq
                // 4. The original entry object is renumbered and reused, not copied.
                int seq = billEntry.size() + 1;
                dynamicObject.set("seq", seq);
                billEntry.add(tbillEntrys.get(i));
            }
        }

        // Runs after all rows exist, because cloned and copied rows may hold these references
        // either as bare ids or as objects.
        getWarehouse(billEntry);
        result.put("result", billEntry);
        return result;
    }

    /**
     * If two entries share a primary key, the later one replaces the earlier.
     */
    private static Map<String, DynamicObject> getEntryMap(DynamicObjectCollection tbillEntrys) {
        Map<String, DynamicObject> entryMap = new HashMap<>(16);
        for (DynamicObject entry : tbillEntrys) {
            entryMap.put(entry.getPkValue().toString(), entry);
        }

        return entryMap;
    }

    private static void getWarehouse(DynamicObjectCollection billEntry) {
        //加载仓库相关信息
        setDynamicObject(billEntry, "warehouse", "bd_warehouse", "status,enable,name,number,isopenlocation,entryentity,entryentity.location");
        setDynamicObject(billEntry, "location", "bd_location", "name,number");
        setDynamicObject(billEntry, "lot", "bd_lot", "number");
    }

    private static void setDynamicObject(DynamicObjectCollection billEntry, String name, String number, String query) {
        // Only the keys matter: the null values make the map serve as a set of ids for the filter.
        Map<Long, DynamicObject> wareHouse = new HashMap<>(billEntry.size());
        for (DynamicObject billEntryDym : billEntry) {
            // The field may hold a loaded DynamicObject or a raw id, so both forms are reduced to
            // a long id.
            wareHouse.put(
                    billEntryDym.get(name) instanceof DynamicObject ? ((Long) ((DynamicObject) billEntryDym.get(name)).getPkValue()).longValue():billEntryDym.getLong(name),
                    null);
        }

        QFilter filter = new QFilter("id", "in", wareHouse.keySet());
        // One cached query per reference type, selecting only the listed properties.
        Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache(number, query, new QFilter[] {filter});
        for (DynamicObject billEntryDym : billEntry) {
            // Each field is replaced by the loaded object, and an id with no loaded row sets the
            // field to null.
            billEntryDym.set(name,
                    loads.get(billEntryDym.get(name) instanceof DynamicObject ? ((Long) ((DynamicObject) billEntryDym.get(name)).getPkValue()).longValue(): billEntryDym.getLong(name)));
        }

    }

    /**
     * 构建单据分录
     * @param insertEntryInfo 倒冲单据分录信息
     */
    private static void buildEntrys(DynamicObjectCollection billEntry, DynamicObject srcEntry, Map<String, Object> insertEntryInfo) {
        // New rows are numbered after any rows already in the target collection.
        int seq = billEntry.size() + 1;
        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntryInfo.get("entryInfo");
        logger.info("倒冲自动匹配规则出库结果:" + entryInfoList);
        //扩散成多条分录
        int size = entryInfoList.size();
        for (int i = 0; i < size; i++) {
            // Each match row gets its own clone of the source entry. Base and second-unit
            // quantities are then zeroed so that values from the source are not kept if
            // recalculation stops early.
            DynamicObject newEntry = (DynamicObject) OrmUtils.clone(srcEntry, false, true);
            clearInvField(newEntry);
            newEntry.set("seq", seq);

            Map<String, Object> entryInfo = entryInfoList.get(i);
            for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
                // These keys are skipped, so identity, material and units stay as cloned from the
                // source entry. Every other key overwrites the clone, and where a matching "_id"
                // property exists it receives the same value.
                String strs = "entryId,invaccId,material,unit,baseunit";
                if (Arrays.asList(strs.split(",")).contains(m.getKey())) {
                    continue;
                }
                newEntry.set(m.getKey(), m.getValue());
                if(newEntry.containsProperty(m.getKey()+"_id")){
                    newEntry.set(m.getKey()+"_id",m.getValue());
                }
            }
            //设置基本数量和辅助数量
            setBaseAuxQty(newEntry);
            billEntry.add(newEntry);
            seq = seq + 1;
        }
    }

    private static void clearInvField(DynamicObject newEntry) {
        newEntry.set("baseqty", BigDecimal.ZERO);
        newEntry.set("qtyunit2nd", BigDecimal.ZERO);
    }

    /**
     * 设置基本数量,辅助数量
     */
    private static void setBaseAuxQty(DynamicObject newEntry) {
        // The checks run in order and each failure only logs and returns. Base and second-unit
        // quantities then stay at the zero set by clearInvField.
        int seq = newEntry.getInt("seq");

        DynamicObject materialInfo = newEntry.getDynamicObject("material");
        if (materialInfo == null) {
            logger.info(String.format("第%s行物料库存信息为空,无法计算基本数量和数量", seq));
            return;
        }
        // Conversions use the material's "masterid" object, not the entry's material field itself.
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        if (material == null) {
            logger.info(String.format("第%s行物料为空,无法计算基本数量和数量", seq));
            return;
        }
        BigDecimal qty = newEntry.getBigDecimal("qty");
        DynamicObject unit = newEntry.getDynamicObject("unit");
        DynamicObject baseUnit = newEntry.getDynamicObject("baseunit");
        if (unit == null || baseUnit == null) {
            logger.info(String.format("第%s行计量单位或基本单位为空,无法计算基本数量和数量", seq));
            return;
        }

        // 基本单位数量
        BigDecimal baseUnitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(), (Long) baseUnit.getPkValue(), cacheMap);
        // A missing or zero unit-to-base rate stops processing before any quantity is written.
        if (baseUnitRate == null || BigDecimal.ZERO.compareTo(baseUnitRate) == 0) {
            logger.info(String.format("第%s行计量单位-基本单位换算率为空或者为0", seq));
            return;
        } else {
            BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
            newEntry.set("baseqty", baseQty);

            DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
            // The second-unit quantity is computed from baseQty, not from qty. It is skipped when
            // the material has no auxptyunit or when baseQty is zero.
            if (auxptyUnit != null && BigDecimal.ZERO.compareTo(baseQty) != 0) {
                // 辅助单位数量
                BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue(), cacheMap);
                if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
                    logger.info(String.format("第%s行基本单位-辅助单位换算率为空或者为0", seq));
                } else {
                    BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
                    newEntry.set("qtyunit2nd", qtyUnit2nd);
                }
            } else {
                logger.info(String.format("第%s行辅助单位为空或者基本数量为0", seq));
            }
        }

    }
}
