package kd.scmc.im.business.helper;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.IFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 序列号帮助类: serial numbers are the supply-chain base application's (sbs) work; this helper
 * tells which bills use them and calls its services, which keep the bill-serial relations
 * (sbs_billsnrelation: billtype, entrykey, billid, entryid, entryentity.snnumber ...).
 */
public class SerialNumberHelper {

    private static final String SN_RELATION_SERVICE = "BillSNRelationService";

    /** 单据分录上录入的序列号子分录 */
    private static final String SN_ENTRY = "snentity";

    /**
     * 物料是否启用序列号管理
     *
     * @param material the material (inventory information) of a row; null is not serial
     */
    public static boolean isEnableSerial(DynamicObject material) {
        // A null material counts as not serial managed, so callers need no null check of their
        // own.
        return material != null && material.getBoolean("enableserial");
    }

    /**
     * 单据是否有启用序列号的物料: a row of billentry (material), or of a transform bill's after rows
     * (afterentity.material1), whose material is serial managed.
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill) {
        // This returns true at the first serial-managed material, whether on a row or on one of
        // its after rows.
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (isEnableSerial(entry.getDynamicObject("material"))) {
                return true;
            }
            // Only entries that have after rows carry afterentity, so the property is checked
            // before it is read.
            if (entry.containsProperty("afterentity")) {
                for (DynamicObject after : entry.getDynamicObjectCollection("afterentity")) {
                    if (isEnableSerial(after.getDynamicObject("material1"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 快速批量录入序列号: adds the serial numbers to the relation of one bill row, with the source
     * row they came from.
     *
     * @param sns the serial numbers, each {snnumber, seq, invorg, imei, meid}
     */
    public static void quickBatchInputSerialNumber(String entity, Object billId, String entryKey, Object entryId,
            String srcEntity, Long srcBillId, String srcEntryKey, Long srcEntryId, Object materialId,
            List<Map<String, Object>> sns) {
        // The call runs in the sbs application through the dispatch service. The source arguments
        // may all be null when the numbers have no source row.
        DispatchServiceHelper.invokeBizService("scmc", "sbs", SN_RELATION_SERVICE, "quickBatchInputSerialNumber",
                entity, billId, entryKey, entryId, srcEntity, srcBillId, srcEntryKey, srcEntryId, materialId, sns);
    }

