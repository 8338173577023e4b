/*
 * Releases the accounting moving-average order lock for bills when their audit is reversed. At the
 * end of the operation transaction it gathers the bill primary keys. It then asks the remote
 * "ICalCommonService" to release the locks through the event-consistency service helper. Any
 * failure is logged and raised again as a business exception.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <pre>
 * 反审核释放，核算移动平均顺序锁
 * </pre>
 * 
 */
public class CalReleaseLockUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * This logger records failures of the remote lock-release call before they are raised again.
     */
    private static final Log logger = LogFactory.getLog(CalReleaseLockUnAuditOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills there are no locks to release, so the remote call is skipped.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        this.doExecute(dataEntities);
    }

    private void doExecute(DynamicObject[] dataEntities) {
        // A set is used so that a bill appearing more than once is sent only once.
        Set<Object> bizBillIds = new HashSet<>(16);
        for (DynamicObject dyna : dataEntities) {
            bizBillIds.add(dyna.getPkValue());
        }
        // The call sends the service name, the method "releaseCalMoveLockByBizId" and a single
        // argument, which is the whole id set.
        CommonParam param = new CommonParam();
        param.put("serviceName", "ICalCommonService");
        param.put("methodName", "releaseCalMoveLockByBizId");
        param.put("paras", new Object[] { bizBillIds });

        // 当前事务信息
        List<String> businessInfo = new ArrayList<>(16);
        String entityTypeName = this.billEntityType.getName();
        String ids = JSONObject.toJSONString(bizBillIds);
        // The business info is the entity name with the JSON array of ids appended. For example,
        // ids 101 and 102 give the entity name followed by "[101,102]", with the order set by the
        // HashSet.
        businessInfo.add(entityTypeName + ids);
        try {
            // Any exception from the remote call is logged with its stack trace and rethrown as a
            // KDBizException carrying only the message.
            ECServiceHelper.execute("im_invcalsync", "", "fi", "cal", "scm", "ICalCommonService", businessInfo, param,
                    null);
        } catch (Exception e) {
            logger.error("调用核算清除redis顺序锁服务出错", e);
            throw new KDBizException(e.getMessage());
        }
    }

}
