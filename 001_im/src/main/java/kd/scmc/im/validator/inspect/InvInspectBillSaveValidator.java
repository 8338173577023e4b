/*
 * At save, compares an inspection bill's base quantities with those of the bill it was pushed
 * from, material by material. checkBaseQty finds the source bills through the BOTP tracker and
 * queries their entry rows only when they are delivery notices or return applications. For each
 * material master it builds a running difference: it adds the source quantities of rows marked for
 * inspection, then subtracts this bill's row quantities. Any material left with a nonzero
 * difference gets an error naming the bill, the material and the source bill type.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class InvInspectBillSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(InvInspectBillSaveValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.checkBaseQty(dataEntity);
        }
    }

    private void checkBaseQty(ExtendedDataEntity dataEntity){
        DynamicObject targetObj = dataEntity.getDataEntity();
        Long id = targetObj.getLong("id");
        // 先获取上游业务单据，再校验检验单的“基本数量”与上游单据基本数量是否相等
        String billType = targetObj.getDynamicObjectType().getName();
        // 获取上游单据
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{id});
        // A bill with no tracked source bill has nothing to compare against and passes.
        if(sourceBills.isEmpty()){
            // 没有上游单据不走校验
            return;
        }
        // Only the first source bill type the key set yields is used; ids of any other source type
        // are ignored.
        String sourceBillType = sourceBills.keySet().stream().findFirst().get();
        HashSet<Long> sourceIdSet = sourceBills.get(sourceBillType);
        DynamicObjectCollection sourceBillEntry = null;
        // 仅校验上游为 sm_delivernotice、sm_returnapply 的单据
        if("sm_delivernotice".equals(sourceBillType)
                || "sm_returnapply".equals(sourceBillType)){
            sourceBillEntry = QueryServiceHelper.query(
                    sourceBillType,
                    "billentry.id entryid,billentry.materialmasterid materialmasterid,"
                            + "billentry.baseqty baseqty,billentry.qty qty,billentry.isinspect isinspect",
                    new QFilter[]{
                            new QFilter("id", "in", sourceIdSet)
                    });

        } else {
            return;
        }
        // 获取上游单据实体
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceBillType);

        // 按物料主档汇总基本数量差额
        Map<Long,BigDecimal> entryQtyMap = new HashMap<>(8);
        // 上游单据基本数量
        for (DynamicObject sourceObj : sourceBillEntry) {
            // 未勾选检验，不比较数据
            if(!sourceObj.getBoolean("isinspect")){
                // Rows not marked for inspection are left out of the totals, so a material that
                // appears only on such rows is not checked at all.
                continue;
            }
            Long materialId = sourceObj.getLong("materialmasterid");
            BigDecimal mapBaseQty = entryQtyMap.get(materialId);
            BigDecimal baseQty = sourceObj.getBigDecimal("baseqty");
            if(mapBaseQty!=null){
                mapBaseQty = mapBaseQty.add(baseQty);
            } else {
                // The first row of a material seeds the total, with a null base quantity counted
                // as zero. For example, two rows of 10 and 5 for the same master give 15.
                mapBaseQty = baseQty == null? BigDecimal.ZERO:baseQty;
            }
            logger.info("sourceBill:materialId={},mapBaseQty={}, baseQty={}", materialId, mapBaseQty, baseQty);
            entryQtyMap.put(materialId,mapBaseQty);
        }
        // 待保存单据基本数量
        DynamicObjectCollection invInspectBillEntry = targetObj.getDynamicObjectCollection("billentry");
        for (DynamicObject obj : invInspectBillEntry) {
            // Each row's material is an inventory material record, loaded to read its master id,
            // which is the key the source totals use. One such load happens per row.
            long materialInvId = obj.getDynamicObject("material").getLong("id");
            // 获取库存物料id
            DynamicObject matInv = BusinessDataServiceHelper.loadSingle(materialInvId,
                    obj.getDynamicObject("material").getDynamicObjectType().getName(),
                    "masterid"
            );
            long masterId = matInv.getDynamicObject("masterid").getLong("id");
            BigDecimal mapBaseQty = entryQtyMap.get(masterId);
            // Rows whose master is not among the source totals are skipped. Continuing the
            // example, a row of 12 leaves 3 and fails, while a row of 15 leaves 0 and passes.
            if(mapBaseQty!=null){
                BigDecimal baseQty = obj.getBigDecimal("baseqty");
                entryQtyMap.put(masterId,mapBaseQty.subtract(baseQty));
            }
            logger.info("invInspectBill:materialId={},mapBaseQty={}, baseQty={}，resetQty={}", masterId,
                    mapBaseQty, obj.getBigDecimal("baseqty"),entryQtyMap.get(masterId));
        }
        // Material names and numbers for the messages are loaded from bd_material by the master
        // ids.
        QFilter q = new QFilter("id", "in", entryQtyMap.keySet());
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "number, name",
                new QFilter[]{q});
        Map<Long,DynamicObject> matMap = new HashMap<>(8);
        for (DynamicObject mat : materials) {
            matMap.put(mat.getLong("id"),mat);
        }
        // 校验基本数量是否一致
        for (Map.Entry<Long, BigDecimal> map : entryQtyMap.entrySet()) {
            BigDecimal baseQty = map.getValue();
            // compareTo is used so that both 0 and 0.00 count as equal to zero.
            if(BigDecimal.ZERO.compareTo(baseQty) != 0){
                logger.info("result.error:key={},value={}", map.getKey(), map.getValue());
                String name = matMap.get(map.getKey()).getString("name");
                String number = matMap.get(map.getKey()).getString("number");
                // 库存检验单1 物料A（002）基本数量需与采购入库单1 物料A（002）基本数量相等。
                String msg = ResManager.loadKDString("{0} {1} （{2}）基本数量需与{3} {4} （{5}）基本数量相等。",
                        "InvInspectBillSaveValidator_0",
                        "scmc-im-opplugin", new Object[]{
                                targetObj.getString("billno"),
                                name,
                                number,
                                sourceEntityType.getDisplayName().getLocaleValue(),
                                name,
                                number});
                // The placeholders are filled with this bill's number, the material name and
                // number, the source entity's display name, and then the material name and number
                // again.
                this.addErrorMessage(dataEntity, msg);
            }
        }

    }


}
