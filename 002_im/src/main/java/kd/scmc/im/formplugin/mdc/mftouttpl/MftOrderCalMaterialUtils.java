/*
 * Recomputes the kitting quantity (pickingpairs) and the pick status for the main-product entries
 * of manufacturing orders, then saves the orders. calMaterial loads the material rows of the
 * picking-task entity once per call and groups them by order number and order entry id. It runs
 * calPickQtyByEntry on each entry's group to get the smallest order quantity the issued material
 * can cover, and uses isPartQtyByEntry when that quantity is not positive. The control scope of
 * the order's transaction type, read through getControlScope, decides which material rows both
 * calculations count. The status is also copied to child rows of the same tree entry collection
 * before one batch save, after which cached data of the entry type is removed.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.ManuBillPickStatusEnum;

import org.apache.commons.lang3.math.NumberUtils;

/**自动计算备料标识重新计算 计算备料标识和备料状态
 * @see ManuBillPickStatusEnum*/
public class MftOrderCalMaterialUtils {

	private static final Log logger = LogFactory.getLog(MftOrderCalMaterialUtils.class);

	// 字段
	public static final String KEY_TRANSACTIONTYPE = "transactiontype"; // 业务类型
	public static final String KEY_PRODUCTTYPE = "producttype"; // 产品类型
	public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct"; // 产品&物料
	public static final String KEY_QTY = "qty"; // 投产数量
	public static final String KEY_ENTITYID_STOCK = "pom_mftstock"; // 领料任务单
	public static final String KEY_TEXT_ORDER = "orderno"; // 用于关联mftorder的单据编号，也用作mftstock的排序字段
	public static final String KEY_TEXT_ORDERID = "orderid";// 用于关联mftorder的单据id
	public static final String KEY_PRMT_ORDERENTRYID = "orderentryid";
	public static final String KEY_PICKSTATUS = "pickstatus"; // 备料状态
	public static final String KEY_PICKINGPAIRS = "pickingpairs";
	// 临时常量
	private static final String ENTITY_ORDER = "orderEntity";
	/**
	 * These are keys, not entity names: they index the entityMap passed to the long calMaterial
	 * overload and to getStockMap.
	 */
	private static final String ENTITY_STOCK = "stockEntity";
	private static final String ENTITY_OUTREQ = "reqoutEntity";

	/***
	 * 自动/手动计算生产准备齐套率
	 *
	 * @param measureunitData         单位数据
	 * @param transactiontypeMap      业务类型
	 * @param orderidList             主表id集合,
	 * @param orderEntryidList        子表id集合
	 * @param srcMap                  原单对象
	 * @param isFromManuBill          是否执行
	 * @param entityType
	 */
	public static void calMaterial(Map<String, String> measureunitData,
								   Map<String, DynamicObject> transactiontypeMap,
								   Set<String> orderidList,
								   Set<String> orderEntryidList,
								   Map<String, DynamicObject> srcMap,
								   boolean isFromManuBill,
								   String entityType) {
		// The long overload reads the ENTITY_STOCK and ENTITY_OUTREQ values from this map, so
		// these names fix which entities are queried for material rows and downstream bills.
		Map<String,String> map = new HashMap<>();
		map.put(ENTITY_ORDER,"pom_mftorder");
		map.put(ENTITY_STOCK,"pom_mftstock");
		map.put(ENTITY_OUTREQ,"im_mdc_mftproorder");
		calMaterial(measureunitData, transactiontypeMap, orderidList, orderEntryidList, srcMap, isFromManuBill, entityType,map);
	}

