package kd.scmc.im.mservice.event.service;

import java.util.List;

/**
 * 库存单据审核事件服务：采购入库、销售出库审核的业务事件订阅者，交给核销应付、核销应收服务
 * (InvInvokeWriteOffService), which keeps only audits of those two bills.
 */
public class InvInvokeCalService {

    /**
     * 业务说明：单据审核事件，调用核销
     *
     * @param businessPkIds 单据id
     * @param bizOperation  操作类型
     * @param bizEntityKey  单据类型
     */
    public void handle(List<Object> businessPkIds, String bizOperation, String bizEntityKey) {
        // Every event is passed on as received; InvInvokeWriteOffService decides which bills and
        // operations it acts on.
        new InvInvokeWriteOffService(bizEntityKey, bizOperation, businessPkIds).invoke();
    }
}
