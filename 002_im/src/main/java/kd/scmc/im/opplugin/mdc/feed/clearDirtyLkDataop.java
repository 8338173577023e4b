/*
 * On save or submit, removes link rows from each newly added entry of any bill whose ischargeoff
 * flag is false, but only those link rows whose source table is the stockentry table of
 * pom_mftstock. onPreparePropertys loads the header flag, the entry isadd flag and the link source
 * table id. beforeExecuteOperationTransaction then edits the link collections in memory before the
 * operation's transaction, so the removed links are not saved with the bill.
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
 * 保存、提交时，对非冲销单据中新增的分录，清除来源为制造订单领料明细(pom_mftstock)的关联记录
 */
public class clearDirtyLkDataop extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("billentry.isadd");
        // This path is the one the loop builds when the entry entity key is billentry: billentry
        // plus _lk plus _stableid.
        e.getFieldKeys().add("billentry.billentry_lk_stableid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();

        if (isSave(operationKey)) {
            // Loaded once per call, outside the loops, because every bill's link rows are compared
            // with this one source table id.
            TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("pom_mftstock", "stockentry");
            //循环所有数据包
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String entityName = dataEntity.getDataEntityType().getName();
                boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
                if (!ischargeoff) {
                    TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(entityName, "billentry");

                    // Example: an entry entity key of billentry gives billentry_lk, and each link
                    // row's source table id is then read from billentry_lk_stableid.
                    String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                    DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        boolean isadd = billEntry.getBoolean("isadd");
                        if (isadd) {
                            // Each new entry gets its own list, so removals only touch that
                            // entry's link rows.
                            List<DynamicObject> deleteLk = new ArrayList<>(10);
                            DynamicObjectCollection linkRows = billEntry.getDynamicObjectCollection(lkEntryKey);
                            for (DynamicObject linkRow : linkRows) {
                                Long srcTableid = linkRow.getLong(lkEntryKey + "_stableid");
                                if (srcTableDefine.getTableId().equals(srcTableid)) {
                                    deleteLk.add(linkRow);
                                }
                            }
                            // Matches are gathered first and removed afterwards, so the collection
                            // is not changed while it is being iterated.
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
     * Matches save or submit in any letter case; a null key gives false because equalsIgnoreCase
     * is called on the literal.
     */
    private boolean isSave(String operationKey) {
        return "save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey);
    }

}
