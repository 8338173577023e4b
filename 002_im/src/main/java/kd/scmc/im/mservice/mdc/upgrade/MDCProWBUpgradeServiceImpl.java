/*
 * Copies every row of t_im_mreqoutbill_wb into t_im_mdc_probill_wb as a step that runs before
 * upgrade SQL is executed. This follows the same scheme as the TC copy, but the ranges are split
 * on fentryid rather than fid, and ten columns are carried. The copy is skipped when the source
 * table is missing or the target already has rows. Each range is copied inside one shared
 * transaction that is rolled back on any error.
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

public class MDCProWBUpgradeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(MDCProWBUpgradeServiceImpl.class);
	private DBRoute scmRoute = new DBRoute("scm");

	/**
	 * Sets the largest number of rows per fentryid range, and the starting capacity of each
	 * batch's parameter list.
	 */
	private int BATCH_EXEC_NUMS = 200000;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();

		boolean exitsTable = DB.exitsTable(scmRoute, "t_im_mreqoutbill_wb");
		if (!exitsTable) {
			// 若不存在表，则直接返回
			return result;
		}
		// A non-empty target is treated as already migrated, which keeps a second run from
		// duplicating rows.
		String switchSql = "select count(1) as count from t_im_mdc_probill_wb where 1=1";
		try (DataSet countSet = DB.queryDataSet("query-t_im_mdc_probill_wb", scmRoute, switchSql)) {
			while (countSet.hasNext()) {
				Row next = countSet.next();
				Integer count = next.getInteger("count");
				if (count > 0) {
					return result;
				}
			}
		}
		// One transaction covers every range, so a failed batch undoes earlier ones instead of
		// leaving a partial copy.
		try (TXHandle h = TX.required(this.getClass().getName())) {
			try {
				// Splitting on fentryid matches the range filter in executeInsert; both must use
				// the same column, or rows would be skipped or copied twice.
				Map<Integer, Object[]> execSqlParams = MDCSplitSQLHelper.getExecSqlParams(
						MDCProWBUpgradeServiceImpl.class.getName(), scmRoute, "t_im_mreqoutbill_wb", "fentryid",
						BATCH_EXEC_NUMS);
				if (execSqlParams.isEmpty()) {
					return result;
				}
				for (Object[] param : execSqlParams.values()) {
					executeInsert(param);
				}
			} catch (Throwable ex) {
				// The error message goes to the result's error info, its log and the logger, and
				// the rollback mark discards every batch inserted so far.
				h.markRollback();
				result.setSuccess(false);
				String err = "@@@-t_im_mdc_probill_wb database executeBatch failed,insertError " + ex.getMessage();
				result.setErrorInfo(err);
				result.setLog("@@@-t_im_mdc_probill_wb database executeBatch failed,insertError " + ex.getMessage());
				logger.error(err);
			}
		}
		return result;
	}

	/**
	 * Loads the rows whose fentryid lies in [param[0], param[1]) and inserts them in one batch,
	 * keeping the column order of the select and insert lists aligned.
	 */
	private void executeInsert(Object[] param) {
		String algokey = "query-t_im_mreqoutbill_wb";
		String sql = "select fid,fentryid,fseq,fruleverid,fruleitemid,foperate,fstableid,fsid,fsbillid,fwritevalue from t_im_mreqoutbill_wb where fentryid >= ? and fentryid < ?";
		try (DataSet dataSet = DB.queryDataSet(algokey, scmRoute, sql, param)) {
			List<Object[]> paramLs = new ArrayList<Object[]>(BATCH_EXEC_NUMS);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Object[] paramObjs = new Object[] { row.get("fid"), row.get("fentryid"), row.get("fseq"),
						row.get("fruleverid"), row.get("fruleitemid"), row.get("foperate"), row.get("fstableid"),
						row.get("fsid"), row.get("fsbillid"), row.get("fwritevalue") };
				paramLs.add(paramObjs);
			}
			String insertSql = "insert into t_im_mdc_probill_wb (fid,fentryid,fseq,fruleverid,fruleitemid,foperate,fstableid,fsid,fsbillid,fwritevalue) VALUES (?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(scmRoute, insertSql, paramLs);
			paramLs.clear();
		}
	}
}
