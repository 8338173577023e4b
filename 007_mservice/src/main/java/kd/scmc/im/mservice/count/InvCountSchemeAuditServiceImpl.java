/*
 * Turns audited inventory count schemes (im_invcountscheme) into count bills (im_invcountbill).
 * doExecute loads the schemes named by the JSON id list and stops early if any of them already has
 * gencountstatus "B". For each scheme, handleDetailLogic builds query filters from the scheme,
 * reads ledger rows as a DataSet and sorts them by the split dimensions plus org.
 * preInsertInvCountBillByDimensions then opens a new bill whenever a dimension key first appears
 * and fills one entry per row. The bills for all schemes are built on the calling thread or on a
 * shared static thread pool, saved in one "save" operation, and only after that are the schemes
 * marked "B".
 */
package kd.scmc.im.mservice.count;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.helper.InvCountSchemeAuditHelper;
import kd.scmc.im.business.helper.InvcountSchemeHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.InvCountSchemeConst;
import kd.scmc.im.enums.InvCountInfoDefultValueEnum;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.scmc.im.extpoint.IInvCountSchemeAuditExpand;

/**
 * @Description:  调用盘点方案审核操作生成盘点表的服务
 **/
public class InvCountSchemeAuditServiceImpl extends BaseECService {

	/**
	 * 批量审核时按截止业务日期库存备份的盘点方案数量阈值，达到该数量才开启多线程处理
	 */
	private static final int BACH_AUDIT_ENDDATEACC_COUNT = 3;
	
	/**
	 * Size of the fixed thread pool that is created the first time judgeEnableMultiThreadingHandle
	 * decides to go multi-threaded.
	 */
	private static final int BACH_AUDIT_ENDDATEACC_THREAD = 5;
	
	/**
	 * Shared by every instance of the service and reused across calls once created; volatile so
	 * the double-checked creation in judgeEnableMultiThreadingHandle publishes a fully built pool
	 * to other threads.
	 */
	private static volatile ThreadPool pool = null;
	
	/**
	 * Tag passed to QueryServiceHelper.queryDataSet for the ledger balance query.
	 */
	private static final String algoKey = InvCountSchemeAuditServiceImpl.class.getName();

	private static Log logger = LogFactory.getLog(InvCountSchemeAuditServiceImpl.class);

	/**
	 * Called with a CommonParam whose "ids" entry is a JSON array of scheme ids; returns null on
	 * every path and reports failure only by throwing KDBizException.
	 */
	@Override
	protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {

		// 页面传过来的参数 盘点方案id
		CommonParam commonParams = (CommonParam) param;
		String ids = commonParams.getString("ids");
		List<Long> schemeIds = (List<Long>) SerializationUtils.fromJsonString(ids, List.class);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_invcountscheme");
		DynamicObject[] invCountSchemes = BusinessDataServiceHelper.load(schemeIds.toArray(), dataEntityType);

		// 已生成过盘点表的方案直接返回
		for (DynamicObject invCountScheme : invCountSchemes) {
			// A single scheme already marked "B" makes the whole batch return without doing
			// anything, so no scheme in that call gets bills, including schemes that have not been
			// generated yet.
			String genCountStatus = invCountScheme.getString("gencountstatus");
			// 1.盘点表生成成功
			if ("B".equals(genCountStatus))
				return null;
		}

		// Any exception from handleLogic, including the aggregated validation text, is logged with
		// its stack and rethrown as a KDBizException that carries only the message text.
		try {
			handleLogic(invCountSchemes);
		} catch (Exception ex) {
			logger.error(ResManager.loadKDString("审核盘点方案报错,无法生成盘点表，请检查各个盘点方案的设置情况", "InvCountSchemeAuditServiceImpl_0", 
					"scmc-im-mservice", new Object[0]), ex);
			throw new KDBizException(ex.getMessage());
		}
		// Reached only when the save in handleLogic succeeded. The update also persists billstatus
		// "C", which handleDetailLogic set on the same in-memory scheme objects.
		for (DynamicObject invCountScheme : invCountSchemes)
			invCountScheme.set("gencountstatus", "B");
		SaveServiceHelper.update(invCountSchemes);

		return null;
	}

