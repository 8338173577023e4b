/*
 * Holds the state that one balance-inventory run shares between its steps, kept in a thread-local
 * so each step reaches it through get(). execute creates a log to obtain the calculation number
 * and builds the context, which looks up the organisation's enabled scheme id and creates a
 * distributed lock. It then runs the configured steps in order until one fails. Steps read and
 * replace the scheme, supply groupings, quantity and unmatched maps through the accessors, while
 * the demand rows load lazily from the scheme. runSteps releases the lock and clears the
 * thread-local at the end, even on an exception.
 */
package kd.scmc.im.business.balanceinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.func.BillFormulaValueTransFunc;
import kd.scmc.im.business.balanceinv.func.LeadTimeCalFunc;
import kd.scmc.im.business.balanceinv.func.MatchDimensionTransFunc;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyQtyInfo;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 平衡利库运算上下文：一次运算（一个利库组织、一张需求单据类型）中各步骤读写的数据，按线程保存。
 */
public class BalanceInvContext {

	/**
	 * One context per thread; create overwrites any earlier one and runSteps removes it, so get
	 * returns null before create and after runSteps.
	 */
	private static final ThreadLocal<BalanceInvContext> CURRENT = new ThreadLocal<>();

	private final String entityNum;

	private final Long balanceOrgId;

	private final List<Long> billIds;

	private final String calcNum;

	private final Long schemeId;

	/**
	 * The lock name is built from the balance organisation, so runs of one organisation share a
	 * name; this class never locks it, and runSteps only releases it.
	 */
	private final DLock lock;

	private BalanceInventoryScheme scheme;

	private DynamicObject matchResultInfo;

	/**
	 * Insertion-ordered, so material ids come out in the order they were added.
	 */
	private Set<Long> materialIdSet = new LinkedHashSet<>();

	private DynamicObjectCollection demandBillCol;

	private Map<String, List<DynamicObject>> supplyBillGroupedMap = new HashMap<>();

	private Map<String, List<DynamicObject>> supplyNullGroupedMap = new HashMap<>();

	private Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap = new HashMap<>();

	private Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = new HashMap<>();

	private Map<String, List<DynamicObject>> groupedMatchMap = new HashMap<>();

	/**
	 * Final with no setter, unlike the other collections, so ids are added to this one set rather
	 * than the set being replaced.
	 */
	private final Set<Long> adviseIdSet = new LinkedHashSet<>();

	private BalanceInvContext(String entityNum, Long balanceOrgId, List<Long> billIds, String calcNum) {
		this.entityNum = entityNum;
		this.balanceOrgId = balanceOrgId;
		this.billIds = billIds;
		this.calcNum = calcNum;
		// Only the first enabled scheme of the organisation is read (limit 1, no sort order); with
		// none, schemeId is null.
		QFilter[] filters = new QFilter("balanceinvorg", "=", balanceOrgId).and("enable", "=", "1").toArray();
		DynamicObjectCollection schemes = QueryServiceHelper.query("balanceinv_scheme", "id", filters, "", 1);
		this.schemeId = schemes.isEmpty() ? null : schemes.get(0).getLong("id");
		this.lock = DLock.create("im_balanceinv_" + balanceOrgId);
	}

	/**
	 * 开始一次运算：当前线程的上下文。
	 *
	 * @param entityNum    需求单据实体
	 * @param balanceOrgId 利库组织
	 * @param billIds      参与运算的需求单据 id（为空时取全部）
	 * @param calcNum      计算编号
	 * @return 上下文
	 */
	static BalanceInvContext create(String entityNum, Long balanceOrgId, List<Long> billIds, String calcNum) {
		BalanceInvContext ctx = new BalanceInvContext(entityNum, balanceOrgId, billIds, calcNum);
		CURRENT.set(ctx);
		return ctx;
	}

	/** 当前线程的上下文。 */
	public static BalanceInvContext get() {
		return CURRENT.get();
	}

