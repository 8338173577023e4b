/*
 * Runs before the upgrade's SQL on the scm route and copies link rows from
 * t_im_mreqoutbillentry_lk into t_im_mdc_probillentry_lk. It does nothing when the source table is
 * absent or the target already holds a row, so a repeated run does not copy twice.
 * MDCSplitSQLHelper supplies fpkid range parameters, and each range is read and batch-inserted.
 * All ranges run inside one transaction that is rolled back on any failure.
 */
package kd.scmc.im.mservice.mdc.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级时将 t_im_mreqoutbillentry_lk 的数据分批复制到 t_im_mdc_probillentry_lk。
 */
public class MDCProELkUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(MDCProELkUpgradeServiceImpl.class);
    private DBRoute scmRoute = new DBRoute("scm");
    /**
     * Passed to the split helper as the batch size and used as the initial capacity of each
     * range's insert list.
     */
    private static int BATCH_EXEC_NUMS = 200000;



    /**
     * @param ver ：版本
     * @param iteration ：迭代
     * @param dbKey ：数据库ID
     * @param sqlFileName ：sql文件名称
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        boolean exitsTable = DB.exitsTable(scmRoute, "t_im_mreqoutbillentry_lk");
        if(!exitsTable){
            return result;
        }
        //目标表已有数据则不做升级
        String switchSql = "select count(1) as count from t_im_mdc_probillentry_lk where 1=1";
        try (DataSet countSet = DB.queryDataSet("query-t_im_mdc_probillentry_lk", scmRoute, switchSql);) {

            while(countSet.hasNext()) {
                Row next = countSet.next();
                Integer count = next.getInteger("count");
                // count(1) yields a single row, and any positive count returns the result
                // unchanged, just as the missing-table case does.
                if(count > 0) {
                    return result;
                }
            }
        }


        // One transaction spans every range, so a failure in a later range also undoes ranges
        // already inserted.
        try (
                TXHandle h = TX.required(this.getClass().getName());){
            try {
                Map<Integer, Object[]> execSqlParams = MDCSplitSQLHelper.getExecSqlParams(MDCProELkUpgradeServiceImpl.class.getName(), scmRoute, "t_im_mreqoutbillentry_lk", "fpkid", BATCH_EXEC_NUMS);
                // An empty map means no ranges were produced, so nothing is inserted.
                if(execSqlParams.isEmpty()){
                    return result;
                }
                for (Object[] param : execSqlParams.values()) {
                    executeInsert(param);
                }

            }catch (Throwable e2) {
                // The failure is reported through the result and the log, not rethrown.
                h.markRollback();
                result.setSuccess(false);
                String err="@@@-t_im_mdc_probillentry_lk database executeBatch failed,insertError "+e2.getMessage();
                result.setErrorInfo(err);
                result.setLog("@@@-t_im_mdc_probillentry_lk database executeBatch failed,insertError " +e2.getMessage());
                logger.error(err);
                return result;
            }
        }
        return result;
    }

    /**
     * Copies one range, so param must supply two bounds: rows with fpkid >= param[0] and <
     * param[1]. Adjacent ranges sharing a bound therefore copy each row exactly once. All rows of
     * the range go to the target in a single executeBatch, keeping the same column order.
     */
    private void executeInsert(Object[] param) {
        String algokey = "query-t_im_mreqoutbillentry_lk";
        String sql = "select fentryid,fpkid,fseq,fstableid,fsbillid,fsid from t_im_mreqoutbillentry_lk where fpkid >= ? and fpkid < ?";

        try(DataSet dataSet = DB.queryDataSet(algokey, scmRoute, sql, param)) {
            List<Object[]> paramLs = new ArrayList<>(BATCH_EXEC_NUMS);
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Object[] paramObjs = new Object[]{row.get("fentryid"), row.get("fpkid"), row.get("fseq"),
                        row.get("fstableid"), row.get("fsbillid"), row.get("fsid")};
                paramLs.add(paramObjs);
            }
            String insertSql = "insert into t_im_mdc_probillentry_lk (fentryid,fpkid,fseq,fstableid,fsbillid,fsid) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(scmRoute, insertSql, paramLs);
            paramLs.clear();
        }
    }

}
