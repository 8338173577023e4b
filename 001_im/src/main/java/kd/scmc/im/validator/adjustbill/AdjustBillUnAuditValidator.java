/*
 * Blocks un-auditing an adjustment-type bill once the inspection bill (entity im_invinspectbill)
 * it was generated from has moved on. For each bill, validate reloads it and walks its upstream
 * link nodes to find the first source row whose table belongs to that inspection entity. It then
 * loads that inspection bill's entries and runs two independent checks. One looks for a downstream
 * inspection bill of the same entity linked to those entries, and the other asks a remote business
 * service for a union push record. Each check adds its own message, so one bill can receive both.
 */
package kd.scmc.im.validator.adjustbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.BotpPushHepler;

import org.apache.commons.lang3.BooleanUtils;

public class AdjustBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities == null) {return;}
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            String name = dataEntityType.getName();
            // The bill is reloaded from storage by primary key and entity name; only its id is
            // read afterwards, as the single element of the id array used for link tracking.
            dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), name);
            Long billId = dataEntity.getLong("id");
            List<Long> idList = new ArrayList<>();
            idList.add(billId);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(name, idList.toArray(new Long[0]), operateOption);
            if (!CollectionUtils.isEmpty(bfRowLinkUpNodes)) {
                // 0L means no inspection source has been found yet; a bill that never finds one is
                // skipped with no message.
                Long srcBillId = 0L;
                for (BFRowLinkUpNode row : bfRowLinkUpNodes) {
                    Map<BFRowId, BFRowLinkUpNode> sNodes = row.getSNodes();
                    Iterator<Map.Entry<BFRowId, BFRowLinkUpNode>> iterator = sNodes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<BFRowId, BFRowLinkUpNode> sNode = iterator.next();
                        BFRowId key = sNode.getKey();
                        Long tableId = key.getTableId();
                        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
                        if ("im_invinspectbill".equals(tableDefine.getEntityNumber())) {
                            srcBillId = key.getBillId();
                            // This break leaves only the inner loop over source nodes; the check
                            // below then stops the outer loop, so the first matching source node
                            // met decides srcBillId.
                            break;
                        }
                    }
                    if (!srcBillId.equals(0L)) {
                        break;
                    }
                }
                if (srcBillId.equals(0L)) {
                    continue;
                }
                List<Long> srcIds = new ArrayList<>();
                srcIds.add(srcBillId);
                DynamicObject srcEntity = BusinessDataServiceHelper.loadSingle(srcBillId, "im_invinspectbill");
                DynamicObjectCollection dynamicObjectCollection = srcEntity.getDynamicObjectCollection("billentry");
                // Every entry id of the inspection bill is collected so that the downstream lookup
                // covers all of its rows.
                List<Long> srcEntryIds = new ArrayList<>();
                Map<Long,BigDecimal> matMap = new HashMap<>(8);
                for (DynamicObject objEntity : dynamicObjectCollection) {
                    srcEntryIds.add(objEntity.getLong("id"));
                    DynamicObject material = objEntity.getDynamicObject("material");
                    BigDecimal baseQty = objEntity.getBigDecimal("baseqty");
                    Long masterId = material.getLong("id");
                    if (matMap.containsKey(masterId)) {
                        matMap.put(masterId, baseQty.add(matMap.get(masterId)));
                    } else {
                        matMap.put(masterId, baseQty);
                    }
                }
                //请检单下游是否存在二次请检单，存在不允许反审核
                Map<Long, Long> trackUpBillInfo = BotpPushHepler.getTrackDownBillMap("im_invinspectbill",
                        "billentry", srcIds, srcEntryIds, "im_invinspectbill", "billentry");
                // A non-empty map means at least one inspection entry already has a downstream
                // inspection bill; addMessage does not stop the loop, so the push check below
                // still runs.
                if (!trackUpBillInfo.isEmpty()) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("已二次请检不能反审核。",
                            "AdjustBillUnAuditValidator_0",
                            "scmc-im-opplugin"));
                }
                //一次请检单是否已生成出入库单
                Map<Long, Boolean> pushedMap = invokeUnionPushService(srcBillId);
                // A missing key or a null value counts as not pushed, since BooleanUtils.isTrue
                // returns true only for Boolean.TRUE.
                if (BooleanUtils.isTrue(pushedMap.get(srcBillId))) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("已出库不能反审核。",
                            "AdjustBillUnAuditValidator_1",
                            "scmc-im-opplugin"));
                }
            }

        }
    }


    /**
     * 判断是否下游出入库单是否存在关联关系
     *
     * @param srcBillId
     * @return
     */
    private Map<Long, Boolean> invokeUnionPushService(Long srcBillId) {
        // The remote service receives the inspection entity name and a one-element set holding the
        // source id; the unchecked cast relies on it returning a map keyed by bill id with Boolean
        // values.
        return (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("mpscmm", "msisv", "MsisvUnionPushRecordService", "existUnionPushRecordByRelationObj", new Object[]{"im_invinspectbill", Collections.singleton(srcBillId)});
    }

}
