/*
 * Checks demand outbound bills before audit and unaudit, reporting problems row by row instead of
 * stopping at the first one. validate first reads every "billentry" row, sorting main-bill entry
 * ids and work-order entry ids by the row's mainbillentity (pom_mftstock or pom_mrostock). It then
 * loads work-order entry details from pom_mftorder and pom_mroorder into one map keyed by entry id
 * text. The operation key then picks checkAudit or checkPomMftOrder. Each error is attached to its
 * bill with a one-based row number.
 */
package kd.scmc.im.opplugin.mdc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 需求出库单审核、反审核操作校验器
 * </p>
 */
public class MFTReqOutBillValidator extends AbstractValidator {

    // 所有校验，根据不同的操作去做不同的校验
    @Override
    public void validate() {
        // The trace span is closed by try-with-resources however validate ends.
        try (TraceSpan mdcMfTReqOutBillValidatorTrace = Tracer.create("MFTReqOutBillValidator", "validate")) {

            // Only "audit" and "unaudit" lead to checks; any other key still runs the collection
            // and the query but adds no errors.
            String operate = this.getOperateKey();

            // 生产工单分录ID集合 pom_mftorder
            Set<Long> manuEntryId = new HashSet<>(16);

            // 工单分录ID集合 pom_mroorder
            Set<Long> mroManuEntryId = new HashSet<>(16);

            // 主单分录ID pom_mftstock
            Set<Long> mainBillEntryId = new HashSet<>(16);

            // 主单分录ID pom_mrostock
            Set<Long> mroMainBillEntryId = new HashSet<>(16);

            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                DynamicObject entryObj;
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // An isadd row with mainbillentryid 0 still qualifies and adds 0 to the set.
                    // Rows whose mainbillentity is neither value are skipped, so their work order
                    // is not queried and audit later reports it as missing unless another row
                    // brought in the same id.
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            manuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                            mroManuEntryId.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }
            }

