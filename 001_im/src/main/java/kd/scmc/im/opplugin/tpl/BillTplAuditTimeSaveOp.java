/*
 * Once an audit operation's transaction ends, stores each bill's audit date with its id, entity
 * name and the request trace id in t_im_audittimerecord. This happens only when the inventory
 * parameter issaveaudittime is on. Rows with the same ids are deleted first, so auditing a bill
 * again replaces its record instead of adding a duplicate.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.im.helper.InvDbParamHelper;
import kd.scmc.im.utils.CommonUtils;

/**
 * @Description: 单据审核时间保存到记录表
 */
public class BillTplAuditTimeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * fid and fbillid both take the bill's primary key, so each bill has at most one row.
     */
    private static String insertSql = "insert into t_im_audittimerecord (fid, fbillid, fentitynum, ftraceid, faudittime) values (?, ?, ?, ?, ?)";
    private static String deleteSqlPre = "delete from t_im_audittimerecord where fid in (%s)";
    private static String IS_SAVE_AUDITTIME = "issaveaudittime";
    private static String AUDIT_DATE = "auditdate";



    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(AUDIT_DATE);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        auditTimeSave(e.getDataEntities(), billEntityType.getName());
    }

    /**
     * @Description : 记录单据审核时间
     * @param invBills
     * @param entityName
     */
    private void auditTimeSave(DynamicObject[] invBills, String entityName) {
        // Nothing is written for an empty batch or when the issaveaudittime parameter is off.
        if (invBills == null || invBills.length == 0 || !InvDbParamHelper.getInvDbParam(IS_SAVE_AUDITTIME)) {
            return;
        }
        List<Object[]> params = new ArrayList<Object[]>(invBills.length);
        DBRoute route = new DBRoute("scm");
        String traceId = RequestContext.get().getTraceId();
        List<Object> ids = new ArrayList<Object>(invBills.length);
        for (int i = 0; i < invBills.length; i++) {
            DynamicObject invBill = invBills[i];
            ids.add(invBill.getPkValue());
            Date audittime = invBill.getDate(AUDIT_DATE);
            // The audit date comes from the auditdate field added in onPreparePropertys; it may be
            // null if the bill has none.
            Object[] param = new Object[] {invBill.getPkValue(), invBill.getPkValue(), entityName, traceId, audittime};
            params.add(param);
        }
        //先删除再插入
        String deleteSql = String.format(deleteSqlPre, CommonUtils.collectionToStr(ids));
        DB.execute(route, deleteSql);
        DB.executeBatch(route, insertSql, params);
    }


}
