/*
 * Reacts to audit or unaudit of transfer-in bills by querying their header and entry fields and
 * handing the rows to TransInIsOverHelper.updateTransOver4InBills, which updates the transfer
 * orders' transfer-in-finished flag. The update runs in its own new transaction.
 */
package kd.scmc.im.mservice.event.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.TransInIsOverHelper;

/**
 * 业务说明：调拨入库单审核，更新调拨订单的调拨入库是否结束字段数据。 业务说明：调拨入库单反审核，更新调拨订单的调拨入库是否结束字段数据。
 *
 */
public class TransInAuditTransOverService {
    /**
     * 业务说明：调拨入库单审核或反审核脚本事件，更新调拨订单的调拨入库是否结束字段数据
     *
     * @param businessPkIds 单据id
     * @param bizOperation  操作类型，可为 audit,unaudit
     * @param bizEntityKey  单据类型
     */
    public void handle(List<Object> businessPkIds, String bizOperation, String bizEntityKey) {
        if (!"im_transinbill".equals(bizEntityKey)) {
            return;
        }
        // An empty id list or any other operation skips the query entirely.
        if (("audit".equals(bizOperation) || "unaudit".equals(bizOperation)) && !businessPkIds.isEmpty()) {
            // 查询需要数据
            String selectProperties = "id,ischargeoff,billentry.isovertrans,billentry.mainbillentity,billentry.mainbillid";
            try (DataSet datas = QueryServiceHelper.queryDataSet(TransInAuditTransOverService.class.getName(),
                    "im_transinbill", selectProperties, new QFilter("id", "in", businessPkIds).toArray(), null);
                    TXHandle txHandle = TX.requiresNew(TransInAuditTransOverService.class.getName())) {
                // On failure the new transaction is marked for rollback before rethrowing, so
                // nothing is committed and the caller still sees the exception.
                try {
                    TransInIsOverHelper.updateTransOver4InBills(datas, bizOperation);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }

    }
}
