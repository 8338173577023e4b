/*
 * Runs when a bill is audited. Before the transaction it sets each bill's acceptancestatus to "0"
 * and recomputes every entry's isinspect flag. After the transaction it passes all bills to
 * InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList. onPreparePropertys lists the fields that
 * these two steps read and write.
 */
package kd.scmc.im.opplugin.recbill;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 采购收料单 - 审核服务事件
 */
public class PurRecBillAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the acceptance, inspection and material fields that beginOperationTransaction reads or
     * sets to the event's field keys.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("acceptancestatus");
        keys.add("acceptanceentrystatus");
        keys.add("isinspect");
        keys.add("insporg");
        keys.add("emrelease");
        keys.add("materialmasterid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Read once per call, so every entry of every bill in the batch takes its inspection
        // decision from the same source.
        boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
        // 1.验收状态默认为未验收
        for (DynamicObject bill : bills) {
            bill.set("acceptancestatus", "0");
            DynamicObjectCollection billEntryList = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < billEntryList.size(); i++) {
                DynamicObject entry = billEntryList.get(i);

                // Kept so that isinspect and emrelease are only written when the newly computed
                // value differs from the stored one.
                boolean oldIsInspect = entry.getBoolean("isinspect");
                // 2.根据条件判断 是否启用质检，
                if (enableImQmc) {
                    // Each call gets a one-entry map keyed by the entry index, for example "3" for
                    // the fourth entry, so calInspect runs once per entry. The entry needs
                    // inspection exactly when its index is in the returned set.
                    JSONObject inspParam = InspectionHelper.buildInspectionParam(bill.getDynamicObject("supplier"), entry.getDynamicObject("material"), entry.getDynamicObject("insporg"));
                    Map<String, JSONObject> inspParams = new HashMap<>(16);
                    String index = String.valueOf(i);
                    inspParams.put(index, inspParam);

                    Set<String> needInspect = InspectionHelper.calInspect(inspParams);
                    boolean newIsInspect = needInspect.contains(index);
                    inspectNotEqAndSetRelease(entry, oldIsInspect, newIsInspect);
                } else {
                    // Without the call setting, the material's enableinspect flag decides, loaded
                    // through the cached lookup with only that field.
                    Long materialMasterId = entry.getLong("materialmasterid");
                    DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(materialMasterId, "bd_material", "enableinspect");
                    boolean newIsInspect = mat.getBoolean("enableinspect");
                    inspectNotEqAndSetRelease(entry, oldIsInspect, newIsInspect);
                }
            }
        }
    }

    /**
     * Writes nothing when the flag is unchanged. Old true and new false sets isinspect false and
     * also clears emrelease. Old false and new true sets isinspect true and leaves emrelease as it
     * was.
     */
    private void inspectNotEqAndSetRelease(DynamicObject entry, boolean oldIsInspect, boolean newIsInspect) {
        if (oldIsInspect != newIsInspect) {
            entry.set("isinspect", newIsInspect);
            if (!newIsInspect) {
                entry.set("emrelease", false);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Try-with-resources closes the span even if the quantity check throws.
        try(TraceSpan span = Tracer.create("PurRecBillAuditOp", "endOperationTransaction")) {
            super.endOperationTransaction(e);
            final DynamicObject[] bills = e.getDataEntities();
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }
}
