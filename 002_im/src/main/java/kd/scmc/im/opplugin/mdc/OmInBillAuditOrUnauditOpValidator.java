/*
 * Blocks unaudit or deletion of inbound bills when any of their entries already serves as source
 * entry of a downstream bill. validate gathers every entry id in the batch and runs one query
 * against the downstream entity chosen from the current entity key. The hits are indexed by source
 * entry id. checkBill then reports, per bill, the rows found in that index. Other operation keys
 * pass without checks.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.collections4.MapUtils;

public class OmInBillAuditOrUnauditOpValidator extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("OmInBillAuditOrUnauditOpValidator", "validate")) {

        String operationKey = this.getOperateKey();
        if("unaudit".equals(operationKey) || "delete".equals(operationKey)) {

            Set<Long> srcBillEntryId = new HashSet<>(16);

            for(int i = 0; i < this.dataEntities.length; ++i) {
                DynamicObjectCollection entryCol = this.dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
                for (DynamicObject object : entryCol) {
                    srcBillEntryId.add(object.getLong("id"));
                }
            }
            // 保存分录行数对应的库存组件清单信息对象
            Map<Long, Map<String, Object>> mftProOrder = getMftProOrderByIds(srcBillEntryId);

            for(int i = 0; i < this.dataEntities.length; ++i) {
                this.checkBill(this.dataEntities[i], mftProOrder);
            }
        }
        }
    }

    /**
     * Collects the 1-based row numbers of entries found in data and reports them in one error per
     * bill. The three supported entity keys get the same treatment, and any other key passes.
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity, Map<Long, Map<String, Object>> data) {
        List<Integer> unExistList = new ArrayList<>(10);
        // 生产委外生产入库单、工序委外完工入库单
        DynamicObject obj = extendedDataEntity.getDataEntity();
        if ("im_mdc_ominbill".equals(this.getEntityKey()) || "im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entryCol.size(); i++){
                DynamicObject entryObj = entryCol.get(i);
                // The lookup uses the entry's own id, which the query stored under the downstream
                // entry's srcbillentryid.
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                // 判定是否已倒冲
                if (MapUtils.isNotEmpty(map)){
                    unExistList.add(i +1);
                }
            }
            if (!unExistList.isEmpty()){
                // Rows are shown in list form, e.g. rows 2 and 4 give [2, 4].
                String errMsg = String.format(ResManager.loadKDString("第%s行分录已经倒冲，操作失败。", "OmInBillAuditOrUnauditOpValidator_1",
                        "scmc-mm-mdc", new Object[0]), unExistList.toString());
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
            // 生产订单执行单据
        }else if ("im_mdc_mftmanuinbill".equals(this.getEntityKey())){
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entryCol.size(); i++){
                DynamicObject entryObj = entryCol.get(i);
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                // 判定是否已倒冲
                if (MapUtils.isNotEmpty(map)){
                    unExistList.add(i +1);
                }
            }
            if (!unExistList.isEmpty()){
                String errMsg = String.format(ResManager.loadKDString("第%s行分录已经倒冲，操作失败。", "OmInBillAuditOrUnauditOpValidator_1",
                        "scmc-mm-mdc", new Object[0]), unExistList.toString());
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
        }

    }

    /**
     * Returns downstream hits keyed by source entry id. When several downstream entries name the
     * same source, the last row read wins, which does not matter since only presence is checked.
     */
    private Map<Long, Map<String, Object>> getMftProOrderByIds(Set<Long> srcBillEntryId) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);

        String llDEntityKey = getLLDEntityKey();
        if (StringUtils.isEmpty(llDEntityKey)) {
            return map;
        }

        // 查询以这些分录为源单分录的下游单据
        String algoKey = "getMftProOrderByIds";
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcBillEntryId);

        String selectProperties = "id,billentry.srcbillentryid";

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, llDEntityKey, selectProperties, new QFilter[]{filter}, "");
        try {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> entryMap = new HashMap<>(8);
                entryMap.put("id", row.getString("id"));
                entryMap.put("billentry.srcbillentryid", row.getLong("billentry.srcbillentryid"));
                map.put(row.getLong("billentry.srcbillentryid"), entryMap);
            }
        } finally {
            // Closed in finally so the data set is released even if reading a row fails.
            dataSet.close();
        }

        return map;
    }

    /**
     * Maps the inbound bill entity to the downstream entity that references its entries; the empty
     * result makes the caller skip the query.
     */
    private String getLLDEntityKey() {

        if ("im_mdc_mftmanuinbill".equals(this.getEntityKey())) {
            return "im_mdc_mftproorder";
        }else if ("im_mdc_ominbill".equals(this.getEntityKey())) {
            return "im_mdc_omproorder";
        }else if ("im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            return "im_mdc_omoutbill";
        }
        return "";
    }



}
