/*
 * Rejects rows whose base quantity is below the number of serial numbers a saved bill already has
 * recorded for them. validate queries the relation records once per bill and tallies them by entry
 * id. It then compares each billentry row's count with its base quantity.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 序列号保存校验: when a stored bill is saved again, a row may not keep more serial numbers
 * (its relation in sbs_billsnrelation) than its base quantity; the user lowers the quantity only
 * after removing serial numbers.
 */
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // entityKey names this validator's bill entity as the bill type, so only relations of
            // this bill's billentry rows are read.
            QFilter filter = new QFilter("billtype", "=", entityKey).and(new QFilter("billid", "=", bill.getPkValue()))
                    .and(new QFilter("entrykey", "=", "billentry"));
            Map<String, Integer> snCounts = new HashMap<>(16);
            for (DynamicObject relation : QueryServiceHelper.query("sbs_billsnrelation", "entryid,entryentity.snnumber", filter.toArray())) {
                // Relation lines without a serial number are not counted.
                if (relation.getString("entryentity.snnumber") != null) {
                    snCounts.merge(relation.getString("entryid"), 1, Integer::sum);
                }
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // Entry ids are matched as strings, because the relation's entryid is read with
                // getString. A row with no relations counts 0 and so always passes.
                int snCount = snCounts.getOrDefault(String.valueOf(entry.getPkValue()), 0);
                // abs compares negative quantities by size: a base quantity of -3 against 2 serial
                // numbers passes, and 1 against 2 fails.
                BigDecimal baseQty = entry.getBigDecimal("baseqty").abs();
                if (baseQty.compareTo(BigDecimal.valueOf(snCount)) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "物料明细第%1$s行：序列号个数(%2$s)大于基本数量(%3$s)，请先删除多余的序列号。",
                            "SerialNumberSaveValidator_0", "scmc-im-opplugin"), i + 1, snCount, baseQty.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
