/*
 * Checks that each entry names an outsourcing order and an existing row of it, and that an entry
 * in a warehouse with location management has a location. Row existence is read for all bills'
 * entries in one query before any entry is checked, and errors are numbered by the entry's
 * position from 1.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外完工入库单保存、提交校验: each row names its outsourcing order (manubillid) and a row of it
 * that exists (manuentryid in om_mftorder); a row in a warehouse with locations (isopenlocation)
 * needs a location.
 */
public class OmInCmplBillSaveOrSubmitOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> manuEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            for (DynamicObject entry : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
                manuEntryIds.add(entry.getLong("manuentryid"));
            }
        }
        Set<Long> orderEntryIds = new HashSet<>(16);
        // Only the entry ids are read; the set answers each entry's existence check without a
        // query per row.
        for (DynamicObject row : QueryServiceHelper.query("om_mftorder", "treeentryentity.id", new QFilter("treeentryentity.id", "in", manuEntryIds).toArray())) {
            orderEntryIds.add(row.getLong("treeentryentity.id"));
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObjectCollection entries = dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry");
            for (int j = 0; j < entries.size(); j++) {
                DynamicObject entry = entries.get(j);
                // The row check is skipped when manubillid is zero, but the location check below
                // runs for every entry either way, so one entry can get two errors.
                if (entry.getLong("manubillid") == 0) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单为空，请检查数据的正确性。", "OmInCmplBillSaveOrSubmitOpValidator_0", "scmc-mm-mdc"), j + 1));
                } else if (!orderEntryIds.contains(entry.getLong("manuentryid"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录委外订单分录不存在。", "OmInCmplBillSaveOrSubmitOpValidator_1", "scmc-mm-mdc"), j + 1));
                }
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // An entry with no warehouse gets no location check.
                if (warehouse != null && warehouse.getBoolean("isopenlocation") && entry.getDynamicObject("location") == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录仓库启用了仓位管理，仓位必填。", "OmInCmplBillSaveOrSubmitOpValidator_2", "scmc-mm-mdc"), j + 1));
                }
            }
        }
    }
}