	/**
	 * 执行一次运算：先经许可检查创建利库执行日志，再以日志的计算编号建立上下文并执行各步骤。
	 *
	 * @return 各步骤名称及结果（success、processData、stepResult、detailMsg）
	 */
	public static Map<String, Object> execute(String entityNum, Long balanceOrgId, List<Long> billIds) {
		Map<String, Object> param = new HashMap<>();
		param.put("balanceOrgId", balanceOrgId);
		// The log record is read back only for its calculation number, which identifies this run.
		Long logId = BalanceInvExecuteHelper.createBalanceInvLog(param);
		String calcNum = BusinessDataServiceHelper.loadSingle(logId, BalanceInvLogConstants.ENTITY_NUM)
				.getString(BalanceInvLogConstants.CAL_NUM);
		return create(entityNum, balanceOrgId, billIds, calcNum).runSteps();
	}

	/**
	 * 按步骤顺序执行运算：步骤取自 im_balanceinv_step（calctype A，按 step 排序）的实现类 implclass，
	 * 某步失败即停止；结束后释放组织锁并清除上下文。
	 */
	Map<String, Object> runSteps() {
		Map<String, Object> results = new LinkedHashMap<>();
		try {
			// Steps come from data: rows of calctype A sorted by the step column, each created
			// from its class name.
			DynamicObjectCollection steps = QueryServiceHelper.query("im_balanceinv_step", "step,name,implclass",
					new QFilter(BalanceInvLogConstants.CALC_TYPE, "=", "A").toArray(), "step");
			for (DynamicObject step : steps) {
				IBalanceInventoryStep impl = newStep(step.getString(BalanceInvLogConstants.IMPL_CLASS));
				StepResult result = impl.execute();
				Map<String, Object> printed = new LinkedHashMap<>();
				printed.put("success", result.isSuccess());
				printed.put("processData", result.getProcessData());
				printed.put("stepResult", result.getStepResult());
				printed.put("detailMsg", result.getDetailMsg());
				// Results are keyed by step name in run order; a second step with the same name
				// replaces the earlier result but keeps its position.
				results.put(step.getString("name"), printed);
				// Anything but true stops the run, and later steps get no entry in the results.
				if (!Boolean.TRUE.equals(result.isSuccess())) {
					break;
				}
			}
		} finally {
			// Runs even when a step, or creating one, throws, so the context does not outlive the
			// run.
			lock.unlock();
			CURRENT.remove();
		}
		return results;
	}

