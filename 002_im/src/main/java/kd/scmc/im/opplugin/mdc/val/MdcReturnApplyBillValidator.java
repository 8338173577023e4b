/*
 * Checks return-apply bills before an operation runs. It first groups each entry line's main bill
 * id by the main bill entity named on that line, then reads those main bills with one query per
 * entity. It then checks every line against the results. For "submit" and "audit", the line's
 * material must have enabled, status-C manufacturing info for the bill's organization, and its
 * main bill must exist with status C. For any operation, the applied and approved quantities must
 * be above zero. Each line adds at most one error, attached to its own bill.
 */
package kd.scmc.im.opplugin.mdc.val;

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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

import org.apache.commons.collections4.CollectionUtils;

public class MdcReturnApplyBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The operation key decides which checks run; only "submit" and "audit" trigger the
        // material and main-bill checks below.
        String operate = getOperateKey();
        this.doValidate(operate);
    }

    private void doValidate(String operate) {
        // Flat set of every line's main bill id across all bills, used only for the early exit
        // below.
        Set<Long> mainBillIds = new HashSet<>(16);
        // The main bill ids of each main bill entity, so that each id is looked up in its own table.
        Map<String, Set<Long>> mainBillIdsByEntity = new HashMap<>(4);
        for (int i = 0; i < this.dataEntities.length; i++) {//整单循环
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j=0;j<obj.getDynamicObjectCollection("billentry").size();j++) {
                DynamicObject entryObj  = obj.getDynamicObjectCollection("billentry").get(j);
                Long mainBillId = entryObj.getLong("mainbillid");
                mainBillIdsByEntity.computeIfAbsent(entryObj.getString("mainbillentity"), k -> new HashSet<>(16)).add(mainBillId);
                mainBillIds.add(mainBillId);
            }
        }
        // The exit needs every line in the whole batch to carry id 0, and then no check runs at
        // all, not even the quantity checks. With ids {0, 101} the checks run, and on submit or
        // audit the id-0 lines find no main bill and get the missing-list error. An empty batch
        // does not exit, but its loops find nothing to check.
        if (mainBillIds.size() == 1 && mainBillIds.contains(0L)) {
            // 如果主单id为0，则不作判断
            return;
        }
        Map<Object, Map<String, Object>> mftStock = new HashMap<>(16);//获取主单单据状态及编号的map
        // Lines whose entity name is null or empty are never queried, so on submit or audit they
        // find no main bill below. Results from all entities are merged into one map keyed by id.
        mainBillIdsByEntity.forEach((entity, ids) -> {
            if (entity != null && !entity.isEmpty()) {
                mftStock.putAll(getMftStockByIds(ids, entity));
            }
        });
        for (int i = 0; i < this.dataEntities.length; i++) {//整单循环
            DynamicObject obj = this.dataEntities[i].getDataEntity();
            for (int j=0;j<obj.getDynamicObjectCollection("billentry").size();j++) {
                DynamicObject entryObj  = obj.getDynamicObjectCollection("billentry").get(j);
                Long mainBillId = entryObj.getLong("mainbillid");
                DynamicObject bdmaterial = entryObj.getDynamicObject("materielmasterid");
                if (("submit".equals(operate) || "audit".equals(operate))) {
                      // 判断是否存在物料&&物料与组织有效生产组织
                    if(null!=bdmaterial) {
                        DynamicObject org = obj.getDynamicObject("org");
                        // Starts from the base-data filter for the bill's organization, then
                        // narrows it to this material's record that is enabled and has status C.
                        QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(org.getPkValue().toString()));
                        mftmaterialFilter.and(new QFilter("masterid", "=", bdmaterial.get("id")));
                        mftmaterialFilter.and(new QFilter("enable", "=", "1"));
                        mftmaterialFilter.and(new QFilter("status", "=", "C"));
                        DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{mftmaterialFilter});
                        if (null == mftmaterial) {
                            String format = String.format(
                                    ResManager.loadKDString("生产组织未创建第%1$s行物料明细%2$s的物料生产信息。",
                                            "MdcReturnApplyBillValidator_0", "scmc-mm-mdc", new Object[0]),
                                    entryObj.getInt("seq"), entryObj.getString("materialname"));
                            addErrorMessage(this.dataEntities[i], format);
                            // Skipping here drops the remaining checks for this line, quantities
                            // included, so a line reports only its first problem.
                            continue;
                        }
                    }

                    // Map keys are Long ids read from the query, so the lookup matches the line's
                    // Long main bill id by value.
                    Map<String, Object> stockInfo = mftStock.get(mainBillId);
                    if (stockInfo == null) {
                        String format = String.format(
                                ResManager.loadKDString("未生成对应的组件清单。",
                                        "MdcReturnApplyBillValidator_5", "scmc-mm-mdc", new Object[0])
                        );
                        addErrorMessage(this.dataEntities[i], format);
                        continue;
                    }
                    // Any main bill status other than C blocks the operation. The message names
                    // the main bill number and the operation's display text from OperateEnum.
                    if (mainBillId.equals(stockInfo.get("id")) && !"C".equals(stockInfo.get("billstatus"))) {
                        String format = String.format(
                                ResManager.loadKDString("%1$s：对应的组件清单未审核，%2$s失败。",
                                        "MdcReturnApplyBillValidator_2", "scmc-mm-mdc", new Object[0]),
                                stockInfo.get("billno"), OperateEnum.getValue(operate));
                        addErrorMessage(this.dataEntities[i], format);
                        continue;
                    }
                }

                // The quantity checks run for every operation. The approved quantity is checked
                // only when the applied quantity is positive. For example, qty 5 with auditqty 0
                // gives the approved-quantity message, while qty 0 reports only the
                // applied-quantity one.
                if (entryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
                    String format = String.format(
                            ResManager.loadKDString("%1$s：请填写“物料明细”第%2$s行“申请数量”。",
                                    "MdcReturnApplyBillValidator_3", "scmc-mm-mdc", new Object[0]),
                            obj.get("billno"), entryObj.get("seq"));
                    addErrorMessage(this.dataEntities[i], format);
                } else if (entryObj.getBigDecimal("auditqty").compareTo(BigDecimal.ZERO) <= 0) {
                    String format = String.format(
                            ResManager.loadKDString("%1$s：请填写“物料明细”第%2$s行“核准数量”。",
                                    "MdcReturnApplyBillValidator_4", "scmc-mm-mdc", new Object[0]),
                            obj.get("billno"), entryObj.get("seq")
                            );
                    addErrorMessage(this.dataEntities[i], format);
                }
            }

        }

    }

    /**
     * Reads the main bills of one entity by id and returns a map from id to a small map holding
     * id, billno and billstatus. The two transaction type fields in the select list are read but
     * not copied. An empty id set returns an empty map without querying.
     */
    public static Map<Object, Map<String, Object>> getMftStockByIds(Set<Long> mainBillIds,String mainbillentity) {
        String algoKey = "queryPomMftStock";
        Map<Object, Map<String, Object>> mftStockMap = new HashMap<>(mainBillIds.size());
        if (CollectionUtils.isEmpty(mainBillIds)) {
            return mftStockMap;
        }
        QFilter filter = new QFilter("id", "in", mainBillIds);
        // The try-with-resources closes the DataSet once reading ends, also when an exception is
        // thrown.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, mainbillentity,
                "id,billno,billstatus,transactiontypeid.producttype,transactiontypeid.isoffrequpdatestock",
                new QFilter[]{filter}, "")){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> billInfo = new HashMap<>(16);
                billInfo.put("id", row.getLong("id"));
                billInfo.put("billno", row.getString("billno"));
                billInfo.put("billstatus", row.getString("billstatus"));

                mftStockMap.put(row.getLong("id"), billInfo);
            }
        }

        return mftStockMap;
    }
}
