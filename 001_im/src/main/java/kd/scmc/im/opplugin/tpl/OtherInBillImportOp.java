/*
 * Extends the template import for other-inbound bills. Before import it fills the "operator" and
 * "operatorgroup" fields with localized labels for stock keeper and stock keeper group. Operator
 * data for the same pair of fields is cached beforehand.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

public class OtherInBillImportOp extends BillTplImportOp {

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);

        // The labels are loaded from the "scmc-im-opplugin" resources so that import messages show
        // in the user's language.
        String manageName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin", new Object[0]);
        String manageGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin",
                new Object[0]);
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Only the operator field and its group are cached. This replaces the cacheBaseData of the
        // parent class, since super is not called here.
        this.cacheBizOperatorData(rowdatas, new String[] { "operator" }, new String[] { "operatorgroup" });
    }
}
