package kd.scmc.im.business.helper;

import kd.bos.list.ListShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批号主档: in lot master-file mode each lot number of a material is a bd_lot object (number,
 * material), and the bill rows refer to it (lot) besides carrying the number (lotnumber).
 */
public class LotMainFileHelper {

    /** 批号主档模式的参数编码 (sbs_scmcapplevelparam) */
    private static final String LOT_MAIN_FILE_PARAM = "INV0010";

    /**
     * 是否启用批号主档
     */
    public static boolean isUseLotMainFile() {
        // The switch is read again on every call, not kept.
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", LOT_MAIN_FILE_PARAM);
    }

    /**
     * 匹配批号主档: each row with a lot number gets the lot master file of its material with that
     * number; on submit a number with no master file yet gets a new one.
     *
     * @param op the operation, such as submit
     */
    public static void matchBillLotId(DynamicObject[] bills, String op) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                String lotNumber = entry.getString("lotnumber");
                DynamicObject material = entry.getDynamicObject("material");
                // Blank numbers (including spaces only) and rows without a material are skipped,
                // and their lot is left as it was.
                if (lotNumber == null || lotNumber.trim().isEmpty() || material == null) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                // Lots are keyed by the material master, so business materials sharing one master
                // share lot numbers.
                Object materialId = master == null ? material.getPkValue() : master.getPkValue();
                QFilter filter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", materialId));
                DynamicObject lot = BusinessDataServiceHelper.loadSingle("bd_lot", "id,number,material", filter.toArray());
                // Only submit creates a master file. On any other operation an unknown number sets
                // the row's lot to null, clearing an earlier one.
                if (lot == null && "submit".equals(op)) {
                    lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
                    lot.set("number", lotNumber);
                    lot.set("material", master == null ? material : master);
                    // Saved at once, so a later row with the same number and material loads it
                    // instead of creating another.
                    SaveServiceHelper.save(new DynamicObject[] {lot});
                }
                entry.set("lot", lot);
            }
        }
    }

    /**
     * 单据操作后处理批号主档: in lot master-file mode, after the bill's save or submit (itemKey)
     * each row with a lot number gets its lot master file (a new one on submit), as
     * {@link #matchBillLotId}, and the screen shows the rows again.
     *
     * @param lotidField the lot field of the rows, such as billentry.lot
     * @param lotnumber the lot-number field of the rows
     */
    public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection entries,
            String itemKey, String lotidField, String lotnumber) {
        // Nothing changes outside master-file mode, or for operations other than save and submit.
        if (!isUseLotMainFile() || !("save".equals(itemKey) || "submit".equals(itemKey))) {
            return;
        }
        // Takes the last segment of the path, e.g. "billentry.lot" gives "lot"; a name without a
        // dot is used whole.
        String lotKey = lotidField.substring(lotidField.lastIndexOf('.') + 1);
        for (DynamicObject entry : entries) {
            DynamicObject lot = findLot(entry, entry.getString(lotnumber), "submit".equals(itemKey));
            // Unlike matchBillLotId, a number with no master file leaves the row's current lot in
            // place.
            if (lot != null) {
                entry.set(lotKey, lot);
            }
        }
        // Refreshes the entry so the lots just set are shown.
        view.updateView("billentry");
    }

    /**
     * 打开批号主档列表: the lot master files (bd_lot) of the row's material, picked for the
     * row's lot number; the list closes to the plug-in with action "msmod_selectlot" and the
     * return data {lotnumber, lotid, lotnumfield, lotidfield}.
     */
    public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, DynamicObject bill,
            DynamicObject selectEntry, String lotnumField) {
        DynamicObject material = selectEntry == null ? null : selectEntry.getDynamicObject("material");
        if (material == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择物料。", "LotMainFileHelper_0", "scmc-im-business"));
            return;
        }
        String lotnumKey = lotnumField.substring(lotnumField.lastIndexOf('.') + 1);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("bd_lot");
        // Filters by the master id, the same key the lots are saved under.
        parameter.getListFilterParameter().setFilter(new QFilter("material", "=", masterId(material)));
        parameter.setCustomParam("lotnumfield", lotnumKey);
        // A lot-number field starting with "in" pairs with "inlot", any other with "lot"; e.g.
        // "inlotnumber" gives "inlot".
        parameter.setCustomParam("lotidfield", lotnumKey.startsWith("in") ? "inlot" : "lot");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "msmod_selectlot"));
        view.showForm(parameter);
    }

    /**
     * 批号变化: a lot master file picked on the row (lotidField) writes its number into the
     * row's lot number; a lot cleared clears the number.
     */
    public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryName,
            int rowIndex, String lotidField, String lotnumberField) {
        // Only the first change in the set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Any new value that is not an object counts as cleared and empties the number.
        DynamicObject lot = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        model.setValue(lotnumberField, lot == null ? null : lot.getString("number"), rowIndex);
        view.updateView(lotnumberField, rowIndex);
    }

    /** 批号主档F7: only the lot master files of the row's material. */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject selectEntry,
            String lotidField) {
        DynamicObject material = selectEntry == null ? null : selectEntry.getDynamicObject("material");
        ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
        parameter.getListFilterParameter().setFilter(new QFilter("material", "=", material == null ? 0L : masterId(material)));
    }

    private static Object masterId(DynamicObject material) {
        DynamicObject master = material.getDynamicObject("masterid");
        return master == null ? material.getPkValue() : master.getPkValue();
    }

    /** The row's lot master file of that number (a new one when create), or null. */
    private static DynamicObject findLot(DynamicObject entry, String lotNumber, boolean create) {
        DynamicObject material = entry.getDynamicObject("material");
        if (lotNumber == null || lotNumber.trim().isEmpty() || material == null) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", masterId(material)));
        DynamicObject lot = BusinessDataServiceHelper.loadSingle("bd_lot", "id,number,material", filter.toArray());
        if (lot == null && create) {
            lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
            lot.set("number", lotNumber);
            DynamicObject master = material.getDynamicObject("masterid");
            lot.set("material", master == null ? material : master);
            SaveServiceHelper.save(new DynamicObject[] {lot});
        }
        return lot;
    }

    /**
     * 批号主档唯一性控制: the "unqctrl" of the lot master-file switch (INV0010) row; 3 and 4 make a
     * lot number unique within its creating org. 1 (unique per material) when the row gives none.
     */
    public static int getUnqctrl() {
        DynamicObject param = kd.bos.servicehelper.QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "unqctrl",
                new QFilter("number", "=", LOT_MAIN_FILE_PARAM).toArray());
        // A missing row and an unqctrl of 0 both give 1.
        return param == null || param.getInt("unqctrl") == 0 ? 1 : param.getInt("unqctrl");
    }
}
