/*
 * Enforces save rules for inventory-scheme records inside onAddValidators by throwing
 * KDBizException directly rather than registering a validator, so the first failing record stops
 * the operation. When the inbound or outbound update flag is set, both that direction's type entry
 * and status entry must be non-empty. Each type row must also hold a type, an owner type and a
 * keeper type. After that, every record is checked for a linked business type that appears twice.
 */
package kd.scmc.im.opplugin.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;

public class InvSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // 入库校验
            if(entity.getBoolean("isinupdate")){
                // A size of 0 gives false, so an empty entry makes the flag false.
                boolean isInvTypeNotEmpty = entity.getDynamicObjectCollection("invtypeentry").size() == 0 ? false : true;

                boolean isInvStatusNotEmpty = entity.getDynamicObjectCollection("invstatusentry").size() == 0 ? false : true;

                // Both the type entry and the status entry are required; if either is empty,
                // message _0 is thrown.
                boolean isAllNotEmpty = isInvStatusNotEmpty && isInvTypeNotEmpty;
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。", "InvSchemeSaveOp_0", "scmc-im-opplugin"));
                }

                DynamicObjectCollection invTypeEntryS = entity.getDynamicObjectCollection("invtypeentry");
                for(DynamicObject invTypeEntry: invTypeEntryS){
                    DynamicObject invType = invTypeEntry.getDynamicObject("invtype");
                    String ownerType1 = invTypeEntry.getString("ownertype1");
                    String keeperType1 = invTypeEntry.getString("keepertype1");
                    // Checks each type row; a missing type, or an empty owner-type or keeper-type
                    // string, throws the same message. Status rows are checked only for being
                    // present, not field by field.
                    isAllNotEmpty = invType != null && StringUtils.isNotEmpty(ownerType1) && StringUtils.isNotEmpty(keeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。", "InvSchemeSaveOp_0", "scmc-im-opplugin"));
                    }
                }

            }

            // 出库校验
            if(entity.getBoolean("isoutupdate")){
                // Mirrors the inbound checks using the out-prefixed entry and field keys, and
                // throws message _1 on failure.
                boolean isOutInvTypeNotEmpty = entity.getDynamicObjectCollection("outinvtypeentry").size() == 0 ? false : true;

                boolean isOutInvStatusNotEmpty = entity.getDynamicObjectCollection("outinvstatusentry").size() == 0 ? false : true;

                boolean isAllNotEmpty = isOutInvTypeNotEmpty && isOutInvStatusNotEmpty;
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。", "InvSchemeSaveOp_1", "scmc-im-opplugin"));
                }

                DynamicObjectCollection outInvTypeEntryS = entity.getDynamicObjectCollection("outinvtypeentry");
                for(DynamicObject outInvTypeEntry: outInvTypeEntryS){
                    DynamicObject outInvType = outInvTypeEntry.getDynamicObject("outinvtype");
                    String outOwnerType1 = outInvTypeEntry.getString("outownertype1");
                    String outKeeperType1 = outInvTypeEntry.getString("outkeepertype1");
                    isAllNotEmpty = outInvType != null && StringUtils.isNotEmpty(outOwnerType1) && StringUtils.isNotEmpty(outKeeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。", "InvSchemeSaveOp_1", "scmc-im-opplugin"));
                    }
                }
            }
            // Runs for every record, whether or not either update flag is set.
            checkReptOfBiztype(entity);// 校验关联业务类型
        }
    }

    /**
     * Keeps a list per business-type id and adds one element each time that id appears, so a
     * second occurrence makes the size 2 and throws. For example, ids 5, 7, 5 pass the first two
     * rows and fail on the third. Null rows are skipped.
     */
    private void checkReptOfBiztype (DynamicObject entity){// 校验关联业务类型是否重复
        DynamicObjectCollection bitypeEntry = entity.getDynamicObjectCollection("bitypeentry");
        Long bitypeId = null;
        Map<Long, List<Long>> bitypeIdToCount = new HashMap<>(10);
        for (DynamicObject bitype : bitypeEntry) {
            if(bitype == null){
                continue;
            }
            bitypeId = bitype.getLong("biztype.id");

            if(! bitypeIdToCount.containsKey(bitypeId)){
                bitypeIdToCount.put(bitypeId, new ArrayList<>(10));
            }

            List<Long> invTypeIdCount = bitypeIdToCount.get(bitypeId);
            invTypeIdCount.add(bitypeId);

            if(invTypeIdCount.size() > 1){
                throw new KDBizException(ResManager.loadKDString("关联业务类型维护重复，请检查。",
                        "InvSchemeSaveOpReptOfBiztype", "scmc-im-opplugin"));
            }
        }
    }
}
