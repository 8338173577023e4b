/*
 * Blocks deleting receipt bills whose entries are already named as source entries by
 * im_mdc_omoutbill rows. validate collects the entry ids of every bill in the batch, and
 * getMftProOrderByIds runs one query for all of them, mapping each referenced id to its row.
 * checkBill then reports, for each bill, which entry positions were found in that map.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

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
 * 该校验器判断入库单分录是否已被im_mdc_omoutbill单据关联（已倒冲），如果已关联，不能删除
 */
public class OmInBillDeleteOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operationKey = this.getOperateKey();
        // Every operation other than delete returns without checking.
        if (!"delete".equals(operationKey)) {
            return;
        }
        // 入库单分录ID
        Set<Long> entryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryColl) {
                entryIds.add(entry.getLong("id"));
            }
        }
        // 查询im_mdc_omoutbill是否存在分录行关联入库单分录行，如果存在，提示，不允许删除入库单
        Map<Long, Map<String, Object>> mftProOrderByIds = this.getMftProOrderByIds(entryIds);
        for (int i = 0; i < dataEntities.length; i++) {
            this.checkBill(dataEntities[i], mftProOrderByIds);
        }
    }

    /**
     * 校验当前单据
     *
     * @param extendedDataEntity 当前要删除的单据
     * @param data 关联的im_mdc_omoutbill数据
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity, Map<Long, Map<String, Object>> data) {
        List<Integer> seqLs = new ArrayList<>(10);
        DynamicObject obj = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = entryCol.get(i);
            Map<String, Object> map = data.get(entryObj.getLong("id"));
            if (MapUtils.isNotEmpty(map)) {
                // Positions are 1-based indexes in the entry collection, e.g. matches at the first
                // and third entries give [1, 3] in the message.
                seqLs.add(i + 1);
            }
        }
        if (!seqLs.isEmpty()) {
            String errMsg = String.format(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u5df2\u7ecf\u5012\u51b2\uff0c\u64cd\u4f5c\u5931\u8d25\u3002",
                "OmInBillDeleteOpValidator_0", "scmc-mm-mdc", new Object[0]),
                seqLs.toString());
            // All referenced positions of one bill go into a single error message.
            this.addErrorMessage(extendedDataEntity, errMsg);
        }
    }

    /**
     * 根据来源分录ID，查询im_mdc_omoutbill
     *
     * @param srcBillEntryId 来源分录ID
     * @return map key为来源分录ID，value为字段名称与字段数据
     */
    private Map<Long, Map<String, Object>> getMftProOrderByIds(Set<Long> srcBillEntryId) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        String algoKey = "OmInBillDeleteOpValidator.getMftProOrderByIds";
        QFilter filter = new QFilter("billentry.srcbillentryid", "in", srcBillEntryId);
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omoutbill",
            "id,billentry.srcbillentryid", new QFilter[] {filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> data = new HashMap<>(8);
                data.put("id", row.getString("id"));
                data.put("billentry.srcbillentryid", row.getLong("billentry.srcbillentryid"));
                // When several outbill entries name the same source entry, the later row replaces
                // the earlier one; checkBill only uses whether the key is present.
                map.put(row.getLong("billentry.srcbillentryid"), data);
            }
        }
        return map;
    }
}