	/**
	 * Collects every bill for every scheme before saving any of them, so a failure in one scheme
	 * leaves no bills saved for the others.
	 */
	private void handleLogic(DynamicObject[] invCountSchemeObjs) throws InterruptedException, ExecutionException {

		boolean isMultiThreadHandle = judgeEnableMultiThreadingHandle(invCountSchemeObjs);
		// 存放即将插入的盘点表的数据，一次性保存，可避免出现事务类隔离异常等问题
		List<DynamicObject> finallyInvCountData = new ArrayList<DynamicObject>();
		if (isMultiThreadHandle)
			// 多线程获取即将保存的盘点表单数据
			finallyInvCountData.addAll(getInvCountPreInsertDataByMultiThread(invCountSchemeObjs));
		else
			// 单个方案逻辑处理
			for (int i = 0; i < invCountSchemeObjs.length; i++)
				finallyInvCountData.addAll(handleDetailLogic(invCountSchemeObjs[i]));
		// 保存盘点表
		OperationResult result = OperationServiceHelper.executeOperate("save", "im_invcountbill",
				finallyInvCountData.toArray(new DynamicObject[0]), null);
		// A non-empty operation message counts as failure. Error texts are gathered from all
		// validate results and joined without a separator, and each text is skipped if it already
		// occurs inside the accumulated string.
		if (result.getMessage() != null && result.getMessage().length() != 0) {
			StringBuilder errMsg = new StringBuilder();
			List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
			for (ValidateResult validateError : validateErrors) {
				List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
				for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
					String message = operateErrorInfo.getMessage();
					if (!errMsg.toString().contains(message))
						errMsg.append(message);
				}
			}
			throw new KDBizException(errMsg.toString());
		}
	}
	
	/**
	 * 多线程获取即将插入的盘点表数据
	 * @return
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	private List<DynamicObject> getInvCountPreInsertDataByMultiThread(DynamicObject[] invCountSchemeObjs) 
			throws InterruptedException, ExecutionException{
		// Holds one future per scheme, in submission order; the capacity of 5 is only an initial
		// size.
		List<Future<List<DynamicObject>>> listFuture = new ArrayList<>(5);
		
		for (DynamicObject invCountSchemeObj : invCountSchemeObjs) {
			// Each task works on its own scheme object. The only shared state is this service
			// instance, whose helper methods keep no fields of their own.
			Future<List<DynamicObject>> future = pool.submit(new Callable<List<DynamicObject>>() {
				@Override
				public List<DynamicObject> call() throws Exception {
					return handleDetailLogic(invCountSchemeObj);
				}
			});
			listFuture.add(future);
		}
		// 存放即将插入的盘点表的数据，一次性保存，可避免出现事务类隔离异常等问题
		List<DynamicObject> finallyInvCountData = new ArrayList<DynamicObject>();
		// The futures are awaited in submission order, so the combined list keeps scheme order.
		// The first task that failed throws ExecutionException here and handleLogic does not reach
		// the save.
		for (Future<List<DynamicObject>> futureInvCountData : listFuture) 
			finallyInvCountData.addAll(futureInvCountData.get());
		
		return finallyInvCountData;
	}
	
	/**
	 *
	 * 盘点方案中其中某一条的明细处理全逻辑
	 * @param invCountSchemeObj
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> handleDetailLogic(DynamicObject invCountSchemeObj) {
		// 设置方案状态:已投放
		invCountSchemeObj.set("billstatus", "C");
		// 数据备份条件
		String backupcondition = invCountSchemeObj.getString("backupcondition");

		//备份条件为“截止业务日期库存”
		if("enddateinvacc".equals(backupcondition)){
			// 对应实体字段的过滤条件
			Set<QFilter> setQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
			// For the end-date condition the helper builds the balance data. Zero-quantity rows
			// are then always dropped here, because getListQFilterFromInvCountScheme returns
			// before it adds the countzeroinv filter for this condition.
			DataSet endDateInvAcc = InvCountSchemeAuditHelper.handleEndDateInvAccToInvCountOp(invCountSchemeObj, setQFilter);
			endDateInvAcc = endDateInvAcc.filter("qty <> 0");
			return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, endDateInvAcc, setQFilter);

		}else if("invacc".equals(backupcondition)){
			// For the "invacc" condition the balance table is queried directly with the columns
			// from getInvAccQueryField. The zero-quantity filter is already among the filters
			// unless countzeroinv is set.
			Set<QFilter> listQFilter = getListQFilterFromInvCountScheme(invCountSchemeObj);
			DataSet invCountDataSet = QueryServiceHelper.queryDataSet(algoKey, InvAccConst.getBalTb(), getInvAccQueryField(),
					listQFilter.toArray(new QFilter[listQFilter.size()]), null);
			return getInvOrEndDateInvAccToInvCountData(invCountSchemeObj, invCountDataSet, listQFilter);
		}
		// Any other backup condition, including null, is rejected and the whole batch fails.
		throw new KDBizException(ResManager.loadKDString("只支持数据备份条件为截止业务日期库存和即时库存两种方式",
				"InvCountSchemeAuditServiceImpl_1", 
				"scmc-im-mservice", new Object[0]));
	}
	
	/**
	 * 判断是否启用多线程处理：有且仅当盘点方案条数 > 阈值、且按截止业务日期备份的盘点方案条数 >= 阈值才启用
	 */
	private boolean judgeEnableMultiThreadingHandle(DynamicObject[] invCountSchemeObjs) {
		// Multi-threading needs more than three schemes in total and at least three of them using
		// "enddateinvacc". Four schemes with three end-date schemes give true. Three schemes that
		// all use the end date give false, because the length is not greater than 3.
		if (invCountSchemeObjs.length > BACH_AUDIT_ENDDATEACC_COUNT) {
			int i = 0;
			for (DynamicObject invCountSchemeObj : invCountSchemeObjs) {	
				if ("enddateinvacc".equals(invCountSchemeObj.getString("backupcondition")))
					i++;
			} if (i >= BACH_AUDIT_ENDDATEACC_COUNT) {
				// Double-checked locking on the class, so concurrent callers create the pool only
				// once.
				if (pool == null) {
					synchronized (InvCountSchemeAuditServiceImpl.class) {
						if (pool == null)
							pool = ThreadPools.newFixedThreadPool(InvCountSchemeAuditServiceImpl.class.getName(), BACH_AUDIT_ENDDATEACC_THREAD);
					}
				} return true;
			} return false;
		} return false;
	}
	
	/**
	 * 将库存台账或截止业务日期库存数据转换为盘点表数据
	 * @param invCountSchemeObj
	 * @param dataSet
	 * @param listQFilter
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> getInvOrEndDateInvAccToInvCountData(DynamicObject invCountSchemeObj, DataSet dataSet,
			Set<QFilter> listQFilter) {

		// 寻找维度字段名
		Set<String> dimensions = getDimenFields(invCountSchemeObj);
		
		// The copy is consumed by the material scan, which leaves the original data set for
		// sorting and grouping.
		DataSet copyDataSet = dataSet.copy();
		// key:物料ID value:物料库存信息ID
		Map<Long, Long> materialIDAndMaterialInvInfoIdMap = getMatIdAndMatInvIdMap(invCountSchemeObj, copyDataSet);

		// 追加一个分组字段：Org
		dimensions.add("org");

		// 按维度字段进行排序
		dataSet = dataSet.orderBy(dimensions.toArray(new String[dimensions.size()]));

		return preInsertInvCountBillByDimensions(dataSet, invCountSchemeObj, dimensions, materialIDAndMaterialInvInfoIdMap);
	}
	
	/**
	 * Maps material master ids found in the data set (a null material counts as 0) to audited
	 * (status "C") material inventory info ids visible to the scheme's org. If several info
	 * records share a masterid, the last one read wins. An empty data set gives an empty map with
	 * no query.
	 */
	private Map<Long, Long> getMatIdAndMatInvIdMap(DynamicObject invCountSchemeObj, DataSet dataSet) {
		// 物料id
		Set<Long> materialFids = new HashSet<>(16);
		for (Row row : dataSet) {
			Long materialFid = (row.getLong("material") == null) ? 0L : row.getLong("material");
			materialFids.add(materialFid);
		} 
		// key:物料ID value:物料库存信息ID
		Map<Long, Long> materialIDAndMaterialInvInfoIdMap = new HashMap<>(16);
		DynamicObject org = (DynamicObject)invCountSchemeObj.get("org");
		// 根据MasterId 字段和物料Id集合，过滤出当前物料的MasterId mainorgid+status
		QFilter materialInfoQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue());
		if (!materialFids.isEmpty()) {
			materialInfoQfilter.and("masterid", "in", materialFids).and("status", "=", "C");
			DataSet ds = QueryServiceHelper.queryDataSet(OrgServiceHelper.class.getName(), "bd_materialinventoryinfo",
					"id,masterid",  new QFilter[] { materialInfoQfilter }, null);
			while (ds.hasNext()) {
				Row row = ds.next();
				Object masterId = row.get("masterid");
				Object materialId = row.get("id");
				materialIDAndMaterialInvInfoIdMap.put((Long) masterId, (Long) materialId);
			} return materialIDAndMaterialInvInfoIdMap;
		} else 
			return materialIDAndMaterialInvInfoIdMap;
	}

	/**
	 * 分单维度依赖列名集合
	 *
	 * @param invCountSchemeObj
	 * @return Set<String>
	 */
	private Set<String> getDimenFields(DynamicObject invCountSchemeObj) {

		// Each rule row must name a field, and a blank row aborts the audit. The same dimension
		// given twice counts once, and no rule rows yield an empty set, which leaves org as the
		// only key.
		DynamicObjectCollection dimensionInfo = (DynamicObjectCollection) invCountSchemeObj.get("dimensionentity");
		Set<String> dimen = new HashSet<String>(2);
		if (dimensionInfo != null && dimensionInfo.size() > 0) {
			for (int i = 0; i < dimensionInfo.size(); i++) {
				String dimension = (String) dimensionInfo.get(i).get("dimension");
				if (null == dimension || dimension.isEmpty())
					throw new KDBizException(
							ResManager.loadKDString("盘点方案分单规则存在空行，请检查后再进行操作",
									"InvCountSchemeAuditServiceImpl_2", 
									"scmc-im-mservice", new Object[0]));
				else
					dimen.add(dimensionInfo.get(i).get("dimension").toString());
			} 
		}
		return dimen;
	}

	/**
	 * 设置盘点表单的一些头部信息
	 *
	 * @param invCountSchemeObj
	 * @param invCountObj
	 * @param sbDimenStr void
	 */

	private void setHeadValueNewInvCountDys(DynamicObject invCountSchemeObj, DynamicObject invCountObj, String sbDimenStr) {
		// 盘点组织开启多组织
		DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
		// With no multi-org entries every bill takes the scheme org. Otherwise the org is the
		// multi-org entry whose id string equals one of the comma-separated key values: key
		// "1001,2002" with entries 2002 and 3003 gives org 2002. If none matches, org stays unset;
		// if several match, the last wins.
		DynamicObject org = invCountSchemeObj.getDynamicObject("org");
		if (mulorgs.isEmpty()) // 若行分录为空，则不分维度，只有一个盘点表
			invCountObj.set("org", org);
		else { // 若该盘点方案允许多组织，则维度中含有该组织id
			List<String> splitDimenList = Arrays.asList(sbDimenStr.split(","));
			for (DynamicObject mulorg : mulorgs) {
				String orgIdStr = mulorg.getString("fbasedataid_id");
				if (splitDimenList.contains(orgIdStr))
					invCountObj.set("org", mulorg.get("fbasedataid"));
			}
		} invCountObj.set("billstatus", "A");

		// The default bill type is looked up again for every new bill; a missing one fails the
		// whole audit.
		Long billtype = BillTypeApHelper.getDefaultBillTypeId("im_invcountbill");
		if(billtype == null) {
			throw new KDBizException(ResManager.loadKDString("盘点表未设置单据类型，请先维护盘点表的单据类型或稍后再试",
					"InvCountSchemeAuditServiceImpl_3", 
					"scmc-im-mservice", new Object[0]));
		}else {
			invCountObj.set("billtype", billtype);
		}
		invCountObj.set("backupcondition", invCountSchemeObj.get("backupcondition"));
		// The creator comes from the request context, which is available on pool threads only if
		// the platform passes it to them.
		invCountObj.set("creator", RequestContext.get().getUserId());
		// 初始化相关业务人员信息
		initBizDataByOrg(invCountObj);
		invCountObj.set("createtime", new Date());
		invCountObj.set("defaultvalue", invCountSchemeObj.get("defaultvalue"));
		invCountObj.set("counttype", invCountSchemeObj.get("counttype"));

		invCountObj.set("schemenumber", invCountSchemeObj.get("billno"));
		invCountObj.set("schemename", invCountSchemeObj.get("schemename"));

		invCountObj.set("biztime", new Date());
		// 库存台账日期
		if("enddateinvacc".equals(invCountSchemeObj.getString("backupcondition"))) {
			invCountObj.set("invaccdate", invCountSchemeObj.getDate("enddate"));
		}else {
			invCountObj.set("invaccdate", new Date());
		}
		invCountObj.set("schemeid", invCountSchemeObj.getPkValue());
		invCountObj.set("enablecheck", invCountSchemeObj.get("enablecheck"));
		invCountObj.set("accessnode", invCountSchemeObj.get("accessnode"));
		invCountObj.set("excludeenddate", invCountSchemeObj.get("excludeenddate"));
		invCountObj.set("nogenotherinout", invCountSchemeObj.get("nogenotherinout"));

		/***** 处理插件的值到盘点表上 start *****/
		// key:方案字段key ;value：盘点表字段key
		Map<String, String> fieldMap = getFieldMap();
		for (Map.Entry<String, String> map : fieldMap.entrySet()) {
			String countSchemeFiledKey = map.getKey();
			String countFieldKey = map.getValue();
			invCountObj.set(countFieldKey, invCountSchemeObj.get(countSchemeFiledKey));
		} /***** 处理插件的值到盘点表上 end *****/
	}

	/**
	 * Gathers scheme-field to bill-field pairs from every plugin registered for the extension
	 * point. A later plugin replaces an earlier plugin's pair for the same scheme field. The
	 * plugins are resolved again for each new bill.
	 */
	private Map<String, String> getFieldMap() {
		// 解析插件
		PluginProxy<IInvCountSchemeAuditExpand> proxyPlugins = PluginProxy.create(IInvCountSchemeAuditExpand.class,
				"SCMC_IM_INV_COUNTSCHEMEAUDIT");
		List<IInvCountSchemeAuditExpand> plugins = proxyPlugins.getPlugins();
		Map<String, String> fieldMap = new HashMap<>(16);
		for (IInvCountSchemeAuditExpand plugin : plugins)
			fieldMap.putAll(plugin.getFieldMap());
		return fieldMap;
	}

	/**
	 * 根据盘点组织获取相关业务人员信息
	 *
	 * @param invCountObj void
	 */
	private void initBizDataByOrg(DynamicObject invCountObj) {
		// A bill whose org could not be resolved gets no department.
		DynamicObject org = (DynamicObject) invCountObj.get("org");
		if (org == null)
			return;
		long userId = UserServiceHelper.getCurrentUserId();
		Long orgId = (Long) org.getPkValue();
		// 根据组织获取部门
		initDept(userId, orgId, invCountObj);
	}

	/**
	 * 初始化部门
	 *
	 * @param userId
	 * @param orgId
	 * @param invCountObj void
	 */
	private void initDept(long userId, Long orgId, DynamicObject invCountObj) {
		// 查询关联部门:开启对应关系
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if (deptIds != null && deptIds.size() > 0) {
			invCountObj.set("dept", deptIds.get(0));
			return;
		}// 判断当前组织是否是一级部门
		// Fallback: the org itself becomes the department if it appears among the administrative
		// orgs returned for it; otherwise the department stays empty.
		deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
		if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
			invCountObj.set("dept", orgId);
			return;
		}
	}

	/**
	 *
	 * 预先根据维度归类生成盘点表；盘点表信息是部分信息，可以直接保存的那种
	 *
	 * @param invCountSchemeObj
	 * @param dimensions
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> preInsertInvCountBillByDimensions(DataSet dataSet, DynamicObject invCountSchemeObj,
			Set<String> dimensions, Map<Long, Long> materialIDAndMaterialInvInfoIdMap) {
		// 即将生成的盘点表单的集合
		List<DynamicObject> listInvCountObj = new ArrayList<DynamicObject>(16);

		// State kept across rows: the current bill, its entry collection, the key being built and
		// every key already seen for this scheme.
		DynamicObject invCountObj = null;
		DynamicObjectCollection billentryCollection = null;
		DynamicObject entryDynamicObject = null;
		StringBuilder sbDimensions = new StringBuilder();
		Set<String> setDimensionsValueHash = new HashSet<String>(16);
		//没有已审核物料库存信息的物料的id 集合
		List<Long> materialIdIsProblem = new ArrayList<Long>(16);
		
		// Entry sequence number inside the current bill; it restarts at 1 whenever a new bill is
		// opened.
		int seq = 1;
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			/**********
			 * 根据维度id生成唯一key start
			 **********/
			for (String dimension : dimensions) {
				// Null dimension values are left out of the key, so their position is not marked.
				Object valueByDimension = row.get(dimension);
				if (valueByDimension != null) {
					sbDimensions.append(valueByDimension.toString());
					sbDimensions.append(",");
				}
			}
			// Drops the trailing comma: values 10 and 20 give "10,20".
			String sbDimenStr = sbDimensions.substring(0, sbDimensions.lastIndexOf(","));
			// Set.add returns true only the first time a key is seen, and that is what opens a new
			// bill with its first entry.
			if (setDimensionsValueHash.add(sbDimenStr)) {
				// 若维度值并未重复，则重新生成一个新的盘点表
				invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
				setHeadValueNewInvCountDys(invCountSchemeObj, invCountObj, sbDimenStr);
				// 盘点字段对应盘点分录
				billentryCollection = (DynamicObjectCollection) invCountObj.get("billentry");
				// 生成分录对应明细
				entryDynamicObject = billentryCollection.addNew();
				// 加入盘点表集合
				listInvCountObj.add(invCountObj);
				// 分录行序列号重置为1
				seq = 1;
			} else {
				// 盘点表可能只根据其中一个维度被拆为多张单据，故根据盘点表单数据的分类情况设置其分录行
				if (invCountObj == null)
					invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
				if (billentryCollection == null)
					entryDynamicObject = ((DynamicObjectCollection) invCountObj.get("billentry")).addNew();
				else
					entryDynamicObject = billentryCollection.addNew();
			} /******** 根据维度id生成唯一key end ********/
			// 清空sbDimenstion
			sbDimensions = new StringBuilder();

			// 现在里面放的是一行库存台账的一个归集行，需要根据库存台账的字段映射到当前行分录
			setValueForInvCountByRow(entryDynamicObject, row,invCountSchemeObj, materialIDAndMaterialInvInfoIdMap,
					materialIdIsProblem , fieldNames );
			// 更新行序列号
			entryDynamicObject.set("seq", seq);
			seq++;
		}
		// 盘点表都没有生成出现错误：给出提示，避免盘点方案误为审核成功
		if (billentryCollection == null)
			throw new KDBizException(IMStringUtils
					.append(ResManager.loadKDString("编号为[",
							"InvCountSchemeAuditServiceImpl_5", 
							"scmc-im-mservice", new Object[0]),
							invCountSchemeObj.get("billno"), ResManager.loadKDString(
									"]的盘点方案审核生成盘点表时未发现相关账存信息，请重新设置。",
									"InvCountSchemeAuditServiceImpl_6", 
									"scmc-im-mservice", new Object[0])));
		
		// Runs after all rows so every material without audited inventory info is reported in one
		// message.
		checkMaterialBeforeSave(materialIdIsProblem);
		// 返回即将保存的盘点表
		return listInvCountObj;
	}
	
	/**
	 * Throws whenever the list is non-empty. The message names each inventory info record found
	 * for the problem materials, whatever its status, or, if none is found, lists the raw ids,
	 * where 0 stands for rows without a material.
	 */
	private void checkMaterialBeforeSave(List<Long> materialIdIsProblem) {
		if(materialIdIsProblem.size() == 0) 
			return;
		// 获取物料库存状态
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
				"createorg,createorg.name,masterid,masterid.name", new QFilter("masterid", "in", materialIdIsProblem).toArray());
		 // 创建StringBuilder对象  
        StringBuilder sb = new StringBuilder();  
		for (DynamicObject dynamicObject : dynamicObjects) {
            String append = IMStringUtils.append(
					ResManager.loadKDString("物料名称[", "InvCountSchemeAuditServiceImpl_7", "scmc-im-mservice", new Object[0]),
					dynamicObject.get("masterid.name"),
					"] ID:[", 
					dynamicObject.get("masterid.id"), 
					ResManager.loadKDString("]对应的物料库存信息处于未审核状态，请审核之后再试", "InvCountSchemeAuditServiceImpl_8", "scmc-im-mservice", new Object[0]));
            sb.append(append);			
		} if(sb.toString().isEmpty()) 
			throw new KDBizException(IMStringUtils.append(ResManager.loadKDString("盘点方案审核时出错，请检查对应物料Id：","InvCountSchemeAuditServiceImpl_9","scmc-im-mservice", new Object[0]), materialIdIsProblem.toString()));
		throw new KDBizException(sb.toString());
	}
	/***
	 * 
	 * @param entryDynamicObject 即将保存的盘点表的分录
	 * @param row 即将映射到entryDynamicObject中的归集数据行
	 * @param invCountSchemeObj 盘点方案
	 * @param materialIDAndMaterialInvInfoIdMap key：物料id value:物料库存信息id
	 * @param materialIdIsProblem 找不到对应物料库存信息的物料id记录到该集合,用于后期报错提醒
	 * @return void
	 */
	private void setValueForInvCountByRow(DynamicObject entryDynamicObject, Row row,
			DynamicObject invCountSchemeObj, Map<Long, Long> materialIDAndMaterialInvInfoIdMap, List<Long> materialIdIsProblem , String[] fieldNames) {
		// Every data set column except org is copied into the entry field of the same name, so
		// each column must exist on the entry. Material is mapped to its inventory info id, and an
		// unmapped material is recorded and set to null.
		for (String fieldName : fieldNames) {
            if ("org".equals(fieldName))      
                continue;                  
            if ("material".equals(fieldName)) {  
            	// material存在空值的可能，不需因此存在空指针异常；根据物料id取对应的物料库存信息id设置到盘点表
    			Long materialFid = (row.getLong("material") == null) ? 0L : row.getLong("material");
    			if(materialIDAndMaterialInvInfoIdMap.get(materialFid) == null) 
					materialIdIsProblem.add(materialFid);
                entryDynamicObject.set("material", materialIDAndMaterialInvInfoIdMap.get(materialFid));     
            } else // 字段直接set，包括invaccid
                entryDynamicObject.set(fieldName, row.get(fieldName));  
        } 
		// sourceflag=0,盘点方案生成的盘点单据
		entryDynamicObject.set("sourceflag", 0);
		// srcbillentity：盘点方案
		entryDynamicObject.set("srcbillentity", "im_invcountscheme");
		// 备注给个空值
		entryDynamicObject.set("entrycomment", " ");
		// 如果方案备份条件为【截止业务日期库存】，则无库存台账id
		String backupcondition = invCountSchemeObj.getString("backupcondition");
		// Overrides any copied invaccid: end-date rows have no ledger record, so 0 is stored.
		if(!"enddateinvacc".equals(backupcondition)) {
			entryDynamicObject.set("invaccid", row.get("invaccid"));
		}else {
			entryDynamicObject.set("invaccid", 0);
		} 
		setEntriesQtyRelatedValue(entryDynamicObject, row, invCountSchemeObj);
	}

	/**
	 * 行分录数量相关字段归集
	 *
	 * @param entryDynamicObject
	 * @param row
	 * @param invCountSchemeObj void
	 */
	private void setEntriesQtyRelatedValue(DynamicObject entryDynamicObject, Row row,
			DynamicObject invCountSchemeObj) {
		// Worked cases: qty 5 with defaultvalue not ZERO and enablecheck true gives qty 5,
		// checkqty 5, loss 0, gain 0. With defaultvalue ZERO it gives qty 0, checkqty 0, loss 5.
		// qty -3 gives gain 3 with the rest 0. The book quantity qtyacc always keeps the raw
		// value.
		BigDecimal qty = row.getBigDecimal("qty");
		boolean enablecheck = (Boolean) invCountSchemeObj.get("enablecheck");
		if (qty.compareTo(BigDecimal.ZERO) >= 0) {
			// 设置亏盈数为0
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("qty", 0);
				entryDynamicObject.set("checkqty", 0);
				entryDynamicObject.set("lossqty", qty);
				entryDynamicObject.set("gainqty", 0);
			} else {
				entryDynamicObject.set("qty", qty);
				BigDecimal chechQty = BigDecimal.ZERO;
				// 启用盘盈确认
				if (enablecheck)
					chechQty = qty;
				entryDynamicObject.set("checkqty", chechQty);
				entryDynamicObject.set("lossqty", 0);
				entryDynamicObject.set("gainqty", 0);
			}
		} else {
			entryDynamicObject.set("qty", 0);
			entryDynamicObject.set("checkqty", 0);
			entryDynamicObject.set("lossqty", 0);
			entryDynamicObject.set("gainqty", qty.abs());
		} entryDynamicObject.set("qtyacc", qty);
		entryDynamicObject.set("unit", row.getLong("unit"));
		// 基本单位数量相关值归集
		BigDecimal baseqty = row.getBigDecimal("baseqty");
		// Base-unit quantities follow the same split as qty above.
		if (baseqty.compareTo(BigDecimal.ZERO) >= 0) {
			// 是否设置亏盈数为0
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("baseqty", 0);
				entryDynamicObject.set("checkbaseqty", 0);
				entryDynamicObject.set("baselossqty", baseqty);
				entryDynamicObject.set("basegainqty", 0);
			} else {
				entryDynamicObject.set("baseqty", baseqty);
				BigDecimal baseChechQty = BigDecimal.ZERO;
				// 启用盘盈确认
				if (enablecheck)
					baseChechQty = baseqty;
				entryDynamicObject.set("checkbaseqty", baseChechQty);
				entryDynamicObject.set("baselossqty", 0);
				entryDynamicObject.set("basegainqty", 0);
			}
		} else {
			entryDynamicObject.set("baseqty", 0);
			entryDynamicObject.set("checkbaseqty", 0);
			entryDynamicObject.set("baselossqty", 0);
			entryDynamicObject.set("basegainqty", baseqty.abs());
		}
		entryDynamicObject.set("baseqtyacc", baseqty);
		entryDynamicObject.set("baseunit", row.getLong("baseunit"));
		// Second-unit quantities follow the same split as well, reading column qtyunit2nd.
		BigDecimal qty2nd = row.getBigDecimal("qtyunit2nd");
		if (qty2nd.compareTo(BigDecimal.ZERO) >= 0) {
			// 设置盘亏默认值
			if (InvCountInfoDefultValueEnum.ZERO.getValue().equals(invCountSchemeObj.get("defaultvalue"))) {
				entryDynamicObject.set("qtyunit2nd", 0);
				entryDynamicObject.set("checkqtyunit2nd", 0);
				entryDynamicObject.set("lossqty2nd", qty2nd);
				entryDynamicObject.set("gainqty2nd", 0);
			} else {
				// 设置实盘默认值
				entryDynamicObject.set("qtyunit2nd", qty2nd);
				BigDecimal chechQty2nd = BigDecimal.ZERO;
				// 启用盘盈确认
				if (enablecheck)
					chechQty2nd = qty2nd;
				entryDynamicObject.set("checkqtyunit2nd", chechQty2nd);
				entryDynamicObject.set("lossqty2nd", 0);
				entryDynamicObject.set("gainqty2nd", 0);
			}
		} else {
			entryDynamicObject.set("qtyunit2nd", 0);
			entryDynamicObject.set("checkqtyunit2nd", 0);
			entryDynamicObject.set("lossqty2nd", 0);
			entryDynamicObject.set("gainqty2nd", qty2nd.abs());
		}
		entryDynamicObject.set("qty2ndacc", qty2nd);
		entryDynamicObject.set("unit2nd", row.getLong("unit2nd"));
	}

	/**
	 * 根据方案表里的字段来判定库存台账表的查询filter
	 *
	 * @param invCountSchemeObj
	 * @return Set<QFilter>
	 */
	private Set<QFilter> getListQFilterFromInvCountScheme(DynamicObject invCountSchemeObj) {
		// 对应实体字段的过滤
		List<QFilter> listQFilter = new ArrayList<>();

		// The scheme's saved filter (JSON) is parsed only when it is not the empty string.
		String filterString = invCountSchemeObj.getString("filterstring_tag");

		if (!"".equals(filterString)) {
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterString,
					FilterCondition.class);

			// The filter is resolved against the ledger balance entity for both backup conditions.
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());

			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			QFilter filter = filterBuilder.getQFilter();

			if (filter != null)
				// 递归方式处理
				cycleCallQFilter(filter, listQFilter);

		}

		// The org filter is always present, taken from the multi-org entries or from the single
		// scheme org.
		List<Long> orgIds = getOrgIds(invCountSchemeObj);

		listQFilter.add(new QFilter("org", "in", orgIds));

		// Never empty: an empty warehouse selection becomes all finished-initialization warehouses
		// of the orgs, or an exception.
		List<Long> wareHouseIDs = getWareHouseIDs(invCountSchemeObj);
		if (wareHouseIDs.size() > 0)
			listQFilter.add(new QFilter("warehouse", "in", wareHouseIDs));

		List<Long> locationIDs = getLocationIds(invCountSchemeObj);
		if (locationIDs.size() > 0)
			listQFilter.add(new QFilter("location", "in", locationIDs));

		// Null means no materials were chosen, so no material filter is added.
		Set<Long> materialIds = getMasterMaterialIds(invCountSchemeObj);
		if (materialIds != null && materialIds.size() > 0)
			listQFilter.add(new QFilter("material", "in", materialIds));

		// Warehouses whose initialization starts after the count end date are excluded even if
		// they were selected.
		List<Long> excludeWarehouseIds = getExcludeWarehouseIds(invCountSchemeObj);
		if (!excludeWarehouseIds.isEmpty())
			listQFilter.add(new QFilter("warehouse", "not in", excludeWarehouseIds));

		String backupcondition = invCountSchemeObj.getString("backupcondition");
		// End-date backups stop here, so countzeroinv has no effect and the zero filter is applied
		// later in handleDetailLogic.
		if("enddateinvacc".equals(backupcondition)) {
			return new HashSet<>(listQFilter);
		}

		// 盘点0数量库存台账,为false则过滤掉库存台账数量为0的值
		if (!(Boolean) invCountSchemeObj.get("countzeroinv"))
			listQFilter.add(new QFilter("qty", "<>", 0));

		// Returned as a set, so filters with equal content may collapse into one.
		return new HashSet<>(listQFilter);
	}

	/**
	 * Finds the warehouse setups of the scheme's orgs whose start date is after the end date
	 * truncated to day start. When accessnode is "start", a start date on that same day is
	 * excluded too. Setups without a warehouse are skipped.
	 */
	private List<Long> getExcludeWarehouseIds(DynamicObject invCountSchemeObj) {
		List<Long> warehouseIDs = new ArrayList<>(16);
		List<Long> orgIds = getOrgIds(invCountSchemeObj);
		QFilter qFilter = new QFilter("org.id", "in", orgIds);
		Date endDate = invCountSchemeObj.getDate("enddate");
		endDate = DateUtils.getDayStartTime(endDate);
		String accessNode = invCountSchemeObj.getString("accessnode");
		String cp = ">";
		if ("start".equals(accessNode))
			cp = ">=";
		qFilter.and("startdate", cp, endDate);
		Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
				"warehouse", new QFilter[] { qFilter });
		for (DynamicObject whsSetup : whsSetupMap.values()) {
			if (whsSetup.getDynamicObject("warehouse") == null)
				continue;
			warehouseIDs.add((Long) whsSetup.getDynamicObject("warehouse").getPkValue());
		}
		return warehouseIDs;
	}

	/**
	 * 递归处理QFilter的特殊处理
	 *
	 * @param qFilter
	 * @param listQFilter void
	 */
	private void cycleCallQFilter(QFilter qFilter, List<QFilter> listQFilter) {
		// 若嵌套的nest不为空,则取出nest;
		List<QFilter.QFilterNest> listQFilterNest = qFilter.getNests(true);
		// 若nest为空,则取出该qFilter的属性
		if (listQFilterNest.isEmpty()) {
			Object value = qFilter.getValue();
			// Leaf filters whose value prints as "EMPTY" are dropped instead of being added.
			if ("EMPTY".equals(String.valueOf(value))) {
				/**
				 * 例如：最上层是AND的结构，产生[qFilter.Value=EMPTY SQL]到底层，这种情况需要直接退出;
				 */
				return;
			}
			// 无嵌套的属性字段filter直接加入
			listQFilter.add(qFilter);
		} else {
			// 含有OR关系的嵌套条件整体加入，保留其逻辑关系
			for (QFilter.QFilterNest qFilterNest : listQFilterNest) {
				// If any nest is joined by OR, the whole filter is kept as one element so that its
				// OR logic is not split apart.
				if ("OR".equalsIgnoreCase(String.valueOf(qFilterNest.getOp()).trim())) {
					listQFilter.add(qFilter);
					return;
				}
			}
			// qFilter只含有属性字段，取出层级关系及字段属性
			QFilter qFilterParent = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
			listQFilter.add(qFilterParent);
			for (QFilter.QFilterNest qFilterNest : listQFilterNest)
				cycleCallQFilter(qFilterNest.getFilter(), listQFilter);
		}

	}

	/**
	 * 查询所有单据中包含的组织ID
	 *
	 * @param invCountSchemeObj
	 * @return List<Long>
	 */
	private List<Long> getOrgIds(DynamicObject invCountSchemeObj) {
		// Uses the multi-org entries when there are any, otherwise only the scheme's org.
		DynamicObjectCollection mulorgs = invCountSchemeObj.getDynamicObjectCollection("mulorg");
		DynamicObject org = invCountSchemeObj.getDynamicObject("org");
		List<Long> orgIds = new ArrayList<Long>(16);
		if (!mulorgs.isEmpty())
			for (DynamicObject mulorg : mulorgs) {
				orgIds.add(mulorg.getLong("fbasedataid_id"));
			}
		else
			orgIds.add(org.getLong("id"));
		return orgIds;
	}

	/**
	 * 盘点方案中的仓库信息
	 *
	 * @param invCountSchemeObj
	 * @return List<Long>
	 */
	private List<Long> getWareHouseIDs(DynamicObject invCountSchemeObj) {
		List<Long> warehouseIds = new ArrayList<Long>(16);
		DynamicObjectCollection warehouses = invCountSchemeObj.getDynamicObjectCollection("warehouse");
		// 如果为空，则取盘点方案组织下所有已结束初始化的仓库
		if (warehouses != null && warehouses.size() > 0) {
			for (DynamicObject warehouse : warehouses) {
				warehouseIds.add(warehouse.getLong("fbasedataid_id"));
			}
		} else {
			// im_warehousesetup
			List<Long> orgIds = getOrgIds(invCountSchemeObj);
			warehouseIds = WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(orgIds);
			if (warehouseIds.isEmpty())
				throw new KDBizException(ResManager.loadKDString("当前组织下没有已经结束初始化的仓库，请调整后再试",
						"InvCountSchemeAuditServiceImpl_10", 
						"scmc-im-mservice", new Object[0]));
		}
		return warehouseIds;
	}

	/**
	 * An empty result means no location filter is added.
	 */
	private List<Long> getLocationIds(DynamicObject invCountSchemeObj) {
		List<Long> locationIds = new ArrayList<Long>(10);
		DynamicObjectCollection locations = invCountSchemeObj.getDynamicObjectCollection("location");
		if (locations != null && locations.size() > 0) {
			for (int i = 0; i < locations.size(); i++) {
				locationIds.add(locations.get(i).getLong("fbasedataid_id"));
			}
		}
		return locationIds;
	}

	/**
	 * 盘点方案中物料信息查询
	 *
	 * @param invCountSchemeObj
	 * @return Set<Long>
	 */
	private Set<Long> getMasterMaterialIds(DynamicObject invCountSchemeObj) {
		// 盘点方案中的物料信息
		Set<Long> masterMaterialIds = null;
		DynamicObjectCollection masterMaterialSelected = invCountSchemeObj.getDynamicObjectCollection("material");
		if (masterMaterialSelected != null && masterMaterialSelected.size() > 0) {
			masterMaterialIds = new HashSet<Long>(masterMaterialSelected.size());
			for (int i = 0; i < masterMaterialSelected.size(); i++) {
				DynamicObject masterMaterialDy = masterMaterialSelected.get(i);
				Long masterMaterialId = masterMaterialDy.getLong("fbasedataid_id");
				masterMaterialIds.add(masterMaterialId);
			}
		}
		return masterMaterialIds;
	}

	/**
	 * 获取库存台账查询需要的字段信息
	 *
	 * @return String
	 */
	private String getInvAccQueryField() {
		// The column list is the stock-dimension fields plus the ledger id aliased as invaccid,
		// passed through the helper with the lotnumber/qtyunit2nd pairs and biztime as the
		// exclusion list. Later code reads material, org, qty, baseqty, qtyunit2nd, unit, baseunit
		// and unit2nd from the result.
		Map<String, String> mapper = new HashMap<String, String>(8);
		mapper.put("lotnumber", "lotnum");
		mapper.put("qtyunit2nd", "qty2nd");
		// 按库存维度
		Set<String> dymaccModelDimension = InvCountSchemeConst.getDymaccModelDimension();
		String[] dimension = InvcountSchemeHelper.addFileds(dymaccModelDimension.toArray(new String[0]),
				new String[] { "id as invaccid" });
		String[] mapperFields = InvcountSchemeHelper.mapperFileds(dimension, mapper, new String[] { "biztime" });
		return InvcountSchemeHelper.arraysToString(mapperFields);
	}

}
