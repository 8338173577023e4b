/*
 * On save or submit, removes link rows from each newly added entry of any bill whose ischargeoff
 * flag is false, but only where the row's source table id equals that of the stockentry table of
 * om_mftstock. onPreparePropertys asks for id, ischargeoff and isadd.
 * beforeExecuteOperationTransaction changes the in-memory link collections before the transaction
 * runs, so the dropped links are not persisted with the bill.
 */
package kd.scmc.im.opplugin.mdc.feed;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 保存、提交时，对非冲销单据中新增的分录，清除来源为委外订单领料明细(om_mftstock)的关联记录
 */
public class omClearDirtyLkDataop extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isadd");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();

        if (isSave(operationKey)) {
            // Loaded once for the whole batch; every link row of every qualifying entry is
            // compared with this table id.
            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("om_mftstock", "stockentry");
            //循环所有数据包
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String entityName = dataEntity.getDataEntityType().getName();
                boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
                if (!ischargeoff) {
                    TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(entityName, "billentry");

                    // Example: an entry entity key of billentry gives the link key billentry_lk
                    // and the source table field billentry_lk_stableid.
                    String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                    DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        boolean isadd = billEntry.getBoolean("isadd");
                        if (isadd) {
                            // A fresh list per new entry keeps removals confined to that entry's
                            // link rows.
                            List<DynamicObject> deleteLk = new ArrayList<>(10);
                            DynamicObjectCollection linkRows = billEntry.getDynamicObjectCollection(lkEntryKey);
                            for (DynamicObject linkRow : linkRows) {
                                Long srcTableid = linkRow.getLong(lkEntryKey + "_stableid");
                                if (srcTableDefine.getTableId().equals(srcTableid)) {
                                    deleteLk.add(linkRow);
                                }
                            }
                            // Removal happens after the scan so the link collection is not
                            // modified during iteration; entries without matches are left
                            // untouched.
                            if (!deleteLk.isEmpty()) {
                                linkRows.removeAll(deleteLk);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for save or submit regardless of letter case; a null operation key yields false.
     */
    private boolean isSave(String operationKey) {
        return "save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey);
    }

}
