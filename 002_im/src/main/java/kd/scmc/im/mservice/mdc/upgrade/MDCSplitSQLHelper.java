/*
 * Splits a table into contiguous half-open id ranges so that a large copy can run in batches. One
 * query reads the row count and the minimum and maximum id. An empty table yields no ranges, and a
 * count within the batch size yields a single range. A larger table is walked with one boundary
 * query per batch, and the ranges are returned in an interleaved order.
 */
package kd.scmc.im.mservice.mdc.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 大表查询拆分SQL，将拆分后的Key SQL参数获取
 */
public class MDCSplitSQLHelper {
	
	/**
	 * 按ID范围拆分表数据，返回每批的 [起始ID, 结束ID) 参数
	 */
	public static Map<Integer, Object[]> getExecSqlParams(String algoKey,DBRoute route, String splitTablename, String idcol,int BATCH_EXEC_NUMS){
		// minid and maxid are read only when count > 0, because the MIN and MAX of an empty table
		// are SQL NULL.
		String countSql = new StringBuilder("select count(1) as count,min(").append(idcol).append(") as minid,max(").append(idcol).append(") as maxid from ").append(splitTablename).toString();
		long count = 0l;
		long minid = 0l;
		long maxid = 0l;
		try (DataSet countSet = DB.queryDataSet(algoKey, route, countSql)) {
			for (Row row : countSet) {
				count = row.getLong("count");
				if (count > 0) {
					minid = row.getLong("minid");
					maxid = row.getLong("maxid");
					break;
				}
			}
		}
		if (count <= 0) {
			return Collections.emptyMap();
		}
		// 1、大于阀值，需要拆分
		if (count > BATCH_EXEC_NUMS) {
			// 拆分次数
			int batchs = new BigDecimal(count).divide(new BigDecimal(BATCH_EXEC_NUMS), RoundingMode.CEILING).intValue();
			Map<Integer, Object[]> params = new HashMap<>(batchs);
			Map<Integer, Object[]>paramsReorder = new HashMap<>(batchs);
			long idFrom = minid;
			long idTo = 0l;
			// The first id this query returns at or after idFrom becomes the exclusive end of the
			// current range.
			String nextIdSql = new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol).append(" as id from ").append(splitTablename).append(" where ").append(idcol).append(" >= ?").append(" order by ").append(idcol).toString();
			for (int i = 1; i <= batchs; i++) {
				Object[] param = new Object[2];
				// 最后一次
				if (i == batchs) {
					// The last range ends at maxid + 1 so that maxid itself falls under the
					// exclusive upper bound.
					idTo = maxid + 1;
				}else {
					try(DataSet nextIdtoSet = getNextIdtoSet(algoKey,route,idFrom, nextIdSql)){
						if(nextIdtoSet.hasNext()) {
							Row row = nextIdtoSet.next();
							idTo = row.getLong("id");
						}
					}
				}
				param[0] = idFrom;
				param[1] = idTo;
				params.put(i, param);
				// The next range starts exactly where this one ended, so the ranges neither
				// overlap nor leave gaps between boundaries.
				idFrom = idTo;
			}
			// Reorders the batches by a stride of three: with 5 batches, new keys 1 to 5 hold
			// original ranges 1, 4, 2, 5, 3, and the set of ranges is unchanged.
			int index = 1;
			for(int i =1;i<=3;i++) {
				for(int j=i;j<=batchs;j+=3) {
					Object[] param = params.get(j);
					paramsReorder.put(index, param);
					index++;
				}
			}
			return paramsReorder;
		}
		// 2、小于阀值，不需要拆分
		return Collections.singletonMap(1, new Object[] { minid, maxid + 1 });
	}
	
	private static DataSet getNextIdtoSet(String algoKey,DBRoute route,long idFrom, String nextIdSql) {
		return DB.queryDataSet(algoKey, route, nextIdSql,new Object[] { idFrom });
	}
}
