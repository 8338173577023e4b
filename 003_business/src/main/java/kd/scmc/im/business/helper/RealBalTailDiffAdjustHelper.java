package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 即时库存尾差调整：按尾差调整设置（im_taildiffadjust_setting 保存的通用映射配置）把报表选中行做成其他入/出库单。
 */
public class RealBalTailDiffAdjustHelper {

    private static final String ADJUSTIN = "adjustin";

    /**
     * The enabled field mapping set for the operation (adjustin/adjustout) in the tail-difference
     * settings; null, the operation cancelled with the reason, when no row is selected, nothing is
     * set, or the mapping is disabled or targets another bill.
     */
    public static DynamicObject checkData(BeforeDoOperationEventArgs args, int[] rows) {
        // The operation key chooses both the setting row (key plus "_setting") and the target
        // bill.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // A selection is checked first, so nothing is queried when no row is selected.
        if (rows == null || rows.length == 0) {
            return cancel(args, ResManager.loadKDString("请选择要调整的数据。", "RealBalTailDiffAdjustHelper_0", "scmc-im-business"));
        }
        Object mapId = null;
        // The setting is read straight from the table by operation. Example: adjustout reads the
        // row whose fopnum is adjustout_setting. Only the first row is used, and the DataSet is
        // closed by the try block.
        try (DataSet setting = DB.queryDataSet(RealBalTailDiffAdjustHelper.class.getName(), new DBRoute("scm"),
                "select FCOMMONMAPID from T_IM_TAILADJUST_SETTING where fopnum = ?", new Object[] {opKey + "_setting"})) {
            if (setting.hasNext()) {
                mapId = setting.next().get("FCOMMONMAPID");
            }
        }
        DynamicObject config = mapId == null ? null : BusinessDataServiceHelper.loadSingle(mapId, "sbs_billfieldmapping");
        if (config == null) {
            return cancel(args, ResManager.loadKDString("请先在尾差调整设置中选择通用映射配置。", "RealBalTailDiffAdjustHelper_1", "scmc-im-business"));
        }
        // isenable is compared as the text "1". Any other value, null included, counts as
        // disabled.
        if (!"1".equals(config.getString("isenable"))) {
            return cancel(args, ResManager.loadKDString("尾差调整设置的通用映射配置已禁用。", "RealBalTailDiffAdjustHelper_2", "scmc-im-business"));
        }
        // This stops a mapping saved for the other direction. Example: adjustin needs the target
        // im_otherinbill.
        if (!targetBill(opKey).equals(config.getString("targetobj"))) {
            return cancel(args, ResManager.loadKDString("尾差调整设置的通用映射配置的目标单据与调整方向不符。", "RealBalTailDiffAdjustHelper_3", "scmc-im-business"));
        }
        return config;
    }

    /**
     * It always returns null, so a caller can cancel and return in one statement.
     */
    private static DynamicObject cancel(BeforeDoOperationEventArgs args, String message) {
        args.setCancel(true);
        args.setCancelMessage(message);
        return null;
    }

    private static String targetBill(String opKey) {
        // Any key other than adjustin, not only adjustout, gives the other out bill.
        return ADJUSTIN.equals(opKey) ? "im_otherinbill" : "im_otheroutbill";
    }

    /** Report column to bill field of the mapping's rows (a bill field without its entry prefix). */
    public static Map<String, String> getMapping(DynamicObject commonMapConfig) {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (DynamicObject row : commonMapConfig.getDynamicObjectCollection("colsmap")) {
            String source = row.getString("sourcebillcol");
            String target = row.getString("targetobjcol");
            // Rows with either column unset are skipped.
            if (source != null && target != null) {
                // The text up to the last dot is cut off. Example: billentry.qty gives qty, and a
                // field with no dot is kept whole.
                mapping.put(source, target.substring(target.lastIndexOf('.') + 1));
            }
        }
        return mapping;
    }

    /**
     * The new other in (adjustin) or out bill to show: the selected rows' mapped columns (base data
     * by id, quantities as positive amounts: the bill's direction carries the sign) and the mapping,
     * which the bill's plug-in turns into its rows.
     */
    public static BillShowParameter buildAdjustBill(ReportList reportList, Map<String, String> colsMapping, String opKey) {
        IReportListModel model = reportList.getReportModel();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each selected row becomes one map, in the order of the selection.
        for (int index : reportList.getEntryState().getSelectedRows()) {
            DynamicObject data = model.getRowData(index);
            Map<String, Object> row = new LinkedHashMap<>();
            for (String col : colsMapping.keySet()) {
                // Columns missing from the report row are left out of the map rather than set to
                // null.
                if (data.containsProperty(col)) {
                    Object value = data.get(col);
                    // Base data goes as its id and amounts as absolute values. Example: -3.5 goes
                    // as 3.5, and the bill's direction gives the sign.
                    row.put(col, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                            : value instanceof BigDecimal ? ((BigDecimal) value).abs() : value);
                }
            }
            rows.add(row);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetBill(opKey));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("isMeasureAdjust", Boolean.TRUE);
        parameter.setCustomParam("isNewAdjust", Boolean.TRUE);
        // The rows and the mapping travel as custom parameters, and the target bill's plug-in
        // builds its rows from them.
        parameter.setCustomParam("rows", rows);
        parameter.setCustomParam("mapping", colsMapping);
        return parameter;
    }
}
