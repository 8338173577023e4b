/*
 * Blocks closing a return application bill while production return orders drawn from it are still
 * in billstatus "A" or "B". It first picks the bills to check: all bills when the "entryids"
 * option is absent or "1", otherwise only bills owning at least one of the listed entry ids. One
 * query then reads the source bill ids of matching order entries, and each bill found gets a
 * single error.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.HashMap;
import java.util.HashSet;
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
import kd.scmc.im.consts.InvBillEntryConst;

public class MdcReturnApplyBillCloseOnAddVal extends AbstractValidator {

    @Override
    public void validate() {

        // Defaults to "1", which means every bill in the batch is checked.
        String entryids = getOption().getVariableValue("entryids", "1");

        // Maps bill id to its data entity so a query row can be traced back to the bill that
        // should get the error.
        Map<Long, ExtendedDataEntity> reqBillMap = new HashMap<>(16);
        Set<Long> reqBillIdSet = new HashSet<>(16);

        if ("1".equals(entryids)) {
            for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
                DynamicObject reqBill = rowDataEntity.getDataEntity();
                reqBillMap.put((Long) reqBill.getPkValue(), rowDataEntity);
                reqBillIdSet.add((Long) reqBill.getPkValue());
            }
        } else {

            Set<Long> ids = new HashSet<>(16);
            // Ids are joined by "@", e.g. "101@102" gives {101, 102}; any non-numeric part makes
            // Long.parseLong throw and stops the validation.
            String[] split = entryids.split("@");
            for (String s : split) {
                ids.add(Long.parseLong(s));
            }
            for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
                DynamicObject bill = rowDataEntity.getDataEntity();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

                for (DynamicObject entry : entrys) {
                    // One matching entry is enough to select the bill; further matches only put
                    // the same key again.
                    if (ids.contains(entry.getPkValue())) {
                        DynamicObject reqBill = rowDataEntity.getDataEntity();
                        reqBillMap.put((Long) reqBill.getPkValue(), rowDataEntity);
                        reqBillIdSet.add((Long) reqBill.getPkValue());
                    }
                }

            }

        }

        // Both the status and the source-bill conditions must hold, so orders drawn from bills
        // outside the selected set are ignored.
        QFilter q = new QFilter("billstatus", "in", new String[] {"A", "B"}).and(
            new QFilter(InvBillEntryConst.getEntryField("srcbillid"), "in", reqBillIdSet));
        DataSet ds = QueryServiceHelper.queryDataSet("scmc-mdc-MdcReqBillCloseOnAddVal",
                "im_mdc_mftproorder", InvBillEntryConst.getEntryField("srcbillid"), new QFilter[] {q}, "");

        // Try-with-resources closes the dataset even when adding an error throws.
        try (ds) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ExtendedDataEntity rowDataEntity =
                    reqBillMap.get(row.get(InvBillEntryConst.getEntryField("srcbillid")));

                // After the first hit the bill is removed from the map, so later rows for the same
                // bill find null and add no second message.
                if (rowDataEntity != null) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("存在未审核的生产退料单。",
                            "MdcReturnApplyBillCloseOnAddVal_0", "scmc-mm-mdc", new Object[0]));
                    reqBillMap.remove(rowDataEntity.getDataEntity().getPkValue());
                }
            }
        }

    }

}
