/*
 * Runs the shared steps of a stock-balancing calculation, from opening the run log to writing,
 * converting and auto-outputting advice bills. createBalanceInvLog checks the licence, saves a log
 * header with one entry per configured step, and marks the run as running in a distributed cache
 * under a new calculation number. During matching, helpers add match-result entries (on a passed
 * object, or on the one held by the current BalanceInvContext) and build '$'-joined grouping keys.
 * Demand left unmatched becomes UnMatchInfo objects, which are classified through three remote
 * services, grouped, converted into advice bills and saved, each group in its own transaction.
 * autoOutPut then submits and audits those bills and can push them on to target bills. Errors at
 * these stages are collected as text into the caller's StepResult (detail message, result code,
 * processed count), and lookup caches are plain maps the caller passes in and that fill lazily.
 */
package kd.scmc.im.business.balanceinv;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.MatchInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * @Introduce 利库执行步骤公共帮助类
 */

public class BalanceInvExecuteHelper {

	/**
	 * 日志
	 */
	private static String ALGO = "kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper";
	/**
	 * ALGO is both the logger name and the algorithm key passed to the DataSet and query calls
	 * below, so renaming it changes both.
	 */
	private static Log logger = LogFactory.getLog(ALGO);


	/**
	 * 创建利库执行日志单据头及分录
	 */
	public static Long createBalanceInvLog(Map<String, Object> param) {

		// The licence check comes first, so an unlicensed product throws KDBizException before any
		// ID, cache entry or log bill is created.
		checkLicense();
		// The caller must put a Long under "balanceOrgId". It sets the header's balance org and
		// also selects the scheme just below.
		Long balanceOrgId = (Long) param.get("balanceOrgId");

		// 构造单据头数据
		DynamicObject calcLogInfo = BusinessDataServiceHelper.newDynamicObject(BalanceInvLogConstants.ENTITY_NUM);
		// 利库组织
		calcLogInfo.set(BalanceInvLogConstants.BALANCE_ORG, balanceOrgId);
		// 利库方案
		QFilter[] filterArr = new QFilter("balanceinvorg", "=", balanceOrgId).and("enable", "=", "1").toArray();
		// At most one enabled scheme of the balance org is read, with no sort order. If there is
		// none, the header is saved without a scheme.
		DynamicObjectCollection schemeCol = QueryServiceHelper.query("balanceinv_scheme", "id", filterArr, "", 1);
		if (schemeCol != null && !schemeCol.isEmpty()) {
			calcLogInfo.set(BalanceInvLogConstants.SCHEME, schemeCol.get(0).getLong("id"));
		}
		// 计算编号
		String calculateNum = genCalculateNum();
		// The calculation number is written to the header and is also the cache key set further
		// down, so the run status can be found from the log.
		calcLogInfo.set(BalanceInvLogConstants.CAL_NUM, calculateNum);
		// 状态
		calcLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STEP_RESULT_A);
		// 开始时间
		calcLogInfo.set(BalanceInvLogConstants.START_TIME, TimeServiceHelper.now());
		// 执行人员、执行IP
		RequestContext requestContext = RequestContext.get();
		calcLogInfo.set(BalanceInvLogConstants.EXECUTOR, requestContext.getCurrUserId());
		String loginIP = requestContext.getLoginIP();
		// The login IP is cut to its first 50 characters. A null or empty IP passes through
		// unchanged.
		if (!StringUtils.isEmpty(loginIP) && loginIP.length() > 50) {
			loginIP = loginIP.substring(0, 50);
		}
		calcLogInfo.set(BalanceInvLogConstants.EXECUTE_IP, loginIP);
		// 构造分录数据
		QFilter filter = new QFilter("calctype", "=", "A");
		// The first argument is an algorithm key, not an entity. Only steps of calc type A are
		// read, sorted by step, so the entries follow step order.
		DynamicObjectCollection stepCol = QueryServiceHelper.query("kd.scmc.im.business.balanceinv.BalanceInvLogHelper",
				"im_balanceinv_step", "id,step,name,implclass", filter.toArray(), "step");
		DynamicObjectCollection logEntries = calcLogInfo
				.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);
		// Entry seq is assigned by hand, starting at 1 and counting up once per step row. Three
		// steps give seq 1, 2 and 3, each entry pointing at its step id.
		int seq = 1;
		for (DynamicObject stepInfo : stepCol) {
			Long stepId = stepInfo.getLong("id");
			DynamicObject logEntry = logEntries.addNew();
			logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
			logEntry.set("seq", seq++);
		}
		// 缓存设置执行中状态
		DistributeSessionlessCache sessionlessCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("balanceInventory");
		// The running flag is stored in the "balanceInventory" distributed cache under the
		// calculation number, so other nodes can see that this run is in progress.
		sessionlessCache.put(calculateNum, BalanceInvLogConstants.STATUS_RUNNING);
		// 单据保存
		Object[] logArr = SaveServiceHelper.save(new DynamicObject[] { calcLogInfo });
		// The saved header comes back as the first element of the save result, and its generated
		// id is returned to the caller.
		return ((DynamicObject) logArr[0]).getLong("id");
	}


	/**
	 * 产生计算编号
	 * 
	 * @return
	 */
	private static String genCalculateNum() {
		ORM orm = ORM.create();
		// The calculation number is a long ID taken from the match-detail entity's ID generator
		// and turned into decimal text, so every run gets a distinct number.
		return orm.genLongId("im_balanceinv_matchdetail") + "";
	}


	/**
	 * 获取单据操作错误信息
	 * 
	 * @return
	 */
	public static String getBillOperateErrorMsg(OperationResult operateResult) {
		// The text is the operation's overall message on its own line, followed by one block per
		// failing bill. Blocks come out in HashMap order, not in bill order.
		StringBuilder errorMsgBuilder = new StringBuilder();
		// 先取整个操作的错误信息
		if (!StringUtils.isEmpty(operateResult.getMessage())) {
			errorMsgBuilder.append(operateResult.getMessage()).append("\n");
		}
		List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
		// Messages are grouped per bill id first, so several errors on one bill appear together
		// under one heading.
		Map<String, String> errorMap = getOperateErrorMsg(allErrorOrValidateInfo);
		Map<Object, String> billNos = operateResult.getBillNos();
		for (Map.Entry<String, String> error : errorMap.entrySet()) {
			// The bill number is printed only when the result knows one for that id. The error key
			// is the id as text, so billNos (keyed by the id) is matched by its keys' text.
			String billNo = billNos.entrySet().stream().filter(b -> String.valueOf(b.getKey()).equals(error.getKey()))
					.map(Map.Entry::getValue).findFirst().orElse(null);
			if (!StringUtils.isEmpty(billNo)) {
				errorMsgBuilder.append(ResManager.loadKDString("单据编码：", "BalanceInvExecuteHelper_0", "scmc-im-business"))
						.append(billNo).append("\n");
			}
			// Each block already ends with a newline, added by getOperateErrorMsg, so blocks do
			// not run into one another.
			errorMsgBuilder.append(error.getValue());
		}
		return errorMsgBuilder.toString();
	}


	/**
	 * 获取单据操作错误信息
	 * 
	 * @param allErrorOrValidateInfo
	 * @return
	 */
	public static Map<String, String> getOperateErrorMsg(List<IOperateInfo> allErrorOrValidateInfo) {
		// Messages are grouped under the bill id as text, each followed by a newline. Two errors
		// "a" and "b" on bill 7 give "7" -> "a\nb\n". Null or empty input returns an empty map.
		Map<String, String> errorMap = new HashMap<>();
		if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.isEmpty()) {
			return errorMap;
		}
		for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
			Object billId = operateInfo.getPkValue();
			// putIfAbsent seeds an empty string so the concatenation on the next line never starts
			// with "null".
			errorMap.putIfAbsent(billId.toString(), "");
			errorMap.put(billId.toString(), errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
		}
		return errorMap;
	}


	/**
	 * 获取异常信息
	 * 
	 * @param e
	 * @return
	 */
	public static String getExceptionMessage(Throwable e) {
		// The full exception is logged, and a shortened trace is returned for storing in step
		// messages.
		logger.error(e.getMessage(), e);
		StringBuilder builder = new StringBuilder();
		// Only one level of cause is unwrapped. When a cause exists, its text and frames replace
		// the outer exception's frames.
		if (e.getCause() != null) {
			builder.append(e.getCause()).append("\n");
			int i = 0;
			for (StackTraceElement stackTraceElement : e.getCause().getStackTrace()) {
				builder.append(stackTraceElement).append("\n");
				i++;
				// Output stops after 10 frames, and "..." is appended as soon as the tenth frame
				// is written, even when the trace has exactly ten frames.
				if (i >= 10) {
					builder.append("...").append("\n");
					break;
				}
			}
		} else {
			builder.append(e).append("\n");
			int i = 0;
			for (StackTraceElement stackTraceElement : e.getStackTrace()) {
				builder.append(stackTraceElement).append("\n");
				i++;
				if (i >= 10) {
					builder.append("...").append("\n");
					break;
				}
			}
		}
		return builder.toString();
	}


	/**
	 * 获取需求物料ID集合
	 * 
	 * @param entityNum
	 * @param balanceScheme
	 * @param billIdList
	 * @return
	 */
	public static Set<Long> getDemandMaterialIdSet(String entityNum, BalanceInventoryScheme balanceScheme,
			List<Long> billIdList) {
		// The full demand filter is used, so bill ids, the data source and the scheme's demand
		// orgs all apply.
		List<QFilter> demandFilter = getDemandFilter(entityNum, billIdList, balanceScheme, true);
		Map<String, String> target2SourceFieldMap = balanceScheme.getDemandModel().getTarget2SourceFieldMap(entityNum);
		// The material column is the source entity's field path mapped from the scheme's target
		// field entryentity.material. The same path is then used to read each row.
		String materialField = target2SourceFieldMap.get("entryentity.material");

		Set<Long> materialIdSet = new HashSet<>(16);
		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, materialField,
				demandFilter.toArray(new QFilter[] {}), "")) {
			for (Row row : dataSet) {
				// The set removes materials repeated across bills and entries.
				materialIdSet.add(row.getLong(materialField));
			}
		}
		return materialIdSet;
	}


	/**
	 * 获取需求过滤条件
	 * 
	 * @param entityNum
	 * @param billIdList
	 * @param balanceScheme
	 * @param filterDataSource 是否按数据源过滤
	 * @return
	 */
	public static List<QFilter> getDemandFilter(String entityNum, List<Long> billIdList,
			BalanceInventoryScheme balanceScheme, boolean filterDataSource) {
		// The caller ANDs the returned filters. A null or empty id list adds no id filter, so
		// every bill that passes the other filters qualifies.
		List<QFilter> filterList = new ArrayList<>();
		DemandModel demandModel = balanceScheme.getDemandModel();
		// 单据id过滤
		if (billIdList != null && !billIdList.isEmpty()) {
			QFilter idFilter = new QFilter("id", "in", billIdList);
			filterList.add(idFilter);
		}
		// 数据源过滤
		if (filterDataSource) {
			// A null data-source filter from the demand model is skipped, but the demand-org
			// filter below is still added.
			QFilter dataSourceFilter = demandModel.getDataSourceFilter(entityNum);
			if (dataSourceFilter != null) {
				filterList.add(dataSourceFilter);
			}
			// 利库方案需求组织过滤
			String demandOrgField = (String) demandModel.getTarget2SourceFieldMap(entityNum)
					.get("entryentity.demandorg");
			// Demand orgs are the keys of the scheme's supply-policy map, so only demand from orgs
			// that have a supply policy is selected.
			Set<Long> demandOrgIds = balanceScheme.getSupplyPolicyMap().keySet();
			QFilter demandOrgFilter = new QFilter(demandOrgField, "in", demandOrgIds);
			filterList.add(demandOrgFilter);
		}
		return filterList;
	}


	/**
	 * 获取RowMeta中的字段值，如果不存在返回空
	 * 
	 * @param rowMeta
	 * @param row
	 * @param field
	 * @return
	 */
	public static Object getValue(RowMeta rowMeta, Row row, String field) {
		// With false, getFieldIndex returns a negative index for an absent field instead of
		// throwing, so optional columns read as null.
		if (rowMeta.getFieldIndex(field, false) < 0) {
			return null;
		}
		return row.get(field);
	}


	/**
	 * 获取DynamicObject属性值，如果不存在返回空
	 * 
	 * @param dynamicObject
	 * @param prop
	 * @return
	 */
	public static Object getValue(DynamicObject dynamicObject, String prop) {
		// Demand and supply rows come from different entities, so the property is checked first
		// and a missing property reads as null rather than failing.
		if (!dynamicObject.containsProperty(prop)) {
			return null;
		}
		return dynamicObject.get(prop);
	}


	/**
	 * 通用的单据转换方法
	 * 
	 * @param sourceEntity
	 * @param targetEntity
	 * @param selectedRows
	 * @param botpRuleId
	 * @param isSave       是否保存，为false时只执行转换
	 * @return
	 */
	public static ConvertOperationResult convertBill(String sourceEntity, String targetEntity,
			List<ListSelectedRow> selectedRows, String botpRuleId, boolean isSave) {
		// 构建转换参数
		PushArgs pushArgs = new PushArgs();
		// Pushes from the source entity to the target for the selected rows. Report building is
		// on, so a failed push carries bill reports that getConvertErrorMsg prints.
		pushArgs.setSourceEntityNumber(sourceEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setSelectedRows(selectedRows);
		pushArgs.setShowReport(true);
		pushArgs.setHasRight(false);
		pushArgs.setBuildConvReport(true);
		// A null rule id leaves the choice of conversion rule to the conversion service.
		if (botpRuleId != null) {
			pushArgs.setRuleId(botpRuleId);
		}
		// 执行单据转换
		ConvertOperationResult covertResult;
		// With isSave false, the target bills exist only in memory. The callers here pass false
		// and save the targets themselves in a separate transaction.
		if (isSave) {
			covertResult = ConvertServiceHelper.pushAndSave(pushArgs);
		} else {
			covertResult = ConvertServiceHelper.push(pushArgs);
		}
		return covertResult;
	}


	/**
	 * 获取单据转换错误信息
	 * 
	 * @return
	 */
	public static String getConvertErrorMsg(ConvertOperationResult result) {
		StringBuilder errorMsgBuilder = new StringBuilder();
		// 先取整个操作的错误信息
		if (!StringUtils.isEmpty(result.getMessage())) {
			errorMsgBuilder.append(result.getMessage()).append("\n");
		}
		// 获取转换失败信息
		if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
			errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
		}
		return errorMsgBuilder.toString();
	}


	/**
	 * 获取需求实体关联需求字段
	 * 
	 * @param entityNum
	 * @param balanceScheme
	 * @return
	 */
	public static String getDemandEntryField(String entityNum, BalanceInventoryScheme balanceScheme) {
		// The material path mapped for the source entity gives its entry key.
		String entryField = (String) balanceScheme.getDemandModel().getTarget2SourceFieldMap(entityNum)
				.get("entryentity.material");
		// Only the part before the first dot is kept: "billentry.material" gives "billentry", and
		// a path with no dot is returned whole. The result is used as the entry key of the
		// selected rows for conversion.
		if (entryField.contains(".")) {
			return entryField.split("\\.")[0];
		}
		return entryField;
	}


	/**
	 * 获取需求组织对应的库存组织
	 * 
	 * @param demandOrg
	 * @return
	 */
	public static Long getDemandInvOrg(Object demandOrg, Map<Long, Long> demandOrgCache) {
		// A null demand org returns null without touching the cache.
		if (demandOrg == null) {
			return null;
		}
		Long demandOrgId = null;
		// The demand org may arrive as a loaded org object or as a raw Long id. Both are reduced
		// to the id used as the cache key.
		if (demandOrg instanceof DynamicObject) {
			demandOrgId = ((DynamicObject) demandOrg).getLong("id");
		} else {
			demandOrgId = (Long) demandOrg;
		}
		// Each demand org is resolved once per cache map. Later calls for the same org return the
		// cached value with no service calls.
		if (!demandOrgCache.containsKey(demandOrgId)) {
			// 0 marks "no inventory org found" and is cached like any other result, so a failed
			// lookup is not repeated.
			Long demandInvOrgId = 0L;
			DynamicObject demandOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(demandOrgId, "bos_org",
					"fisinventory");
			// If the org is itself an inventory org that has started inventory, it is its own
			// inventory org, and the company route below is skipped.
			if (demandOrgInfo.getBoolean("fisinventory") && NewInvOrgHelper.isStartInv(demandOrgId)) {
				demandInvOrgId = demandOrgId;
			} else {
				// 获取所属的公司目录ID
				Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(demandOrgId, Boolean.FALSE,
						Boolean.TRUE);
				if (result != null) {
					Long companyId = (Long) result.get("id");
					OrgRelationParam param = new OrgRelationParam();
					param.setOrgId(companyId);
					param.setFromViewType("10");
					param.setToViewType("05");
					param.setDirectViewType("toorg");
					Map<String, Object> orgRelationMap = OrgUnitServiceHelper.getOrgRelation(param);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> orgRelations = (List<Map<String, Object>>) orgRelationMap.get("data");
					if (orgRelations != null && !orgRelations.isEmpty()) {
						Long defaultOrgId = null;
						// If several relations are flagged isDefault, the last one in the list
						// wins. If none is flagged, the first relation's org is used.
						for (Map<String, Object> orgRelation : orgRelations) {
							if (Boolean.TRUE.equals(orgRelation.get("isDefault"))) {
								defaultOrgId = (Long) orgRelation.get("orgId");
							}
						}
						if (defaultOrgId == null) {
							defaultOrgId = (Long) orgRelations.get(0).get("orgId");
						}
						demandInvOrgId = defaultOrgId;
					}
				}
			}
			// The value is cached whether it is a real org id or 0.
			demandOrgCache.put(demandOrgId, demandInvOrgId);
		}
		return demandOrgCache.get(demandOrgId);
	}


	/**
	 * 通过基本单位数量换算数量
	 * 
	 * @param matchBaseQty
	 * @param materialId
	 * @param unitId
	 * @param baseUnitId
	 * @return
	 */
	public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId, long unitId,
			long baseUnitId, Map<Long, Integer> unitPrecisionCache) {
		// 取单位精度
		int unitPrecision = getUnitPrecision(unitId, unitPrecisionCache);
		BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialId, unitId, baseUnitId);
		// A zero rate returns zero instead of dividing, which would throw ArithmeticException.
		if (unitRate.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
	}


	/**
	 * 获取单位精度
	 * 
	 * @param unitId
	 * @param unitPrecisionCache
	 * @return
	 */
	public static int getUnitPrecision(Long unitId, Map<Long, Integer> unitPrecisionCache) {
		// A null unit falls back to 10 decimal places, the same value used when the unit record
		// cannot be loaded.
		if (unitId == null) {
			return 10;
		}
		// Precision is loaded once per unit id into the caller's cache, and later calls read only
		// the map.
		if (!unitPrecisionCache.containsKey(unitId)) {
			// Only the precision field is loaded, through the cached single-object lookup.
			DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "precision");
			if (unit != null) {
				unitPrecisionCache.put(unitId, unit.getInt("precision"));
			} else {
				unitPrecisionCache.put(unitId, 10);
			}
		}
		return unitPrecisionCache.get(unitId);
	}


	/**
	 * 添加匹配结果分录行数据
	 * 
	 * @param demandBill
	 * @param supplyBill
	 * @param matchInfo
	 * @param matchResultInfo
	 * @return
	 */
	public static DynamicObject addMatchResultEntry(BalanceInventoryScheme balanceScheme, DynamicObject demandBill,
			DynamicObject supplyBill, MatchInfo matchInfo, DynamicObject matchResultInfo, int demandOrder) {
		// Appends one entry to the given match-result object and returns it so the caller can add
		// more fields.
		DynamicObjectCollection entries = matchResultInfo.getDynamicObjectCollection("entryentity");
		DynamicObject newEntry = entries.addNew();
		// 匹配结果需求单据字段赋值
		Map<String, String> demandMatchResultFieldMap = balanceScheme.getDemandMatchResultFieldMap();
		// 匹配结果供应单据字段赋值
		Map<String, String> supplyMatchResultFieldMap = balanceScheme.getSupplyMatchResultFieldMap();

		// Demand fields are copied before supply fields. A result field mapped from both sides
		// therefore ends up with the supply value, and a source field the bill lacks is written as
		// null.
		for (Map.Entry<String, String> demandMatchField : demandMatchResultFieldMap.entrySet()) {
			newEntry.set(demandMatchField.getValue(), getValue(demandBill, demandMatchField.getKey()));
		}
		for (Map.Entry<String, String> supplyMatchField : supplyMatchResultFieldMap.entrySet()) {
			newEntry.set(supplyMatchField.getValue(), getValue(supplyBill, supplyMatchField.getKey()));
		}

		// The demand base quantity before and after this match, the matched base quantity and the
		// matched quantities in both units all come from matchInfo. level records the demand's
		// order.
		newEntry.set("previousbaseqty", matchInfo.getOriginDemandBaseQty());
		newEntry.set("demandbaseqty", matchInfo.getCurrentDemandBaseQty());
		newEntry.set("matchbaseqty", matchInfo.getMatchBaseQty());
		newEntry.set("matchqty", matchInfo.getMatchQty());
		newEntry.set("matchqty2nd", matchInfo.getMatchQty2nd());
		newEntry.set("level", demandOrder);

		// The supply type is stored first and then read back from the entry to derive its sort
		// level, so the two fields always agree.
		newEntry.set("supplytype", getSupplyType(demandBill, supplyBill, balanceScheme));
		newEntry.set("supplytypelevel", getSupplyTypeOrder(newEntry.getString("supplytype")));

		// For msplan_invlevel demand the detail level is not set. For any other demand the supply
		// row must carry the priority fields that getSupplyDetailOrder reads.
		String billType = demandBill.getString("entryentity.billtype");
		if (!billType.equals("msplan_invlevel")) {
			newEntry.set("supplydetaillevel", getSupplyDetailOrder(supplyBill));
		}
		return newEntry;
	}


	/**
	 * @param demandBill
	 * @param supplyBill
	 * @param balanceScheme
	 * @return
	 *         <li>供应类型为A：无供应关系，货主类型非供应商。
	 *         <li>供应类型为B：有供应关系，货主类型非供应商。
	 *         <li>供应类型为C：无供应关系，货主类型为供应商。
	 *         <li>供应类型为D：有供应关系，货主类型为供应商。
	 */
	private static String getSupplyType(DynamicObject demandBill, DynamicObject supplyBill,
			BalanceInventoryScheme balanceScheme) {
		// Two independent tests give four types. The first is whether the scheme has a supply
		// relation for the demand org (B or D) or not (A or C). The second is whether the supply
		// owner type is bd_supplier (C or D) or not (A or B). A relation plus a supplier owner
		// gives D.
		String supplyType = "A";
		long demandOrgId = demandBill.getLong("entryentity.demandorg");
		String ownerType = supplyBill.getString("entryentity.owertype");
		SupplyRelation supplyRelation = balanceScheme.getSupplyRelationMap().get(demandOrgId);
		if (supplyRelation == null) {
			if ("bd_supplier".equals(ownerType)) {
				supplyType = "C";
			} else {
				supplyType = "A";
			}
		} else {
			if ("bd_supplier".equals(ownerType)) {
				supplyType = "D";
			} else {
				supplyType = "B";
			}
		}

		return supplyType;
	}


	/**
	 * 获取供应类型优先级
	 * 
	 * @return
	 *      <li>排序值1,供应类型为A。
	 *      <li>排序值2,供应类型为C。
	 *      <li>排序值3,供应类型为B。
	 *      <li>排序值4,供应类型为D。
	 *      <li>其他为0。
	 */
	private static Integer getSupplyTypeOrder(String supplyType) {
		// The levels sort non-supplier owners before supplier owners within each relation case,
		// and every no-relation type before every relation type. A type outside A to D gets 0.
		switch (supplyType) {
		case "A":
			return 1;
		case "C":
			return 2;
		case "B":
			return 3;
		case "D":
			return 4;
		default:
			return 0;
		}
	}


	/**
	 * 获取供应详细类型优先级
	 * 
	 * @param supplyBill
	 * @return <li>顺序为：
	 *         <li>质量标准优先级-状态优先级-内部供应优先级- 供应优先级
	 */
	private static String getSupplyDetailOrder(DynamicObject supplyBill) {
		// Builds a dash-joined text such as "1-2-3-4" from quality-status priority, priority,
		// internal supply priority and supply order.
		StringBuilder detailOrder = new StringBuilder();
		// 取质量方案优先级
		detailOrder.append(supplyBill.getInt("invstatuspriority"));
		detailOrder.append("-").append(supplyBill.getInt("priority"));
		detailOrder.append("-");
		// 内部供应优先级
		if (getValue(supplyBill, "supplypriority") != null && supplyBill.getInt("supplypriority") != -1) {
			detailOrder.append(supplyBill.getInt("supplypriority"));
		} else {
			detailOrder.append("?");
		}
		detailOrder.append("-");
		// 取供应类型优先级
		if (supplyBill.getInt("supplyorder") != -1) {
			detailOrder.append(supplyBill.getInt("supplyorder"));
		} else {
			detailOrder.append("?");
		}
		return detailOrder.toString();
	}


	/**
	 * 生成供应和需求已匹配的信息
	 * 
	 * @param matchEntryInfo
	 * @return
	 */
	public static String getMatchedGroupValue(DynamicObject matchEntryInfo) {
		// Entries with equal keys belong to the same group. The parts are demand bill type, demand
		// org, advise type, inventory org, supply org, supply owner (types C and D only), business
		// type, demand kind and quality status.
		StringBuilder matchedGroupValueSb = new StringBuilder();
		// 按需求单据类型分组
		matchedGroupValueSb.append(matchEntryInfo.getString("demandbilltype")).append("$");
		// 需求组织
		matchedGroupValueSb.append(matchEntryInfo.getString("demandorg")).append("$");
		// 按利库建议分组
		matchedGroupValueSb.append(getBalanceAdviseType(matchEntryInfo)).append("$");
		// 需求库存组织
		matchedGroupValueSb.append(matchEntryInfo.getString("invorg")).append("$");
		// 供应组织
		matchedGroupValueSb.append(matchEntryInfo.getString("supplyorg")).append("$");
		// 代销场景分单：供应类型为C或D的，利库建议以供应组织&供应货主作为单据拆分键
		if ("C".equals(matchEntryInfo.getString("supplytype"))
				|| "D".equals(matchEntryInfo.getString("supplytype"))) {
			// Only for types C and D is the supply owner part of the key. For A and B entries,
			// different owners still share one group.
			matchedGroupValueSb.append(matchEntryInfo.getString("supplyowner")).append("$");
		}
		// 分组字段：业务类型
		matchedGroupValueSb.append(matchEntryInfo.getString("biztype")).append("$");
		// 分组字段：需求类别
		matchedGroupValueSb.append(matchEntryInfo.getString("demandkind")).append("$");
		// 分组字段：匹配字段-质量状态
		matchedGroupValueSb.append(matchEntryInfo.getString("invstatus")).append("$");
		return matchedGroupValueSb.toString();
	}


	/**
	 * @param matchResultEntryInfo 匹配的行数据
	 * @return
	 *         <li>供应类型为A，建议类型为B。
	 *         <li>供应类型为B，建议类型为E。
	 *         <li>供应类型为C，建议类型为C。
	 *         <li>供应类型为D，建议类型为D。
	 */
	private static String getBalanceAdviseType(DynamicObject matchResultEntryInfo) {
		// The mapping is fixed: A gives B, B gives E, C gives C and D gives D. Any other supply
		// type keeps the default B.
		String adviseType = "B";
		String supplyType = matchResultEntryInfo.getString("supplytype");

		switch (supplyType) {
		case "A":
			adviseType = "B";
			break;
		case "B":
			adviseType = "E";
			break;
		case "C":
			adviseType = "C";
			break;
		case "D":
			adviseType = "D";
			break;
		default:
			break;
		}
		return adviseType;
	}


	/**
	 * 处理无供应匹配情况
	 * 
	 * @param demandBill
	 * @param balanceScheme
	 * @param originDemandBaseQty
	 * @param curDemandBaseQty
	 */
	public static void addNoSupplyMatchResultEntry(DynamicObject demandBill, BalanceInventoryScheme balanceScheme,
			BigDecimal originDemandBaseQty, BigDecimal curDemandBaseQty, int demandOrder) {
		// Unlike addMatchResultEntry, this writes into the match result held by the current
		// BalanceInvContext, so that context must be set before the call.
		DynamicObject matchResultInfo = BalanceInvContext.get().getMatchResultInfo();

		DynamicObjectCollection entries = matchResultInfo.getDynamicObjectCollection("entryentity");
		DynamicObject newEntry = entries.addNew();
		// 匹配结果需求单据字段赋值
		Map<String, String> demandMatchResultFieldMap = balanceScheme.getDemandMatchResultFieldMap();
		// Only demand fields are copied. Supply fields, match quantities and supply types stay
		// empty on this entry.
		for (Map.Entry<String, String> matchField : demandMatchResultFieldMap.entrySet()) {
			newEntry.set(matchField.getValue(), getValue(demandBill, matchField.getKey()));
		}
		// 匹配序号
		newEntry.set("level", demandOrder);
		// 反写需求前基本单位剩余未匹配数量
		newEntry.set("previousbaseqty", originDemandBaseQty);
		// 本次需求剩余需求数量
		newEntry.set("demandbaseqty", curDemandBaseQty);
		// The note says no supply matched and the demand becomes net demand. It uses a localized
		// resource key, so the text can be translated.
		newEntry.set("extrainfo",
				ResManager.loadKDString("无匹配的供应数据，转净需求。", "BalanceInvExecuteHelper_1", "scmc-im-business"));
	}


	/**
	 * 生成未匹配信息对象
	 * 
	 * @param demandBill
	 * @param demandQty
	 * @return
	 */
	public static UnMatchInfo buildUnMatchInfo(DynamicObject demandBill, BigDecimal demandQty) {
		// Only the unmatched quantity is always set. Every other field is copied only when the
		// demand row has the property and its value is not null, so rows from different demand
		// entities can be passed in.
		UnMatchInfo unMatchInfo = new UnMatchInfo();
		unMatchInfo.setUnMatchQty(demandQty);
		// 需求单据信息
		if (getValue(demandBill, "entryentity.billid") != null) {
			unMatchInfo.setBillId(demandBill.getLong("entryentity.billid"));
		}
		if (getValue(demandBill, "entryentity.billentryid") != null) {
			unMatchInfo.setEntryId(demandBill.getLong("entryentity.billentryid"));
		}
		if (getValue(demandBill, "entryentity.billentity") != null) {
			unMatchInfo.setDemandSrcBillEntityNum(demandBill.getString("entryentity.billentity"));
		}
		if (getValue(demandBill, "entryentity.demandtype") != null) {
			unMatchInfo.setDemandKind(demandBill.getString("entryentity.demandtype"));
		}
		if (getValue(demandBill, "entryentity.biztype") != null) {
			unMatchInfo.setBizType(demandBill.getLong("entryentity.biztype"));
		}
		if (getValue(demandBill, "entryentity.balanceinvorg") != null) {
			unMatchInfo.setBalanceOrgId(demandBill.getLong("entryentity.balanceinvorg"));
		}
		if (getValue(demandBill, "entryentity.demandorg") != null) {
			unMatchInfo.setDemandOrgId(demandBill.getLong("entryentity.demandorg"));
		}
		if (getValue(demandBill, "entryentity.material") != null) {
			unMatchInfo.setMaterialId(demandBill.getLong("entryentity.material"));
		}
		if (getValue(demandBill, "entryentity.baseunit") != null) {
			unMatchInfo.setBaseUnitId(demandBill.getLong("entryentity.baseunit"));
		}
		// leadtime is read from the top level of the demand row, not from the entry, unlike the
		// other fields.
		if (getValue(demandBill, "leadtime") != null) {
			unMatchInfo.setLeadTime(demandBill.getInt("leadtime"));
		}
		return unMatchInfo;
	}


	/**
	 * 根据业务类型、利库组织、需求类别、物料、业务单据获取采购目录信息、采购执行策略、需求汇总路径计算结果，确定建议类型
	 * 
	 * @param entityNum
	 * @param unMatchMapGByEntryId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<UnMatchInfo>> getGroupedUnMatchInfoWithAdviseType(String entityNum,
			Map<Long, List<UnMatchInfo>> unMatchMapGByEntryId) {
		// An empty input returns an empty map before any remote service is called.
		if (unMatchMapGByEntryId.isEmpty()) {
			logger.info("未匹配的需求单据为空");
			// 如果未匹配信息集合为空，返回空集合
			return new HashMap<>();
		}
		// 采购目录查询参数
		List<Map<String, Object>> categoryParamList = new ArrayList<>();
		// 采购执行策略查询参数
		List<Map<String, Object>> purStrategyParamList = new ArrayList<>();
		// 需求汇总路径查询参数
		List<Map<String, Object>> gatherPathParamList = new ArrayList<>();

		// 唯一键，按顺序递增
		int uniqueKey = 0;
		// The first pass builds three parameter lists with one element per UnMatchInfo, in the
		// same order. The second pass, after the remote calls, walks the same map values in the
		// same order.
		for (List<UnMatchInfo> unMatchInfoList : unMatchMapGByEntryId.values()) {
			for (UnMatchInfo unMatchInfo : unMatchInfoList) {
				// 采购目录查询参数
				Map<String, Object> categoryParamMap = new HashMap<String, Object>();
				categoryParamMap.put("baseDataType", "2");
				categoryParamMap.put("orgId", unMatchInfo.getBalanceOrgId());
				categoryParamMap.put("baseDataId", unMatchInfo.getMaterialId());
				// Demand kind "A" sends bizType "2" to the category service, and any other kind
				// sends "3".
				categoryParamMap.put("bizType",
						unMatchInfo.getDemandKind().equals("A") ? "2" : "3");
				categoryParamList.add(categoryParamMap);
				// 采购执行策略查询参数
				Map<String, Object> purStrategyParamMap = new HashMap<String, Object>();
				purStrategyParamMap.put("baseDataType", "2");
				purStrategyParamMap.put("orgId", unMatchInfo.getBalanceOrgId());
				purStrategyParamMap.put("baseDataId", unMatchInfo.getMaterialId());
				purStrategyParamMap.put("billId", unMatchInfo.getBillId());
				purStrategyParamList.add(purStrategyParamMap);
				// 需求汇总路径查询参数
				Map<String, Object> gatherPathParamMap = new HashMap<String, Object>();
				gatherPathParamMap.put("org", unMatchInfo.getBalanceOrgId());
				gatherPathParamMap.put("kind", unMatchInfo.getDemandKind());
				gatherPathParamMap.put("material", unMatchInfo.getMaterialId());
				// 设置唯一键
				unMatchInfo.setUniqueKey("" + uniqueKey);
				uniqueKey++;
				gatherPathParamMap.put("uniqueKey", unMatchInfo.getUniqueKey());
				gatherPathParamList.add(gatherPathParamMap);
			}
		}
		// 为便于排查问题，先打印下接口参数
		logger.info("调用采购目录接口的参数：\n" + categoryParamList);
		logger.info("调用采购执行策略接口的参数：\n" + purStrategyParamList);
		logger.info("调用需求汇总路径服务接口的参数：\n" + gatherPathParamList);
		Map<String, Object> categoryResult;
		Map<String, Object> purStrategyResult;
		Map<String, Object> gatherPathResult;
		// All three remote calls run inside one trace span. The gather-path call comes first and
		// returns JSON text, which is parsed only after the other two calls.
		try (EntityTraceSpan span = EntityTracer.create("BalanceInventoryOp", "outService")) {

			String resultJson = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "ReqGatherPathService",
					"queryReqGatherPath", new Object[] { SerializationUtils.toJsonString(gatherPathParamList) });

			// 获取采购目录
			categoryResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "pbd",
					"ICategoryService", "batchGetPurChaseOrg", new Object[] { categoryParamList, entityNum });

			if (logger.isDebugEnabled()) {
				logger.debug("调用采购目录接口的返回值为:\n" + SerializationUtils.toJsonString(categoryResult));
			}

			// 获取采购执行策略
			purStrategyResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "pbd",
					"ICategoryService", "matchPurChaseStrategy", new Object[] { purStrategyParamList, entityNum });

			if (logger.isDebugEnabled()) {
				logger.debug("调用采购执行策略接口返回值为:\n" + SerializationUtils.toJsonString(purStrategyResult));

				logger.debug("调用需求汇总路径服务接口返回值为:\n" + resultJson);
			}

			gatherPathResult = (Map<String, Object>) SerializationUtils.fromJsonString(resultJson, Map.class);

		}
		Map<String, Map<String, Object>> categoryMap = null;
		// A null or unsuccessful category or strategy result leaves its map null, and
		// getUnMatchAdviseType then skips that check.
		if (categoryResult != null && (boolean) categoryResult.get("success")) {
			categoryMap = (Map<String, Map<String, Object>>) categoryResult.get("data");
		}
		Map<String, Map<String, Object>> purStrategyMap = null;
		if (purStrategyResult != null && (boolean) purStrategyResult.get("success")) {
			purStrategyMap = (Map<String, Map<String, Object>>) purStrategyResult.get("data");
		}

		// Unlike the other two, the gather-path map stays non-null and empty when the service
		// fails, so every lookup misses and each entry resolves to A.
		Map<String, String> gatherPathMap = new HashMap<String, String>();
		if (gatherPathResult != null && (boolean) gatherPathResult.get("success")) {
			List<Map<String, String>> gatherPathList = (List<Map<String, String>>) gatherPathResult.get("data");
			for (Map<String, String> gatherPathValue : gatherPathList) {
				// The value stays as text. getUnMatchAdviseType compares it with "true".
				gatherPathMap.put(gatherPathValue.get("uniqueKey"), gatherPathValue.get("value"));
			}
		}

		// 按分组维度分组
		Map<String, List<UnMatchInfo>> groupedUnMatchMap = new HashMap<>();
		for (List<UnMatchInfo> unMatchInfoList : unMatchMapGByEntryId.values()) {
			for (UnMatchInfo unMatchInfo : unMatchInfoList) {
				// 确定建议类型
				String adviseType = getUnMatchAdviseType(unMatchInfo, categoryMap, purStrategyMap, gatherPathMap);

				logger.info("未匹配信息：" + unMatchInfo + "\n 获取的建议类型为：" + adviseType);
				// The advise type is stored on the UnMatchInfo itself. It becomes part of the
				// group key and is later copied onto the converted advice bill.
				unMatchInfo.setAdviseType(adviseType);
				// 计算未匹配分组值
				String unMatchGroupValue = getUnMatchGroupValue(unMatchInfo);
				// Objects with the same group key share one list, which becomes one conversion
				// batch in genUnMatchedBalanceAdvise.
				groupedUnMatchMap.putIfAbsent(unMatchGroupValue, new ArrayList<>());
				groupedUnMatchMap.get(unMatchGroupValue).add(unMatchInfo);
			}
		}
		return groupedUnMatchMap;
	}


	/**
	 * 生成未匹配信息分组值
	 * 
	 * @param unMatchInfo
	 * @return
	 */
	private static String getUnMatchGroupValue(UnMatchInfo unMatchInfo) {
		// The key is '$'-joined from balance org, demand org, demand kind, source entity, business
		// type and advise type, as in "100$200$A$E$300$F$". Because the source entity is part of
		// the key, each group converts from a single source entity.
		StringBuilder groupValueSb = new StringBuilder();
		groupValueSb.append(unMatchInfo.getBalanceOrgId()).append("$");
		groupValueSb.append(unMatchInfo.getDemandOrgId()).append("$");
		groupValueSb.append(unMatchInfo.getDemandKind()).append("$");
		groupValueSb.append(unMatchInfo.getDemandSrcBillEntityNum()).append("$");
		groupValueSb.append(unMatchInfo.getBizType()).append("$");
		groupValueSb.append(unMatchInfo.getAdviseType()).append("$");
		return groupValueSb.toString();
	}


	/**
	 * 获取未匹配分录行建议类型<br>
	 * 
	 * @param unMatchInfo
	 * @param catorgyMap
	 * @param purStrategyMap
	 * @param gatherPathMap
	 * @return
	 */
	private static String getUnMatchAdviseType(UnMatchInfo unMatchInfo,
			Map<String, Map<String, Object>> catorgyMap, Map<String, Map<String, Object>> purStrategyMap,
			Map<String, String> gatherPathMap) {

		// The checks run in a fixed order, and the first one that yields A ends the method.
		if (catorgyMap!=null) {
			Map<String, Object> categoryValue = catorgyMap.get(unMatchInfo.getCategoryKey());
			logger.info("获取采购目录接口结果的键值：" + unMatchInfo.getCategoryKey() + ",结果：" + categoryValue);
			// A missing category entry or a classtype of "2" gives A.
			if (categoryValue == null) {
				return "A";
			}
			if (categoryValue.get("classtype").equals("2")) {
				return "A";
			}
		}

		if (purStrategyMap!=null) {
			Map<String, Object> purStrategyValue = purStrategyMap.get(unMatchInfo.getPurStrategyKey());
			logger.info("获取采购执行策略接口结果的键值：" + unMatchInfo.getPurStrategyKey() + ",结果：" + purStrategyValue);
			// A strategy entry whose isMal is "true" gives A. A missing entry lets the method fall
			// through to the gather-path check.
			if (purStrategyValue != null && Boolean.parseBoolean(purStrategyValue.get("isMal").toString())) {
				return "A";
			}	
		}
		
		if (gatherPathMap!=null) {
			String gatherPath = gatherPathMap.get(unMatchInfo.getUniqueKey());
			logger.info("获取需求汇总路径服务接口结果的键值：" + unMatchInfo.getUniqueKey() + ",结果：" + gatherPath);
			// An empty or "true" gather path gives A, and any other text gives F. A found category
			// of another classtype, no strategy entry and path "false" therefore give F.
			if(StringUtils.isEmpty(gatherPath)) {
				return "A";
			}
			if ("true".equals(gatherPath)) {
				return "A";
			}
			return "F";		
		}
		return "A";
	}


	/**
	 * 生成未匹配需求的利库建议
	 * 
	 * @param balanceScheme     利库方案
	 * @param groupedUnMatchMap 分组的未匹配对象
	 * @return
	 */
	public static Set<Long> genUnMatchedBalanceAdvise(BalanceInventoryScheme balanceScheme,
			Map<String, List<UnMatchInfo>> groupedUnMatchMap, Map<Long, Long> demandOrgCache, StepResult stepResult,
			Map<Long, List<UnMatchInfo>> entryIdUnMatchMap) {
		// Runs one conversion and one save per group. A failure in one group is recorded in
		// stepErrorMsg, and the loop moves on to the next group.
		Set<Long> adviseIdSet = new HashSet<>();
		String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();
		// 集采
		int centerPurCount = 0;
		// 外采
		int purCount = 0;
		// 执行错误信息记录
		StringBuilder stepErrorMsg = new StringBuilder();

		for (List<UnMatchInfo> unMatchInfoList : groupedUnMatchMap.values()) {
			if (unMatchInfoList != null && !unMatchInfoList.isEmpty()) {
				// All entries in a group share one source entity, so the first entry's entity and
				// its BOTP rule from getDemandDsMap apply to the whole group.
				String demandSrcBillEntityNum = unMatchInfoList.get(0).getDemandSrcBillEntityNum();
				String botpRuleId = balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
				// 源单实体对应的需求字段
				String demandEntryField = getDemandEntryField(demandSrcBillEntityNum, balanceScheme);
				List<ListSelectedRow> rowList = new ArrayList<>(unMatchInfoList.size());
				for (UnMatchInfo unMatchInfo : unMatchInfoList) {
					// Each unmatched demand entry becomes one selected row: the bill id, the entry
					// key derived from the material path, and the entry id.
					ListSelectedRow selectedRow = new ListSelectedRow();
					selectedRow.setPrimaryKeyValue(unMatchInfo.getBillId());
					selectedRow.setEntryEntityKey(demandEntryField);
					selectedRow.setEntryPrimaryKeyValue(unMatchInfo.getEntryId());
					rowList.add(selectedRow);
				}
				// 执行转换
				ConvertOperationResult covertResult = convertBill(demandSrcBillEntityNum, outPutResultEntity, rowList,
						botpRuleId, false);
				// A failed conversion is recorded, but whatever targets the result holds are still
				// loaded and saved below.
				if (!covertResult.isSuccess()) {
					stepErrorMsg.append(ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business"))
							.append(ResManager.loadKDString("转换失败：", "BalanceInvExecuteHelper_3", "scmc-im-business"));
					stepErrorMsg.append(getConvertErrorMsg(covertResult));
					stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
				}
				// 加载转换后的单据
				MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(outPutResultEntity);
				// Converted bills are rebuilt with their referenced base data loaded, so the
				// reference fields read on them afterwards have values.
				List<DynamicObject> balanceAdviseList = covertResult.loadTargetDataObjects(
						(objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType),
						balanceAdviseEntity);
				for (DynamicObject balanceAdvise : balanceAdviseList) {
					adviseIdSet.add(balanceAdvise.getLong("id"));
					// 为分单准备的数据处理
					handleAfterUnMatchAdviseConvert(balanceScheme, unMatchInfoList.get(0), balanceAdvise, demandOrgCache,
							entryIdUnMatchMap);
					// 统计生成的建议类型
					String adviseType = balanceAdvise.getString("advicetype");
					// Advice types are counted after conversion and before saving: A adds to the
					// outsourced-purchase count and F to the central-purchase count. The counts
					// therefore include bills whose save later fails.
					switch (adviseType) {
					case "A":
						purCount++;
						break;
					case "F":
						centerPurCount++;
						break;
					default:
						break;
					}
				}
				// 单独启一个事务保存
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						// 保存转换后的单据
						OperationResult result = SaveServiceHelper
								.saveOperate("im_balanceinv_advice", balanceAdviseList
										.toArray(new DynamicObject[] {}), OperateOption.create());
						if (!result.isSuccess()) {
							stepErrorMsg
									.append(ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business"))
									.append(ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business"))
									.append("\n");
							stepErrorMsg.append(getBillOperateErrorMsg(result));
							stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
						}
					} catch (Exception e) {
						// An exception marks only this inner transaction for rollback, and the
						// loop continues with the next group.
						txHandle.markRollback();
						stepErrorMsg.append(ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business"))
								.append(ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business"))
								.append("\n");
						stepErrorMsg.append(getExceptionMessage(e));
						stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
					}
				}
			}
		}
		StringBuilder detailMsg = new StringBuilder();
		// New text is appended after any detail text earlier steps left in stepResult, so messages
		// from all steps accumulate.
		if (!StringUtils.isEmpty(stepResult.getDetailMsg())) {
			detailMsg.append(stepResult.getDetailMsg());
		}
		detailMsg.append(String
				.format(ResManager.loadKDString("生成的外购建议数量：%1$s条。", "BalanceInvExecuteHelper_5", "scmc-im-business"), purCount))
				.append("\n");
		detailMsg.append(
				String.format(ResManager.loadKDString("生成的集采建议数量：%1$s条。", "BalanceInvExecuteHelper_6", "scmc-im-business"),
						centerPurCount))
				.append("\n");
		detailMsg.append(stepErrorMsg);
		// Any recorded error sets the step result to E, even if the other groups succeeded.
		if (!StringUtils.isEmpty(stepErrorMsg.toString())) {
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
		}
		stepResult.setDetailMsg(detailMsg.toString());
		// The processed count grows by the number of A and F advice bills, added to what earlier
		// steps counted.
		stepResult.setProcessData(stepResult.getProcessData() + purCount + centerPurCount);
		return adviseIdSet;
	}


	/**
	 * 获取未匹配建议单据转换后的处理<br>
	 * 1、设置利库方案及计算批次<br>
	 * 2、回填建议类型<br>
	 * 3、需求库存组织为空则按需求组织回填需求库存组织
	 * 
	 * @param balanceScheme
	 * @param unMatchInfo
	 * @param balanceAdvise
	 * @param demandOrgCache
	 */
	private static void handleAfterUnMatchAdviseConvert(BalanceInventoryScheme balanceScheme, UnMatchInfo unMatchInfo,
			DynamicObject balanceAdvise, Map<Long, Long> demandOrgCache,
			Map<Long, List<UnMatchInfo>> unMatchMapGByEntryId) {
		// 1、设置利库方案及计算批次
		ORM orm = ORM.create();
		// The scheme is set as an id-only reference, and the calculation number comes from the
		// current BalanceInvContext. Both must be in place before the advice bills are saved.
		balanceAdvise.set("balanceinvscheme", orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		balanceAdvise.set("calculatenum", BalanceInvContext.get().getCalcNum());
		// 2、回填建议类型
		balanceAdvise.set("advicetype", unMatchInfo.getAdviseType());
		// 3、需求库存组织为空则按需求组织回填需求库存组织
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		MainEntityType matEntityType = MetadataServiceHelper.getDataEntityType("bd_material");
		MainEntityType unitEntityType = MetadataServiceHelper.getDataEntityType("bd_measureunits");

		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		for (DynamicObject entry : entries) {
			// A missing inventory org is filled from the entry's demand org through the shared
			// cache.
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			if (demandInvOrg == null) {
				Long demandInvOrgId = getDemandInvOrg(entry.get("demandorg"), demandOrgCache);
				// Only a null result is skipped. The cached 0 for "no inventory org" is not null,
				// so it is set as an id-only reference.
				if (demandInvOrgId != null) {
					entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
				}
			}

			long demandSrcEntryId = entry.getLong("demandbillentryid");
			// UnMatchInfo objects are looked up by this entry's demand source entry id. One demand
			// entry may carry several objects.
			List<UnMatchInfo> entryMatchList = unMatchMapGByEntryId.get(demandSrcEntryId);
			int size = entryMatchList.size();
			// An entry whose demand entry id has n objects ends up as n entries. The original
			// takes object 0, and objects 1 to n-1 each get a clone of the previous version.
			// Clones are gathered in newEntries and added only after the loop, so the collection
			// is not changed while it is being iterated.
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					entry = (DynamicObject) OrmUtils.clone(entry, false, true);
					newEntries.add(entry);
				}
				// For msplan_invlevel sources, material and base unit are filled from each
				// UnMatchInfo when the conversion left them empty.
				if ("msplan_invlevel".equals(unMatchInfo.getDemandSrcBillEntityNum())) {
					if (entry.get("material") == null) {
						entry.set("material", new DynamicObject(matEntityType, entryMatchList.get(i).getMaterialId()));
					}
					if (entry.get("baseunit") == null) {
						entry.set("baseunit", new DynamicObject(unitEntityType, entryMatchList.get(i).getBaseUnitId()));
					}
				}
				Date finishDate = entry.getDate("planfinishdate");
				// Material, base unit and lead time are this demand entry's own, not the group's first.
				Integer leadTime = entryMatchList.get(i).getLeadTime();
				// The plan start is the plan finish minus the lead time in days. A finish on day
				// 20 with lead time 3 gives day 17, and lead time 0 copies the finish date.
				// Without a finish date the plan start is left as converted.
				if (finishDate != null) {
					if (leadTime == 0) {
						entry.set("planstartdate", finishDate);
					} else {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(finishDate);
						calendar.add(Calendar.DATE, -1 * leadTime);
						entry.set("planstartdate", calendar.getTime());
					}
				}
				// 设置数量
				entry.set("baseqty", entryMatchList.get(i).getUnMatchQty());
				entry.set("remaininbaseqty", entryMatchList.get(i).getUnMatchQty());
			}
		}
		// The clones go into the same entry collection as the originals.
		entries.addAll(newEntries);
	}


	/**
	 * 执行建议单据的自动输出
	 * 
	 * @param adviseIdSet 建议单
	 */
	public static void autoOutPut(Set<Long> adviseIdSet, BalanceInventoryScheme balanceScheme, StepResult stepResult) {
		// Handles each output parameter in turn. With auto audit on, it finds the remaining advice
		// bills that match the parameter's filter, submits them and audits those submitted. If
		// autoput is set, it converts the audited ones into the target bill, saves them in a new
		// transaction, then submits or audits the targets according to targetbillop.
		StringBuilder errorMsgBuilder = new StringBuilder();
		DynamicObjectCollection outPutParamColl = balanceScheme.getOutPutParamColl();
		Map<String, Integer> saveBillCountMap = new HashMap<>();
		Map<String, Integer> submitBillCountMap = new HashMap<>();
		Map<String, Integer> auditBillCountMap = new HashMap<>();
		int adviseSubmitCount = 0;
		int adviseAuditCount = 0;
		for (DynamicObject outPutParam : outPutParamColl) {
			// The caller's adviseIdSet shrinks as parameters claim bills, so once it is empty
			// every remaining parameter is skipped.
			if (adviseIdSet == null || adviseIdSet.isEmpty()) {
				continue;
			}
			if (outPutParam.getBoolean("autoaudittarget")) {
				// 按输出参数过滤需自动处理的建议单
				QFilter idFilter = getOutPutFilter(adviseIdSet, outPutParam);
				// The query includes the entry id, so it returns one row per advice entry, and an
				// advice bill with several entries appears several times. needAuditIdSet removes
				// these repeats.
				DynamicObjectCollection adviseCol = QueryServiceHelper.query(ALGO,
						"im_balanceinv_advice", "id,billno,entryentity.id",
						idFilter.toArray(), "");

				Set<Long> needAuditIdSet = new HashSet<>();
				for (DynamicObject advise : adviseCol) {
					needAuditIdSet.add(advise.getLong("id"));
					// Claimed ids are removed from the caller's set, so a later parameter whose
					// filter also matches cannot submit the same advice bill again.
					adviseIdSet.remove(advise.getLong("id"));
				}
				if (needAuditIdSet.isEmpty()) {
					continue;
				}
				// 提交
				adviseSubmitCount += needAuditIdSet.size();
				StringBuilder msgBuilder = new StringBuilder();
				msgBuilder
						.append(ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business"));
				msgBuilder.append(
						ResManager.loadKDString("提交失败：", "BalanceInvExecuteHelper_7", "scmc-im-business"));
				Set<Object> submitedIdSet = doBillOperation("submit",
						"im_balanceinv_advice", needAuditIdSet.toArray(),
						msgBuilder.toString(), errorMsgBuilder);
				// msgBuilder is cleared after each use so it can hold the next operation's error
				// prefix.
				msgBuilder.setLength(0);
				// 审核
				adviseAuditCount += submitedIdSet.size();
				msgBuilder
						.append(ResManager.loadKDString("利库建议", "BalanceInvExecuteHelper_2", "scmc-im-business"));
				msgBuilder.append(
						ResManager.loadKDString("审核失败：", "BalanceInvExecuteHelper_8", "scmc-im-business"));
				Set<Object> auditedIdSet = doBillOperation("audit",
						"im_balanceinv_advice", submitedIdSet.toArray(),
						msgBuilder.toString(), errorMsgBuilder);
				msgBuilder.setLength(0);
				if (auditedIdSet.isEmpty()) {
					continue;
				}
				// 不满足自动输出条件时，只执行提交审核
				if (!outPutParam.getBoolean("autoput")) {
					continue;
				}
				// 自动输出
				List<ListSelectedRow> rowList = new ArrayList<>(adviseCol.size());
				// Only entries of audited advice bills become selected rows, one row per entry,
				// because the query returned one row per entry.
				for (DynamicObject advise : adviseCol) {
					if (!auditedIdSet.contains(advise.getLong("id"))) {
						continue;
					}
					ListSelectedRow selectedRow = new ListSelectedRow();
					selectedRow.setBillNo(advise.getString("billno"));
					selectedRow.setPrimaryKeyValue(advise.getLong("id"));
					selectedRow.setEntryEntityKey("entryentity");
					selectedRow.setEntryPrimaryKeyValue(advise.getLong("entryentity.id"));
					rowList.add(selectedRow);
				}
				// The target entity comes from the parameter's targetputbill and the conversion
				// rule from autoputbotp. Both references must be set whenever autoput is on.
				String targetEntityNum = outPutParam.getDynamicObject("targetputbill").getString("number");
				String targetBillName = MetadataServiceHelper.getDataEntityType(targetEntityNum).getDisplayName()
						.getLocaleValue();
				ConvertOperationResult result = convertBill("im_balanceinv_advice",
						targetEntityNum, rowList, outPutParam.getDynamicObject("autoputbotp").getString("id"), false);
				// A failed conversion is logged under the target bill's display name, and loading
				// and saving continue with whatever targets were produced.
				if (!result.isSuccess()) {
					errorMsgBuilder.append(targetBillName).append(
							ResManager.loadKDString("转换失败：", "BalanceInvExecuteHelper_3", "scmc-im-business"))
							.append("\n");
					errorMsgBuilder.append(getConvertErrorMsg(result));
				}
				// 加载转换后的单据
				MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(targetEntityNum);
				List<DynamicObject> targetBillList = result.loadTargetDataObjects(
						(objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType),
						balanceAdviseEntity);

				// Save counts are keyed by display name. Two parameters that target the same bill
				// type add into one count, which counts bills sent to save.
				saveBillCountMap.putIfAbsent(targetBillName, 0);
				saveBillCountMap.put(targetBillName, saveBillCountMap.get(targetBillName) + targetBillList.size());
				OperationResult saveResult = null;
				// 单独启一个事务保存
				try (TXHandle txHandle = TX.requiresNew()) {
					// 保存转换后的单据
					try {
						saveResult = SaveServiceHelper.saveOperate(targetEntityNum,
								targetBillList.toArray(new DynamicObject[] {}), OperateOption.create());
						if (!saveResult.isSuccess()) {
							errorMsgBuilder.append(targetBillName).append(ResManager
									.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business"))
									.append("\n");
							errorMsgBuilder.append(getBillOperateErrorMsg(saveResult));
						}
					} catch (Exception e) {
						txHandle.markRollback();
						errorMsgBuilder.append(targetBillName).append(
								ResManager.loadKDString("保存失败：", "BalanceInvExecuteHelper_4", "scmc-im-business"))
								.append("\n");
						errorMsgBuilder.append(getExceptionMessage(e));
					}
				}
				// A null result means the save threw and was rolled back, so nothing is submitted
				// or audited for this parameter.
				if (saveResult == null) {
					continue;
				}
				List<Object> targetBillIds = saveResult.getSuccessPkIds();
				if (targetBillIds == null || targetBillIds.isEmpty()) {
					continue;
				}
				String billOp = outPutParam.getString("targetbillop");
				// targetbillop B submits the saved targets, and C also audits those whose submit
				// succeeded. Any other value stops after saving.
				if (billOp.equals("B") || billOp.equals("C")) {
					// 提交单据
					submitBillCountMap.putIfAbsent(targetBillName, 0);
					submitBillCountMap.put(targetBillName,
							submitBillCountMap.get(targetBillName) + targetBillIds.size());
					msgBuilder.append(targetBillName).append(
							ResManager.loadKDString("提交失败：", "BalanceInvExecuteHelper_7", "scmc-im-business"));
					Set<Object> submitIdSet = doBillOperation("submit",
							targetEntityNum, targetBillIds.toArray(), msgBuilder.toString(), errorMsgBuilder);
					msgBuilder.setLength(0);
					// 单据审核
					if (billOp.equals("C") && submitIdSet != null && !submitIdSet.isEmpty()) {
						auditBillCountMap.putIfAbsent(targetBillName, 0);
						auditBillCountMap.put(targetBillName,
								auditBillCountMap.get(targetBillName) + submitIdSet.size());
						msgBuilder.append(targetBillName).append(
								ResManager.loadKDString("审核失败：", "BalanceInvExecuteHelper_8", "scmc-im-business"));
						doBillOperation("audit", targetEntityNum, submitIdSet.toArray(),
								msgBuilder.toString(), errorMsgBuilder);
						msgBuilder.setLength(0);
					}
				}
			}
		}
		int processData = 0;
		StringBuilder detailMsg = new StringBuilder();
		detailMsg.append(String
				.format(ResManager.loadKDString("提交的利库建议数量：%1$s条。", "BalanceInvExecuteHelper_9", "scmc-im-business"),
						adviseSubmitCount))
				.append("\n");
		detailMsg.append(String
				.format(ResManager.loadKDString("审核的利库建议数量：%1$s条。", "BalanceInvExecuteHelper_10", "scmc-im-business"),
						adviseAuditCount))
				.append("\n");
		// The processed count adds the advice submit count and the saved target counts. Audit
		// counts and the submit and audit counts of target bills appear only in the message.
		processData += adviseSubmitCount;
		for (Map.Entry<String, Integer> saveBillCountEntry : saveBillCountMap.entrySet()) {
			processData += saveBillCountEntry.getValue();
			detailMsg.append(String.format(
					ResManager.loadKDString("保存的%1$s数量：%2$s条。", "BalanceInvExecuteHelper_11", "scmc-im-business"),
					saveBillCountEntry.getKey(), saveBillCountEntry.getValue())).append("\n");
		}
		for (Map.Entry<String, Integer> submitBillCountEntry : submitBillCountMap.entrySet()) {
			detailMsg.append(String.format(
					ResManager.loadKDString("提交的%1$s数量：%2$s条。", "BalanceInvExecuteHelper_12", "scmc-im-business"),
					submitBillCountEntry.getKey(), submitBillCountEntry.getValue())).append("\n");
		}
		for (Map.Entry<String, Integer> auditBillCountEntry : auditBillCountMap.entrySet()) {
			detailMsg.append(String.format(
					ResManager.loadKDString("审核的%1$s数量：%2$s条。", "BalanceInvExecuteHelper_13", "scmc-im-business"),
					auditBillCountEntry.getKey(), auditBillCountEntry.getValue())).append("\n");
		}
		detailMsg.append(errorMsgBuilder);
		// Any error text sets the step result to E, while the counts above are still reported.
		if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
		}
		String errorMsg = detailMsg.toString();
		if (!StringUtils.isEmpty(stepResult.getDetailMsg())) {
			// This step's text is appended after the detail already held in stepResult.
			errorMsg = stepResult.getDetailMsg() + detailMsg;
		}
		stepResult.setDetailMsg(errorMsg);
		stepResult.setProcessData(stepResult.getProcessData() + processData);
	}


	/**
	 * 获取建议单据的自动输出过滤条件
	 * 
	 * @param adviseIdSet
	 * @param outPutParam
	 * @return
	 */
	private static QFilter getOutPutFilter(Set adviseIdSet, DynamicObject outPutParam) {
		// The filter always limits to the given advice ids. A non-empty filtervalue JSON is parsed
		// into a FilterCondition, built against the advice entity's metadata and ANDed on.
		QFilter outPutFilter = new QFilter("id", "in", adviseIdSet);
		String filterJson = outPutParam.getString("filtervalue");
		if (!StringUtils.isEmpty(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
			MainEntityType adviseEntityType = MetadataServiceHelper
					.getDataEntityType("im_balanceinv_advice");
			FilterBuilder builder = new FilterBuilder(adviseEntityType, filterCondition);
			builder.buildFilter();
			outPutFilter.and(builder.getQFilter());
		}
		return outPutFilter;
	}


	/**
	 * 执行单据操作
	 * 
	 * @param operate        操作
	 * @param entityNum      实体标识
	 * @param ids            单据ID
	 * @param message        错误信息
	 * @param errorMsgBuilder 错误信息
	 */
	private static Set<Object> doBillOperation(String operate, String entityNum, Object[] ids, String message,
			StringBuilder errorMsgBuilder) {
		Set<Object> successIds = new HashSet<>();
		// Each call runs in a new transaction, with the option variable WF set to "false".
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("WF", "false");
				OperationResult auditResult = OperationServiceHelper.executeOperate(operate, entityNum, ids,
						operateOption);
				// When the operation only partly succeeds, the errors are added to errorMsgBuilder
				// and the ids that succeeded are still returned. Callers feed these into the next
				// operation, as submit feeds audit.
				if (!auditResult.isSuccess()) {
					errorMsgBuilder.append(message).append("\n");
					errorMsgBuilder.append(getBillOperateErrorMsg(auditResult));
				}
				successIds.addAll(auditResult.getSuccessPkIds());
			} catch (Exception e) {
				txHandle.markRollback();
				errorMsgBuilder.append(message).append("\n");
				errorMsgBuilder.append(getExceptionMessage(e));
			}
		}
		return successIds;
	}


	/**
	 * 判断属性是否必录
	 * 
	 * @param prop
	 * @param propMustInputMap
	 * @return
	 */
	public static boolean isPropMustInput(IDataEntityProperty prop, Map<String, Boolean> propMustInputMap) {
		// Answers are cached by property name, so two properties with the same name share one
		// answer.
		String propName = prop.getName();
		if (!propMustInputMap.containsKey(propName)) {
			boolean mustInput = false;
			try {
				// isMustInput is called by reflection on the property's runtime class. getMethod
				// throws when the method is absent, and that case, like any failure, is logged and
				// cached as false.
				Method method = prop.getClass().getMethod("isMustInput");
				if (method != null) {
					Object result = method.invoke(prop);
					mustInput = (boolean) result;
				}
			} catch (Exception e) {
				logger.error("获取字段是否必录出错", e);
			}
			propMustInputMap.put(propName, mustInput);
		}
		return propMustInputMap.get(propName);
	}


	/**
	 * 获取单据分录上游行Id存储的map
	 * @param entityNumber
	 * @param entryKey
	 * @param billIdList
	 * @param entryIdList
	 * @return
	 */
	public static Map<String, Map<Long, Map<String, Object>>> getEntryBFRowIdMap(String entityNumber, String entryKey, List<Long> billIdList, List<Long> entryIdList) {
		Map<String, String> entityEntryKeyMap = new HashMap<>(16);
		Map<String, Set<Long>> entityEntryIdMap = new HashMap<>(16);
		Map<String, Map<Long, Map<String, Object>>> entityEntryIdSourceMap = new HashMap<>();

		// Traces each given target entry back through its BOTP links to a root source row, meaning
		// a source node that has no sources of its own.
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, billIdList.toArray(new Long[0]), entryIdList.toArray(new Long[0]), OperateOption.create());
		for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
			BFRowId targetRowId = bfRowLinkUpNode.getRowId();
			Long targetEntryId = targetRowId.getEntryId();
			List<BFRowLinkUpNode> allSourceNodes = bfRowLinkUpNode.findAllSourceNodes();
			for (BFRowLinkUpNode sourceNode : allSourceNodes) {
				// The first root found for each target entry is recorded and the loop breaks, so
				// other roots of the same entry are ignored.
				if (sourceNode.findAllSourceNodes().isEmpty()) {
					TableDefine entryTableDefine= ConvertMetaServiceHelper.loadTableDefine(sourceNode.getRowId().getTableId());
					TableDefine mainTableDefine= ConvertMetaServiceHelper.loadTableDefine(sourceNode.getRowId().getMainTableId());
					String sourceEntityNumber = mainTableDefine.getEntityNumber();
					String sourceEntryKey = entryTableDefine.getEntityKey();

					// The entry key is kept per source entity. If roots of one entity came from
					// different entry tables, the last one seen wins.
					entityEntryKeyMap.put(sourceEntityNumber, sourceEntryKey);

					entityEntryIdSourceMap.putIfAbsent(sourceEntityNumber, new HashMap<>());
					Map<String, Object> sourceInfo = new HashMap<>(16);
					sourceInfo.put("id", sourceNode.getRowId().getBillId());
					sourceInfo.put("entryid", sourceNode.getRowId().getEntryId());
					// The result maps source entity number to target entry id to the root's bill
					// id and entry id. The root entry's seq is added below.
					entityEntryIdSourceMap.get(sourceEntityNumber).put(targetEntryId, sourceInfo);

					entityEntryIdMap.putIfAbsent(sourceEntityNumber, new HashSet<>());
					entityEntryIdMap.get(sourceEntityNumber).add(sourceNode.getRowId().getEntryId());
					break;
				}
			}
		}
		// The second phase runs one query per source entity to read seq for all collected root
		// entry ids, then writes each seq into the matching source info.
		for (Map.Entry<String, Set<Long>> entityEntry : entityEntryIdMap.entrySet()) {
			String entityNum = entityEntry.getKey();
			Set<Long> entryIdSet = entityEntry.getValue();
			String entryField = entityEntryKeyMap.get(entityNum);
			QFilter filter = new QFilter(entryField + ".id", "in", entryIdSet);
			Map<Long, Integer> entrySeqMap = new HashMap<>();
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNum, entryField + ".id," + entryField + ".seq", filter.toArray(), "")) {
				for (Row row : dataSet) {
					Long entryId = row.getLong(entryField + ".id");
					Integer entrySeq = row.getInteger(entryField + ".seq");
					entrySeqMap.put(entryId, entrySeq);
				}
			}
			Map<Long, Map<String, Object>> entryIdSourceMap = entityEntryIdSourceMap.get(entityNum);
			for (Map<String, Object> sourceInfoMap : entryIdSourceMap.values()) {
				Object entryId = sourceInfoMap.get("entryid");
				// An entry id the query did not return gets a null seq.
				Integer seq = entrySeqMap.get(entryId);
				sourceInfoMap.put("seq", seq);
			}
		}

		return entityEntryIdSourceMap;
	}
	
	
	/**
	 * 校验许可
	 */
	private static void checkLicense() {
		// Product version "1.0" skips the check entirely.
		String version = LicenseServiceHelper.getProductVersion();

		if (!"1.0".equals(version)) {
			// Any other version requires the PRO_BAL perform group licence. Without it, a
			// KDBizException carrying the licence message is thrown.
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_BAL");

			if (!result.getHasLicense()) {
				throw new KDBizException(result.getMsg());
			}
		}
	}

}
