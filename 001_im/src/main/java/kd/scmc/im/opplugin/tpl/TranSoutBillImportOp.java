/*
 * Prepares imported transfer outbound bill rows. It limits base-data caching to storekeepers and
 * storekeeper groups and resolves those two fields before import. Each entry's transfer quantities
 * start at zero, while the remaining quantities to transfer out equal the entry's own quantities.
 */
package kd.scmc.im.opplugin.tpl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

public class TranSoutBillImportOp extends BillTplImportOp {


    @Override
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        // A null entry list is accepted after the parent call and left as is. Example: an entry
        // with qty 10 and baseqty 20 gets transoutqty 0, remaintransoutqty 10 and
        // remaintransoutbaseqty 20; the zeros are stored as Integer, the remaining values as
        // convert2BigDecimal returns them.
        super.initBill2Qty(data, listData, logger);
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData) {
            BigDecimal qty = convert2BigDecimal(entry.get("qty"));
            BigDecimal baseqty = convert2BigDecimal(entry.get("baseqty"));
            // 初始出库管理的关联字段
            entry.put("transinqty", 0);
            entry.put("transinbaseqty", 0);
            entry.put("transoutqty", 0);
            entry.put("transoutbaseqty", 0);
            entry.put("remaintransoutqty", qty);
            entry.put("remaintransoutbaseqty", baseqty);
        }
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        String manageName = ResManager.loadKDString("库管员", "ManageName", "scmc-im-opplugin", new Object[0]);
        String manageGroupName = ResManager.loadKDString("库管组", "ManageGroupName", "scmc-im-opplugin", new Object[0]);
        this.update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    /**
     * Replaces the parent caching entirely instead of calling it, so only operator and
     * operatorgroup keys are cached for beforeImportBill to resolve.
     */
    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 缓存基础资料
        this.cacheBizOperatorData(rowdatas, new String[]{"operator"}, new String[]{"operatorgroup"});
    }
}
