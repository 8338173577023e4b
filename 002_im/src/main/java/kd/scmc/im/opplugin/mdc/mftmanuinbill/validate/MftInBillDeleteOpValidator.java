/*
 * Blocks deleting bills whose entries are already named as a source entry by an im_mdc_mftproorder
 * record. validate collects the id of every entry across all bills in the batch.
 * getMftProOrderByIds fetches, in a single query, the im_mdc_mftproorder rows whose
 * billentry.srcbillentryid is one of those ids. checkBill then looks up each bill's entries in
 * that result. A bill with matches gets one error listing its matching row numbers, and a bill
 * with no match passes.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill.validate;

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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 *
 * 生产入库单删除操作校验
 *
 */
public class MftInBillDeleteOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The validator does nothing unless the operation key is exactly delete; any other key
        // returns before any query is made.
        String operationKey = this.getOperateKey();
        if (!"delete".equals(operationKey)) {
            return;
        }

        // 存放所有单据分录id
        Set<Long> entryIds = new HashSet<>(16);
        // Entry ids from every bill go into one set first, so the lookup runs as one query for the
        // whole batch rather than once per bill.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection entryColl = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryColl) {
                entryIds.add(entry.getLong("id"));
            }
        }
        Map<Long, Map<String, Object>> mftProOrderByIds = this.getMftProOrderByIds(entryIds);

        for (int i = 0; i < this.dataEntities.length; i++) {
            checkBill(this.dataEntities[i], mftProOrderByIds);
        }

    }

    /**
     *校验单据中分录是否已经倒冲
     * @param extendedDataEntity   单据数据
     * @param data                来源分录id对应的倒冲单数据 Map<来源分录id,Map<字段,值>>
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity,Map<Long, Map<String, Object>> data) {

        // Holds 1-based row numbers of matched entries; matches at the first and third entries
        // give the list [1, 3], which List.toString puts into the message as "[1, 3]".
        List<Integer> unExistList = new ArrayList<>(10);
        DynamicObject obj = extendedDataEntity.getDataEntity();

        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            // 获取倒冲单数据 Map<字段,值>
            Map<String, Object> map = data.get(entryObj.getLong("id"));
            if (MapUtils.isNotEmpty(map)) {
                unExistList.add(i + 1);

            }
        }

        if (!unExistList.isEmpty()) {
            // 第%s行分录已经倒冲，操作失败。
            String errMsg = String.format(
                    ResManager.loadKDString("第%s行分录已经倒冲，操作失败。", "MftInBillDeleteOpValidator_0", "scmc-mm-mdc", new Object[0]),
                    unExistList.toString());
            // A bill gets at most one error however many of its rows match, and bills without
            // matches get none.
            this.addErrorMessage(extendedDataEntity, errMsg);
        }

    }

    /**
     * 获取倒冲单数据
     *
     * @param srcBillEntryId 入库单分录id
     * @return map
     */
    private Map<Long, Map<String, Object>> getMftProOrderByIds(Set<Long> srcBillEntryId) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        String algoKey = "MftInBillDeleteOpValidator.getMftProOrderByIds";
        // Selects im_mdc_mftproorder rows whose entry's srcbillentryid is one of the given inbound
        // entry ids.
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcBillEntryId);
        //使用QueryServiceHelper.queryDataSet来查询单据数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftproorder",
                "id,billentry.srcbillentryid", new QFilter[] {filter }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                Map<String, Object> map1 = new HashMap<>(8);
                map1.put("id", row.getString("id"));
                map1.put("billentry.srcbillentryid", row.getLong("billentry.srcbillentryid"));
                // Keyed by source entry id; when several rows share one, the last row read
                // replaces the earlier ones, which leaves checkBill unchanged because it only
                // tests for a non-empty value.
                map.put(row.getLong("billentry.srcbillentryid"), map1);
            }
        }
        return map;
    }

}
