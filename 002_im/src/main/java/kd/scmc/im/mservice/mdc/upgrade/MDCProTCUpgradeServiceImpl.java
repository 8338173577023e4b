/*
 * Copies every row of t_im_mreqoutbill_tc into t_im_mdc_probill_tc as a step that runs before
 * upgrade SQL is executed. The copy is skipped when the source table is absent or the target
 * already holds rows, so a rerun does not copy twice. Otherwise MDCSplitSQLHelper cuts the fid
 * values into ranges, and executeInsert copies each range inside one shared transaction. Any
 * failure is reported through the returned UpgradeResult.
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

public class MDCProTCUpgradeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(MDCProTCUpgradeServiceImpl.class);
	private DBRoute scmRoute = new DBRoute("scm");
	/**
	 * Sets the largest number of rows per fid range asked of the splitter, and the starting
	 * capacity of each insert parameter list.
	 */
	private static int BATCH_EXEC_NUMS = 200000;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		boolean exitsTable = DB.exitsTable(scmRoute, "t_im_mreqoutbill_tc");
		if (!exitsTable) {
			// 若不存在表，则直接返回
			return result;
		}
		// Any row already in the target is taken to mean the copy has run, and returning here
		// keeps a rerun from inserting duplicates.
		String switchSql = "select count(1) as count from t_im_mdc_probill_tc where 1=1";
		try (DataSet countSet = DB.queryDataSet("query-t_im_mdc_probill_tc", scmRoute, switchSql)) {
			while (countSet.hasNext()) {
				Row next = countSet.next();
				Integer count = next.getInteger("count");
				if (count > 0) {
					return result;
				}
			}
		}
		// All ranges share this one transaction, so a failure in any batch rolls back the batches
		// already inserted and leaves the target empty for the next run.
		try(TXHandle h = TX.required(this.getClass().getName())) {
			try {
				// Each value is a half-open [from, to) pair of fid values; an empty map means the
				// source table has no rows.
				Map<Integer, Object[]> execSqlParams = MDCSplitSQLHelper.getExecSqlParams(MDCProTCUpgradeServiceImpl.class.getName(), scmRoute, "t_im_mreqoutbill_tc", "fid", BATCH_EXEC_NUMS);
				if (execSqlParams.isEmpty()) {
					return result;
				}
				for (Object[] param : execSqlParams.values()) {
					executeInsert(param);
				}
			} catch (Throwable ex) {
				// Throwable is caught so that the failure becomes a failed UpgradeResult instead
				// of propagating; this is the only place success is set to false.
				h.markRollback();
				result.setSuccess(false);
				String err = "@@@-t_im_mdc_probill_tc database executeBatch failed,insertError " + ex.getMessage();
				result.setErrorInfo(err);
				result.setLog("@@@-t_im_mdc_probill_tc database executeBatch failed,insertError " + ex.getMessage());
				logger.error(err);
			}
		}
		return result;
	}
	
	/**
	 * Reads all source rows whose fid lies in [param[0], param[1]) and writes them to the target
	 * in a single executeBatch, with the same seven columns in the same order.
	 */
	private void executeInsert(Object[] param) {
		String algokey = "query-t_im_mreqoutbill_tc";
			String sql = "select fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid from t_im_mreqoutbill_tc where fid >=? and fid < ?";
			try (DataSet dataSet = DB.queryDataSet(algokey, scmRoute, sql, param)) {
				List<Object[]> paramLs = new ArrayList<Object[]>(BATCH_EXEC_NUMS);
				while(dataSet.hasNext()) {
					Row row = dataSet.next();
					Object[] paramObjs = new Object[] {
							row.get("fid"),row.get("ftbillid"),
							row.get("fttableid"),row.get("ftid"),
							row.get("fsbillid"),row.get("fstableid"),
							row.get("fsid")};
					paramLs.add(paramObjs);
				}
				String insertSql = "insert into t_im_mdc_probill_tc (fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid) VALUES (?,?,?,?,?,?,?)";
				DB.executeBatch(scmRoute, insertSql, paramLs);
				paramLs.clear();
		}
	}
}
