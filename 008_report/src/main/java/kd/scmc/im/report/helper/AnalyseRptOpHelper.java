package kd.scmc.im.report.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.ReportShowParameter;
import kd.scmc.im.report.common.ReportCommonFilterOrChangeOp;
import kd.scmc.im.report.common.ValidateMsgEntity;

/**
 * 分析报表操作: the opening permission check, the must-input checks and the hidden columns of the
 * analysis reports.
 */
public class AnalyseRptOpHelper {

    /** Cancels opening the report, with the reason, when the user has no permitted, started inventory org. */
    public static void handlePreOpenForm(PreOpenFormEventArgs e) {
        ReportShowParameter showParameter = (ReportShowParameter) e.getSource();
        Map<Boolean, String> hasPermission = ReportCommonFilterOrChangeOp.checkBillPermission(showParameter, showParameter.getFormId());
        // Only the presence of the FALSE key cancels; its value is the message, and a TRUE entry
        // is ignored.
        if (hasPermission.containsKey(Boolean.FALSE)) {
            e.setCancel(Boolean.TRUE);
            e.setCancelMessage(hasPermission.get(Boolean.FALSE));
        }
    }

    /** Adds an error when no inventory org is chosen. */
    public static void verifyOrgMustInput(ValidateMsgEntity ckMsgEntity, DynamicObjectCollection orgs) {
        // Null and empty both count as missing.
        if (orgs == null || orgs.isEmpty()) {
            ckMsgEntity.addErrorMsg(ResManager.loadKDString("库存组织必须有值。", "AnalyseRptOpHelper_0", "scmc-im-report", new Object[0]));
        }
    }

    /** Adds an error when no material group standard is chosen. */
    public static void verifyMGroupStandardMustInput(ValidateMsgEntity ckMsgEntity, DynamicObject groupStandard) {
        if (groupStandard == null) {
            ckMsgEntity.addErrorMsg(ResManager.loadKDString("物料分组标准必须有值。", "AnalyseRptOpHelper_1", "scmc-im-report", new Object[0]));
        }
    }

    /** Hides the columns (in groups too) whose field key is one of hideCols; shows the others. */
    public static void setHiddenColsForRpt(List<AbstractReportColumn> columns, String[] hideCols) {
        // The set is rebuilt on each recursive call for a group.
        Set<String> hide = new HashSet<>(Arrays.asList(hideCols));
        for (AbstractReportColumn column : columns) {
            // A group itself is never hidden or shown here; only its leaf columns are.
            if (column instanceof ReportColumnGroup) {
                setHiddenColsForRpt(((ReportColumnGroup) column).getChildren(), hideCols);
            } else if (column instanceof ReportColumn) {
                // Columns not in hideCols are made visible, so one hidden before is shown again.
                column.setHide(hide.contains(((ReportColumn) column).getFieldKey()));
            }
        }
    }

    /** The texts as a collection, blanks trimmed and empty ones left out. */
    public static Collection<String> strArrToList(String[] strs) {
        // A set: trimmed duplicates collapse and order is not kept; e.g. {" a ", "a", " "} gives
        // {"a"}.
        Set<String> list = new HashSet<>();
        // A null array throws; null elements are skipped.
        for (String str : strs) {
            if (str != null && !str.trim().isEmpty()) {
                list.add(str.trim());
            }
        }
        return list;
    }
}