	/***
	 * 自动计算生产准备齐套率
	 * @param measureunitData         单位数据
	 * @param transactiontypeMap      业务类型
	 * @param orderidList             主表id集合,
	 * @param orderEntryidList        子表id集合
	 * @param srcMap                  原单对象
	 * @param isFromManuBill          是否执行
	 * @param entityType
	 * @param entityMap
	 */
	public static void calMaterial(Map<String, String> measureunitData,
								   Map<String, DynamicObject> transactiontypeMap,
								   Set<String> orderidList, Set<String> orderEntryidList,
								   Map<String, DynamicObject> srcMap,Boolean isFromManuBill, String entityType,Map<String,String> entityMap) {

		// Restricts material rows to the given orders and entries. Entry ids arrive as strings and
		// are turned into longs, and NumberUtils.toLong maps a non-numeric id to 0.
		QFilter filter = new QFilter(KEY_TEXT_ORDERID, "in", orderidList);
		filter.and(new QFilter(KEY_PRMT_ORDERENTRYID, "in",
				orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList())));
		// Keys have the form "orderno@orderentryid", so the lookup below only matches when srcMap
		// is keyed by the order's bill number.
		Map<String, List<Map<String, Object>>> stockMap = getStockMap(filter,entityMap);
		// 下游出库单
		Map<String, String> proorderMap = new HashMap<String, String>();
		// Collects order entries that already have downstream bills in status C. Which bill form
		// ids count depends on whether the outbound entity is the production-order one.
		QFilter qfilter0 = new QFilter("billentry.manuentryid", "in",
				orderEntryidList.stream().map(NumberUtils::toLong).collect(Collectors.toList()));
		qfilter0.and("billstatus", "=", "C");
		if(BillTypeEnum.PRO_ORDER.getName().equals(entityMap.get(ENTITY_OUTREQ))){
			qfilter0.and("billtype.billformid", "in", new String[]{BillTypeEnum.PRO_ORDER.getName(), BillTypeEnum.FEED_ORDER.getName()});
		} else {
			qfilter0.and("billtype.billformid", "in", new String[]{"im_mdc_omoutbill", "im_mdc_omfeedbill"});
		}
		// Each matching entry id is stored as both key and value, so a lookup only needs
		// containsKey.
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDownBill", entityMap.get(ENTITY_OUTREQ),
				"id,billentry.manuentryid", new QFilter[]{qfilter0}, "billentry.manuentryid")) {
			for (Row row : queryDataSet) {
				String manuentryid = row.getString("billentry.manuentryid");
				proorderMap.put(manuentryid, manuentryid);
			}
		}
		List<DynamicObject> mftOrders = new ArrayList<DynamicObject>(srcMap.size());
		for (Map.Entry<String, DynamicObject> orderEntry : srcMap.entrySet()) {
			String billnoKey = orderEntry.getKey();
			DynamicObject order = orderEntry.getValue();

			DynamicObjectCollection col = order.getDynamicObjectCollection("treeentryentity");

			// Orders are recalculated when the call comes from the manufacturing bill flow or when
			// the transaction type enables automatic calculation. Skipped orders are only logged
			// and are not added to the save list.
			if (isFromManuBill || isAutoCal(order, transactiontypeMap)) {
				for (DynamicObject entry : col) {
					Object pkValue = entry.getPkValue();

					// Only entries named in orderEntryidList get new values. The other entries
					// keep their stored values but are still saved with the order.
					if(orderEntryidList.contains(pkValue.toString())){
						// 只有主产品计算备料标识和备料状态，联副产品不计算
						String producttype = entry.getString(KEY_PRODUCTTYPE);
						if (!"C".equals(producttype)) {
							continue;
						}

						// Uses the same key format as getStockMap. A missing key gives null, which
						// both calculation methods treat as no materials (pickQty 0 and not
						// partial), so the entry ends up NOPICK.
						String orderMapkey = billnoKey + "@" + entry.getPkValue();
						List<Map<String, Object>> stockCol = stockMap.get(orderMapkey);

						BigDecimal qty = entry.getBigDecimal("qty");
						DynamicObject baseunit = entry.getDynamicObject("unit");
						// measureunitData maps a unit id to "precision@@rounding". The value is
						// only parsed for soft materials in calPickQtyByEntry.
						String measureunit = measureunitData.get(baseunit.getPkValue().toString());

						// 计算齐套量
						BigDecimal pickQty = calPickQtyByEntry(transactiontypeMap, order, stockCol, qty, measureunit);
						logger.info("calMaterial----------pickQty---------=" + pickQty);
						Boolean isExistsMaterialReq=Boolean.FALSE;
						if(proorderMap.containsKey(entry.getPkValue().toString())){
							isExistsMaterialReq=Boolean.TRUE;
						}
						// Status choice, with qty 10 as an example. A pickQty of 0 or less gives
						// SOMEPICK when some counted material is already issued and NOPICK when
						// none is. A pickQty of 4 gives SOMEPICK, 10 gives ALLPICK and 12 gives
						// MOREPICK. pickingpairs receives pickQty in every branch.
						if (pickQty.compareTo(BigDecimal.ZERO) <= 0) {
							// 判断是否部分领料
							if (isPartQtyByEntry(transactiontypeMap, order, stockCol, qty, measureunit)) {
								entry.set(KEY_PICKINGPAIRS, pickQty);
								entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.SOMEPICK.getValue());
								updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.SOMEPICK.getValue());
							} else {
								entry.set(KEY_PICKINGPAIRS, pickQty);
								entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.NOPICK.getValue());
								updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.NOPICK.getValue());
							}
						} else if (pickQty.compareTo(BigDecimal.ZERO) > 0 && pickQty.compareTo(qty) < 0) {
							// 部分齐套(部分拣货)
							entry.set(KEY_PICKINGPAIRS, pickQty);
							entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.SOMEPICK.getValue());
							updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.SOMEPICK.getValue());
						} else if (pickQty.compareTo(qty) == 0) {
							// 全套
							entry.set(KEY_PICKINGPAIRS, pickQty);
							entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.ALLPICK.getValue());
							updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.ALLPICK.getValue());
						} else if (pickQty.compareTo(qty) > 0) {
							// 超领
							entry.set(KEY_PICKINGPAIRS, pickQty);
							entry.set(KEY_PICKSTATUS, ManuBillPickStatusEnum.MOREPICK.getValue());
							updateProPickStatus(col, entry.getPkValue(), ManuBillPickStatusEnum.MOREPICK.getValue());
						}

					}
				}
				mftOrders.add(order);
			} else {
				logger.info("calMaterial----------不计算---------isFromManuBill："+isFromManuBill);
				logger.info("calMaterial----------不计算---------billnoKey："+billnoKey);
			}
		}

		// All recalculated orders go into a single batch save. Cached data is then removed for the
		// entry type taken from the first order's tree entries, and nothing is removed when that
		// order has no entries.
		if (mftOrders != null && mftOrders.size() > 0) {
			SaveServiceHelper.save(mftOrders.toArray(new DynamicObject[0]));
			DynamicObjectCollection entryEntity = mftOrders.get(0).getDynamicObjectCollection("treeentryentity");
			 if (!entryEntity.isEmpty()) {
		            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
		            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		            cacheManager.removeByDt();
			 }
		}
	}

	/**
	 * 判断当前分录是否存在部分领料
	 */
	private static boolean isPartQtyByEntry(Map<String, DynamicObject> transactiontypeMap, DynamicObject order,
			List<Map<String, Object>> stockentrys, BigDecimal qty, String measureunit) {
		// No material rows means the entry is not partial, so the caller chooses NOPICK.
		if (stockentrys == null || stockentrys.size() < 1) {
			return false;
		}
		String controlscope = getControlScope(order, transactiontypeMap);
		// Returns true on the first counted row where demandqty > unissueqty. Since unissueqty =
		// demandqty − helpqty, this means the net issued quantity is positive. For example, demand
		// 50, issued 20 and returned 5 give helpqty 15 and unissueqty 35, which is below 50.
		for (Map<String, Object> stockentry : stockentrys) {
			String issuemode = (String) stockentry.get("issuemode");// 单据体：发料方式
			if ("C".equals(issuemode)) {
				// 不计算
				continue;
			}

			BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("demandqty");// 需求量
			// 应发数量为0的不算
			if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			// 定额用量为0的不算
			BigDecimal standQty = stockentry.get("standqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("standqty");
			if (standQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("actissueqty");// 已领量
			BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("rejectedqty");// 已退量
			BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("feedingqty");// 替代进量
			BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
					: (BigDecimal) stockentry.get("scrapqty");// 替代出量

			// 已领
			BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
			// 待领量
			BigDecimal unissueqty = demandqty.subtract(helpqty);

			String isbackflush = (String) stockentry.get("isbackflush");
			// Unboxed for every counted row, whatever the control scope.
			boolean iskeypart = (Boolean) stockentry.get("iskeypart");

			// Scope C counts every row, scope A skips backflush rows (isbackflush B), and scope B
			// counts key parts only. Any other scope, including null from getControlScope, never
			// reports a partial issue.
			if ("C".equals(controlscope)) {
				// 物料配套
				if (demandqty.compareTo(unissueqty) > 0) {
					// 已领数量>0
					// 返回 部分拣货
					return true;
				}
			} else if ("A".equals(controlscope)) {
				// 倒冲物料不计算
				if ("B".equals(isbackflush)) {
					// 不计算
				} else if (demandqty.compareTo(unissueqty) > 0) {
					// 已领数量>0
					// 返回 部分拣货
					return true;
				}

			} else if ("B".equals(controlscope)) {
				// 只计算关键件
				if (iskeypart) {
					if (demandqty.compareTo(unissueqty) > 0) {
						// 已领数量>0
						// 返回 部分拣货
						return true;
					}
				}
			}

		}

		return false;
	}

	// 判断领料任务单单据头是否需要计算齐套率
	public static boolean isAutoCal(DynamicObject manuBill, Map<String, DynamicObject> transactiontypeMap) {

		// Either flag on the transaction type is enough. A transaction type missing from the map
		// gives false.
		Boolean calflag = Boolean.FALSE;

		DynamicObject transactiontype = manuBill.getDynamicObject(KEY_TRANSACTIONTYPE);
		DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());

		if (transtype != null) {
			boolean isvolcal = transtype.getBoolean("isvolcal");// 自动计算齐套率
			boolean isautoclose = transtype.getBoolean("isautoclose");// 自动齐套关闭

			if (isvolcal) {
				calflag = true;
			} else if (isautoclose) {
				calflag = true;
			}
		}
		return calflag;
	}

	// 判断分录是否存在下游出库单
	public static boolean isExistsMaterialReq(Object pkValue) throws KDException {
		// Unlike calMaterial, this checks only the production-order entity and ignores bill
		// status. Any matching entry returns true.
		if (pkValue == null) {
			return false;
		}
		ORM orm = ORM.create();
		QFilter qfilter = new QFilter("billentry.manuentryid", "=", pkValue);
		return orm.exists(BillTypeEnum.PRO_ORDER.getName(), new QFilter[] { qfilter });
	}

	/**
	 * 计算齐套量(领料任务单 分录级)
	 */
	public static BigDecimal calPickQtyByEntry(Map<String, DynamicObject> transactiontypeMap, DynamicObject manuBill,
			List<Map<String, Object>> stockentrys, 
			BigDecimal qty,
			String measureunit) {
		// pickQty ends as the minimum over counted rows. pickflag marks that a first value has
		// been taken, so later rows can only lower it.
		BigDecimal pickQty = BigDecimal.ZERO;

		if (stockentrys == null || stockentrys.size() < 1) {
			return pickQty;
		} else {
			Boolean pickflag = false;

			String controlscope = getControlScope(manuBill, transactiontypeMap);
						
			for (Map<String, Object> stockentry : stockentrys) {
				BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("actissueqty");// 已领量
				BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("rejectedqty");// 已退量
				BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("feedingqty");// 替代进量
				BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("scrapqty");// 替代出量
				BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("demandqty");// 需求量
				BigDecimal fixscrap = stockentry.get("fixscrap") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("fixscrap");// 固定损耗
				String qtytype = (String) stockentry.get("qtytype");// 单据体：软硬标识 软|硬
				String isbackflush = (String) stockentry.get("isbackflush");// 单据体：是否倒冲 是否
				boolean iskeypart = (Boolean) stockentry.get("iskeypart");// 单据体：关键件
				String issuemode = (String) stockentry.get("issuemode");// 单据体：发料方式
				BigDecimal standQty = stockentry.get("standqty") == null ? BigDecimal.ZERO
						: (BigDecimal) stockentry.get("standqty");
				if ("C".equals(issuemode)) {
					// 不计算
					continue;
				}
				// Uses the same scope rules as isPartQtyByEntry, but here scope and issue mode are
				// checked before the zero-demand and zero-quota skips.
				if ("A".equals(controlscope) && "B".equals(isbackflush)) {
					continue;
				} else if ("B".equals(controlscope) && !iskeypart) {
					continue;
				}
				// 应发数量为0的不算
				if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				// 定额用量为0的不算
				if (standQty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				
				//已领 +替代进 -退料 -替代出
				BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);//已领
				// Hard rows (qtytype B) are all-or-nothing. They cover the whole order quantity
				// qty once the net issued quantity reaches demand, and 0 otherwise.
				if ("B".equals(qtytype)) {
					// 硬性物料直接对比
					// 是否已经满足
					BigDecimal newpickqty = BigDecimal.ZERO;
					if (helpqty.compareTo(demandqty) >= 0) {
						// 已领量不小于需求量，则齐套数量使用投产数量
						newpickqty = qty;
					}
					//只取最小值
					if (newpickqty.compareTo(pickQty)<0) {
						pickQty = newpickqty;
						pickflag=true;
					}else {
						// Reached only when newpickqty is not below pickQty. Before any row has
						// been taken, pickQty is still the initial 0, so the first counted row's
						// value is accepted even when larger. For example, rows giving 8, then 5,
						// then 9 end with 5.
						if (pickflag== false && pickQty.compareTo(BigDecimal.ZERO)==0) {
							pickQty = newpickqty;
							pickflag=true;
						}
					}
				} else {
					// 软性物料按比例换算
					String[] split = measureunit.split("@@");// 精度@@舍入方式
					// The switch maps to legacy BigDecimal rounding constants: 1 is ROUND_DOWN, 0
					// is ROUND_UP and 4 is ROUND_HALF_UP. precision becomes the scale of the
					// result.
					int precision = Integer.parseInt(split[0]);
					String precisionaccount = split[1];
					int deal = 4;
					switch (precisionaccount) {
					case "2":
						deal = 1;
						break;
					case "3":
						deal = 0;
						break;
					default:
						deal = 4;
						break;
					}

					// 已领数量 * 投产数量 / (需求数量 - 固定损耗) = 此物料能完成的投产数量
					BigDecimal newpickqty = helpqty.multiply(qty).divide(demandqty.subtract(fixscrap), precision,
							deal);
					//只取最小值
					if (newpickqty.compareTo(pickQty)<0) {
						pickQty = newpickqty;
						pickflag=true;
					}else {
						if (pickflag== false && pickQty.compareTo(BigDecimal.ZERO)==0) {
							pickQty = newpickqty;
							pickflag=true;
						}
					}
				}
			}

		}
		// Returns 0 when there are no rows or when no row is counted.
		return pickQty;
	}
	/**
	 * 获取生产准备标准物料的管控范围
	 */
	public static String getControlScope(DynamicObject manuBill, Map<String, DynamicObject> transactiontypeMap) {
		// Returns the controlscope of the order's transaction type, or null when that type is not
		// in transactiontypeMap.
		DynamicObject transactiontype = manuBill.getDynamicObject(KEY_TRANSACTIONTYPE);
		DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
		if (transtype != null) {
			return transtype.getString("controlscope");// 管控范围
		}
		return null;
	}

	/**
	 * 构造查询字段
	 */
	private static String selectStockProperties() {
		StringBuilder selector = new StringBuilder();
		// Builds the field list for getStockMap. The stockentry fields yield one row per material
		// entry, and each row repeats the header fields orderno and orderentryid.
		selector.append("id");
		selector.append("," + KEY_TEXT_ORDER);
		selector.append("," + KEY_PRMT_ORDERENTRYID);
		selector.append(",stockentry.qtytype"); // 软硬标识
		selector.append(",stockentry.wipqty"); // 虚拟仓在制数
		selector.append(",stockentry.id");
		selector.append(",stockentry.actissueqty"); // 已领量
		selector.append(",stockentry.feedingqty"); // 替代进量
		selector.append(",stockentry.rejectedqty"); // 已退量
		selector.append(",stockentry.scrapqty"); // 替代出量
		selector.append(",stockentry.demandqty"); // 需求量
		selector.append(",stockentry.standqty"); // 定额用量
		selector.append(",stockentry.fixscrap"); // 固定损耗
		selector.append(",stockentry.unissueqty"); // 待发量
		selector.append(",stockentry.isbackflush"); // 是否倒冲
		selector.append(",stockentry.iskeypart"); // 是否关键件
		selector.append(",stockentry.issuemode"); // 发料方式
		// 业务类型
		selector.append(",transactiontypeid");
		selector.append(",transactiontypeid.isconsiderloss"); // 是否计算损耗率
		return selector.toString();
	}

	/**
	 * 查询领料任务单单据
	 *
	 * @param qFilter
	 * @param entityMap
	 */
	private static Map<String, List<Map<String, Object>>> getStockMap(QFilter qFilter, Map<String, String> entityMap) {
		Map<String, List<Map<String, Object>>> stockMap = new HashMap<>();
		Map<String, Object> rowMap;
		// 按单据编号+分录ID作为分录map的key
		try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata", entityMap.get(ENTITY_STOCK), selectStockProperties(),
				new QFilter[]{qFilter}, " " + KEY_TEXT_ORDER + "," + KEY_PRMT_ORDERENTRYID)) {
			for (Row row : stockData) {
				rowMap = new HashMap<String, Object>();
				List<Map<String, Object>> rowList = new ArrayList<>();
				Object billnoKey = row.getString(KEY_TEXT_ORDER);
				// Groups material rows by order number + "@" + order entry id. Rows sharing a key
				// are appended to the same list in query order.
				String stockMapkey = billnoKey + "@" + row.get(KEY_PRMT_ORDERENTRYID);
				if (stockMap.containsKey(stockMapkey)) {
					rowList = stockMap.get(stockMapkey);
					rowMap = getrowMap(row);
					rowList.add(rowMap);
				} else {
					rowList = new ArrayList<Map<String, Object>>();
					rowMap = getrowMap(row);
					rowList.add(rowMap);
					stockMap.put(stockMapkey, rowList);
				}
			}
		}
		return stockMap;
	}

	private static Map<String, Object> getrowMap(Row row) {
		Map<String, Object> rowMap;
		rowMap = new HashMap<String, Object>();
		// The keys drop the "stockentry." prefix and are the names that isPartQtyByEntry and
		// calPickQtyByEntry read. Quantity values may be null, which those methods treat as zero.
		rowMap.put("actissueqty", row.getBigDecimal("stockentry.actissueqty"));
		rowMap.put("feedingqty", row.getBigDecimal("stockentry.feedingqty"));
		rowMap.put("rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
		rowMap.put("scrapqty", row.getBigDecimal("stockentry.scrapqty"));
		rowMap.put("demandqty", row.getBigDecimal("stockentry.demandqty"));
		rowMap.put("fixscrap", row.getBigDecimal("stockentry.fixscrap"));
		rowMap.put("qtytype", row.getString("stockentry.qtytype"));
		rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
		rowMap.put("issuemode", row.getString("stockentry.issuemode"));
		// Stored as a Boolean, which both readers cast and unbox.
		rowMap.put("iskeypart", row.getBoolean("stockentry.iskeypart"));
		rowMap.put("standqty", row.getBigDecimal("stockentry.standqty"));
		return rowMap;
	}

	/**更新子分录的备料状态*/
	private static void updateProPickStatus(DynamicObjectCollection col, Object pkvalue, String status) {
		// Sets the status on every row of the collection whose pid equals the given entry id. Rows
		// under a main-product entry thus carry the same status as that entry.
		for (DynamicObject row : col) {
			String pid = row.getString("pid");
			if (pid.equals(pkvalue.toString())) {
				row.set(KEY_PICKSTATUS, status);
			}
		}
	}

}