            //获取生产工单 生产工单分录ID为key，生产工单相关信息为value
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
            // Both queries share one key space, so if an entry id string came back from both
            // entities, the pom_mroorder row would replace the pom_mftorder row.
            mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));

            switch (operate) {
                //审核时的校验
                case "audit":
                    checkAudit(mainBillEntryId, mroMainBillEntryId, mftOrder);
                    break;
                // The unaudit case falls through into the empty default, which adds nothing after
                // checkPomMftOrder.
                case "unaudit":
                    checkPomMftOrder(mftOrder);
                default:
            }
        }
    }

    /**
     * Runs the audit checks for each row in order: work order set, work order found, order status
     * "C", business status, then the quantity limit against the component list. Each of the first
     * three failures skips the rest of that row.
     */
    private void checkAudit(Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId, Map<String, Map<String, String>> mftOrder) {

        //主单是生产组件清单时，处理内容
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
        // Component-list data for both main entities is merged into one map, later looked up by
        // the row's mainbillentryid as text.
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));

        // For bills that are not virtual, an order entry with any of these business statuses
        // blocks audit; the message calls them suspended or closed.
        Set<String> orderBizStatus = Sets.newHashSet("B", "C", "D");
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObject entryObj;
            Map<String, String> manuObj;
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // A zero manubillid means the row has no work order, so nothing else about the row
                // can be checked.
                if (0 == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空，请检查数据的正确性。", "MFTReqOutBillValidator_14", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                // The key matches getMftOrder, which stores each entry under treeentryentity.id
                // read as a string.
                manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。", "MFTReqOutBillValidator_15", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不为审核状态，不允许审核。", "MFTReqOutBillValidator_16", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                String bizStatus = manuObj.get("bizstatus");
                // There is no continue here, so a row with a blocked business status still goes on
                // to the quantity check and can get a second error.
                if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单业务状态为：挂起/关闭，不允许审核。", "MFTReqOutBillValidator_17", "scmc-mm-mdc", new Object[0]), j + 1));
                }

                // If the inventory scheme has no transceiver type, both the source check and the
                // quantity check are skipped for this row.
                DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                if (transObj != null) {
                    // The type is reloaded from cache so that its bizdirection and transceiver
                    // fields can be read below.
                    transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                    // 主单内容为组件清单时，进行补料数量和实发数量的校验
                    if (null != entryObj.getString("mainbillentity") && !"".equals(entryObj.getString("mainbillentity"))) {
                        Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        // With no component-list data for this row, no quantity limit is applied.
                        if (null != stockObj) {
                            BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
                            BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
                            BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");

                            // 判断领料发料出库单的校验（排除退料出库单）
                            if (!("B".equals(stockObj.get("stockentry.overissuecontrl"))
                                    && "0".equals(transObj.getString("bizdirection"))
                                    && "1".equals(transObj.getString("transceiver")))) {
                                // The limit applies only when negatives are not allowed
                                // (Boolean.FALSE, so a null flag does not match), bizdirection is
                                // "1" and transceiver is "0". The outer condition has already
                                // excluded overissuecontrl "B" with bizdirection "0" and
                                // transceiver "1". Example: baseqty 5, rejQty 3, feedQty 2 gives 5
                                // + 3 - 2 = 6, which is more than actQty 5, so an error is added;
                                // with actQty 6 the row passes.
                                if (Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
                                        && "1".equals(transObj.getString("bizdirection"))
                                        && "0".equals(transObj.getString("transceiver"))
                                        && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty)
                                        .compareTo(actQty) > 0) {
                                    // Quantities are shown with trailing zeros stripped, so 5.000
                                    // appears as 5.
                                    this.addErrorMessage(this.dataEntities[i],
                                            String.format(ResManager.loadKDString(
                                                    "第[%1$s]行分录退料数量[%2$s]-组件清单补料数量[%3$s]"
                                                            + "超过组件清单实发数量[%4$s]，不允许审核。",
                                                    "MFTReqOutBillValidator_19", "scmc-mm-mdc", new Object[0]),
                                                    j + 1,
                                                    entryObj.getBigDecimal("baseqty").stripTrailingZeros()
                                                            .toPlainString(),
                                                    rejQty.stripTrailingZeros().toPlainString(),
                                                    feedQty.stripTrailingZeros().toPlainString(),
                                                    actQty.stripTrailingZeros().toPlainString()));
                                }
                            }
                        }
                    } else {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录来源单据为空，请检查数据的正确性。", "MFTReqOutBillValidator_18", "scmc-mm-mdc", new Object[0]), j + 1));
                    }
                }
            }
        }
    }

    /**
     * Runs the unaudit checks, with the same three leading row checks as audit. It then requires
     * the order entry's business status "A" and plan status "C"; failing either one adds an error
     * naming the bill type, order number and order row.
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {

        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            DynamicObject entryObj;
            Map<String, String> manuObj;
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                entryObj = (obj.getDynamicObjectCollection("billentry")).get(j);
                if (0 == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空,请检查数据的正确性。", "MFTReqOutBillValidator_20", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。", "MFTReqOutBillValidator_15", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }
                if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不为审核状态,不允许审核。", "MFTReqOutBillValidator_21", "scmc-mm-mdc", new Object[0]), j + 1));
                    continue;
                }

                //反审核时状态校验
                if (!StringUtils.equals("A", manuObj.get("bizstatus"))
                        || !StringUtils.equals("C", manuObj.get("planstatus"))) {
                    // BillTypeEnum.getValue(this.entityKey) fills both the first and the last
                    // placeholder, so the bill type name appears twice in the message.
                    String format = String.format(ResManager.loadKDString(
                            "%1$s对应的生产工单%2$s第%3$s行的计划状态不为下达"
                                    + "且业务状态不为正常，%4$s反审核失败。",
                            "MFTReqOutBillValidator_22", "scmc-mm-mdc", new Object[0]),
                            BillTypeEnum.getValue(this.entityKey), manuObj.get("billno"),
                            manuObj.get("seq"), BillTypeEnum.getValue(this.entityKey));
                    this.addErrorMessage(this.dataEntities[i], format);
                }
            }
        }
    }

    /**
     * 获取工单信息
     *
     * @param manuEntryId 工单分录ID
     * @param entity      工单实体标识
     * @return Map<String, Map < String, String>>
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {

        // algoKey only labels the DataSet query; it does not change which rows come back.
        String algoKey = "queryMftOrder";
        // More fields are selected than are copied into the result map; only id, billno,
        // billstatus, entry id, seq, bizstatus and planstatus are kept.
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material," +
                "treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty," +
                "treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty," +
                "treeentryentity.bizstatus,treeentryentity.planstatus";
        Map<String, Map<String, String>> map = new HashMap<>(256);

        // One "in" filter on the entry id set fetches every requested order entry in a single
        // query.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        // The DataSet is closed by try-with-resources once the rows have been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            Row row;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                Map<String, String> orderInfo = new HashMap<>(16);
                orderInfo.put("id", row.getString("id"));
                orderInfo.put("billno", row.getString("billno"));
                orderInfo.put("billstatus", row.getString("billstatus"));
                orderInfo.put("treeentryentity.id", row.getString("treeentryentity.id"));
                orderInfo.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                orderInfo.put("planstatus", row.getString("treeentryentity.planstatus"));

                //解析明细行数
                orderInfo.put("seq", row.getString("treeentryentity.seq"));
                // Each result row is one order entry, so the key is the entry id, not the order
                // id; a repeated entry id would keep the last row read.
                map.put(row.getString("treeentryentity.id"), orderInfo);
            }
        }
        // A mutable HashMap is returned, which lets validate merge the second entity's results
        // into the first with putAll.
        return map;
    }
}