    /**
     * 操作时调用序列号服务: tells the serial-number service of the operation on the serial-managed,
     * non-virtual bills (they share the first bill's type).
     *
     * @param op submit, unsubmit, audit or unaudit
     */
    public static void operateCallSNSerivce(DynamicObject[] bills, String op) {
        // No bills, or none that qualify, means no service call at all.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Virtual bills and bills without a serial-managed material are left out.
            if (isInvBillEnableSerial(bill) && !InvBillHelper.isVirtualBill(bill)) {
                billIds.add(bill.getPkValue());
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        // The type is taken from the first bill only, so every bill passed must be of that one
        // type, even if the first bill itself was left out.
        String billType = bills[0].getDynamicObjectType().getName();
        DispatchServiceHelper.invokeBizService("scmc", "sbs", "SNBillOperateService", "operate", billType, op, billIds);
    }

    /**
     * 拷贝序列号信息到关系表: the serial numbers entered on the rows (sub-entry snentity) of the
     * serial-managed materials go to the rows' relations.
     *
     * @param entryKey the entry of the rows, such as billentry
     */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryKey) {
        // Each bill row makes its own service call, under the bill's own type.
        for (DynamicObject bill : bills) {
            String billType = bill.getDynamicObjectType().getName();
            DynamicObject org = bill.getDynamicObject("org");
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObjectCollection snRows = entry.getDynamicObjectCollection(SN_ENTRY);
                // Rows of non-serial materials, or with no entered numbers, make no call.
                if (!isEnableSerial(material) || snRows.isEmpty()) {
                    continue;
                }
                List<Map<String, Object>> sns = new ArrayList<>(snRows.size());
                for (DynamicObject snRow : snRows) {
                    Map<String, Object> sn = new LinkedHashMap<>(8);
                    sn.put("snnumber", snRow.getString("snnumber"));
                    sn.put("seq", snRow.get("seq"));
                    // Every number gets the bill's org as its inventory org. A bill without an org
                    // sends null.
                    sn.put("invorg", org == null ? null : org.getPkValue());
                    sn.put("imei", snRow.get("imei"));
                    sn.put("meid", snRow.get("meid"));
                    sns.add(sn);
                }
                // All source arguments are null because the numbers come from the row's own
                // snentity, not from a source row.
                quickBatchInputSerialNumber(billType, bill.getPkValue(), entryKey, entry.getPkValue(), null, null,
                        null, null, material.getPkValue(), sns);
            }
        }
    }

    /**
     * 处理序列号: the toolbar's serial-number items on the one selected row of billentry:
     * entersnnumber opens the serial entry of the row, importsnnumber the import (closing to the
     * plug-in with action "sbs_importsn"), checksnnumber the row's relations (sbs_billsnrelation).
     * No single row, no material or a material not serial managed shows a tip instead.
     */
    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        int[] selectRows = ((EntryGrid) view.getControl("billentry")).getSelectRows();
        // Exactly one row must be selected. None or several rows show the tip.
        if (selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "SerialNumberHelper_0", "scmc-im-business"));
            return;
        }
        // The row is read from the model at the index the grid reports.
        DynamicObject entry = model.getEntryRowEntity("billentry", selectRows[0]);
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            view.showTipNotification(ResManager.loadKDString("当前物料为空，请先选择物料。", "SerialNumberHelper_1", "scmc-im-business"));
            return;
        }
        if (!isEnableSerial(material)) {
            view.showTipNotification(ResManager.loadKDString("当前物料未启用序列号管理，无法处理序列号。", "SerialNumberHelper_2", "scmc-im-business"));
            return;
        }
        String itemKey = evt.getItemKey();
        FormShowParameter parameter = new FormShowParameter();
        // importsnnumber and checksnnumber pick their own forms. Any other item key, entersnnumber
        // included, opens the serial entry.
        parameter.setFormId("importsnnumber".equals(itemKey) ? "sbs_importsn"
                : "checksnnumber".equals(itemKey) ? "sbs_billsnrelation" : "sbs_billsnentry");
        parameter.setCustomParam("billtype", model.getDataEntityType().getName());
        parameter.setCustomParam("billid", model.getDataEntity().getPkValue());
        parameter.setCustomParam("entrykey", "billentry");
        parameter.setCustomParam("entryid", entry.getPkValue());
        parameter.setCustomParam("material", material.getPkValue());
        // Serial numbers are counted against the row's base quantity.
        parameter.setCustomParam("qty", entry.getBigDecimal("baseqty"));
        // Only the import closes back to the plug-in, under action sbs_importsn.
        if ("importsnnumber".equals(itemKey)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, "sbs_importsn"));
        }
        view.showForm(parameter);
    }

    /**
     * The quantity field of the entry that serial numbers count: the default one (such as baseqty)
     * on the main entry, its after-change twin (baseqty1) on another entry of a two-entry bill.
     */
    public static String getSerialQtyKey(String billType, String entryKey, Long billId, String defaultKey) {
        // Example: baseqty stays baseqty on billentry and becomes baseqty1 on any other entry.
        return "billentry".equals(entryKey) ? defaultKey : defaultKey + "1";
    }

    /** The unit field of a quantity field: baseqty gives baseunit, qty1 gives unit1. */
    public static String getSerialUnitKey(kd.bos.entity.MainEntityType billType, String entryKey, String qtyKey) {
        // This is a plain text replace of every "qty", so it holds only where the unit field is
        // named like its quantity field.
        return qtyKey.replace("qty", "unit");
    }

    /**
     * The serial-number relation of the row's source row (sbs_billsnrelation of the source
     * bill type and entry row, from the row's srcbillentity and srcbillentryid); null without one.
     */
    public static Object getUpSnRelationId(String billType, DynamicObject entry) {
        // Without a source entity field or a source row id there is nothing to match, so null is
        // returned.
        if (!entry.containsProperty("srcbillentity") || entry.get("srcbillentryid") == null) {
            return null;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("billtype", "=", entry.getString("srcbillentity"))
                .and("entryid", "=", entry.get("srcbillentryid"));
        // queryOne gives one relation of that source bill type and row, or null when there is
        // none.
        DynamicObject relation = kd.bos.servicehelper.QueryServiceHelper.queryOne("sbs_billsnrelation", "id", filter.toArray());
        return relation == null ? null : relation.get("id");
    }

    /** Opens the serial-number entry of a row (sbs_billsnentry) with the parameters. */
    public static void showPageEnterSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_billsnentry", param, null);
    }

    /** Opens the serial-number import of a row (sbs_importsn), closing to the plug-in with action "sbs_importsn". */
    public static void showPageImportSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_importsn", param, "sbs_importsn");
    }

    /** Opens the serial-number relations of a row (sbs_billsnrelation) with the parameters. */
    public static void showPageCheckSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_billsnrelation", param, null);
    }

    private static void showPage(AbstractFormPlugin plugin, String formId, Map<String, Object> param, String callBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Every entry of param becomes a custom parameter under its own key.
        param.forEach(parameter::setCustomParam);
        // A close callback is added only when an action is given; null opens the form without one.
        if (callBack != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        }
        plugin.getView().showForm(parameter);
    }
}