	private static IBalanceInventoryStep newStep(String implClass) {
		try {
			// Each step class needs an accessible no-argument constructor; any reflective failure,
			// including a missing class, becomes an IllegalStateException naming the class.
			return (IBalanceInventoryStep) Class.forName(implClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create step " + implClass, e);
		}
	}

	public String getEntityNum() {
		return entityNum;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public Long getBalanceOrgId() {
		return balanceOrgId;
	}

	public List<Long> getBillIds() {
		return billIds;
	}

	public String getCalcNum() {
		return calcNum;
	}

	public DLock getLock() {
		return lock;
	}

	public BalanceInventoryScheme getScheme() {
		return scheme;
	}

	public void setScheme(BalanceInventoryScheme scheme) {
		this.scheme = scheme;
	}

	public DynamicObject getMatchResultInfo() {
		return matchResultInfo;
	}

	public void setMatchResultInfo(DynamicObject matchResultInfo) {
		this.matchResultInfo = matchResultInfo;
	}

	public Set<Long> getMaterialIdSet() {
		return materialIdSet;
	}

	public void setMaterialIdSet(Set<Long> materialIdSet) {
		this.materialIdSet = materialIdSet;
	}

	/**
	 * 需求单据行：首次读取时按利库方案的需求模型取出（字段按映射命名为平衡利库需求单的字段），算出公式字段、
	 * 匹配维度键（flexmetricid、allmatchfieldkey）与提前期，并按需求顺序排序。
	 */
	public DynamicObjectCollection getDemandBillCol() {
		// Cached after the first call; with no scheme set, an empty collection is cached, so
		// setting the scheme later does not trigger a load.
		if (demandBillCol == null) {
			demandBillCol = scheme == null ? new DynamicObjectCollection() : loadDemandBills();
		}
		return demandBillCol;
	}

	private DynamicObjectCollection loadDemandBills() {
		DemandModel demandModel = scheme.getDemandModel();
		List<QFilter> filters = BalanceInvExecuteHelper.getDemandFilter(entityNum, billIds, scheme, true);
		StringBuilder selector = new StringBuilder(demandModel.getMatchSelector(entityNum));
		if (!demandModel.getTargetFields(entityNum).contains("leadtime")) {
			// Lead time comes from the mapping when the demand source has one, else from the levels (0 without).
			selector.append(",0 as leadtime");
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityNum, selector.toString(),
				filters.toArray(new QFilter[0]), "");
		// Formula fields are filled first, before the match keys are built from each row.
		dataSet = dataSet.map(new BillFormulaValueTransFunc(dataSet.getRowMeta(), demandModel.getTargetExpressionMap(entityNum)));
		// flexmetricid is built from the demand match fields minus those allowed to match null;
		// allmatchfieldkey is added as an empty column and then built from all demand match
		// fields.
		List<String> flexFields = new ArrayList<>(scheme.getMatchDimension().getDemandMatchFields());
		flexFields.removeAll(scheme.getDemandNullMatchFields());
		dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(), flexFields, "entryentity.flexmetricid"));
		dataSet = dataSet.addField("''", "allmatchfieldkey");
		dataSet = dataSet.map(new MatchDimensionTransFunc(dataSet.getRowMeta(),
				scheme.getMatchDimension().getDemandMatchFields(), "allmatchfieldkey"));
		// Lead time from the inventory dimension is computed only when the scheme has inventory
		// dimension info.
		if (scheme.getInvDimensionInfo() != null) {
			dataSet = dataSet.map(new LeadTimeCalFunc(dataSet.getRowMeta(), scheme, scheme.getInvDimensionInfo().getDemandFields()));
		}
		String[] order = scheme.getDemandOrderArr();
		if (order != null && order.length > 0) {
			List<String> known = Arrays.asList(dataSet.getRowMeta().getFieldNames());
			// Order terms naming a field the data set lacks are dropped; the field is the first
			// word of the term, so "qty desc" is kept when qty exists.
			dataSet = dataSet.orderBy(Arrays.stream(order).filter(o -> known.contains(o.trim().split("\\s+")[0])).toArray(String[]::new));
		}
		// The rows are turned into plain dynamic objects held in memory for the rest of the run.
		return ORM.create().toPlainDynamicObjectCollection(dataSet);
	}

	public Map<String, List<DynamicObject>> getSupplyBillGroupedMap() {
		return supplyBillGroupedMap;
	}

	public void setSupplyBillGroupedMap(Map<String, List<DynamicObject>> supplyBillGroupedMap) {
		this.supplyBillGroupedMap = supplyBillGroupedMap;
	}

	public Map<String, List<DynamicObject>> getSupplyNullGroupedMap() {
		return supplyNullGroupedMap;
	}

	public void setSupplyNullGroupedMap(Map<String, List<DynamicObject>> supplyNullGroupedMap) {
		this.supplyNullGroupedMap = supplyNullGroupedMap;
	}

	public Map<Long, SupplyQtyInfo> getEntryId2SupplyQtyMap() {
		return entryId2SupplyQtyMap;
	}

	public void setEntryId2SupplyQtyMap(Map<Long, SupplyQtyInfo> entryId2SupplyQtyMap) {
		this.entryId2SupplyQtyMap = entryId2SupplyQtyMap;
	}

	public Map<Long, List<UnMatchInfo>> getEntryIdUnMatchMap() {
		return entryIdUnMatchMap;
	}

	public void setEntryIdUnMatchMap(Map<Long, List<UnMatchInfo>> entryIdUnMatchMap) {
		this.entryIdUnMatchMap = entryIdUnMatchMap;
	}

	public Map<String, List<DynamicObject>> getGroupedMatchMap() {
		return groupedMatchMap;
	}

	public void setGroupedMatchMap(Map<String, List<DynamicObject>> groupedMatchMap) {
		this.groupedMatchMap = groupedMatchMap;
	}

	public Set<Long> getAdviseIdSet() {
		return adviseIdSet;
	}
}
