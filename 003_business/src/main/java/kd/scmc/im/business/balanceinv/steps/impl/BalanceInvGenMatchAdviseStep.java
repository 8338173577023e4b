/*
 * Turns demand and supply match results into saved stock-usage advise bills, then reserves real
 * inventory for them. For each group of matches in the context, every match becomes a selected
 * demand-entry row, and a conversion rule builds advise bills from those rows. Each advise's
 * entries are then split per supply inventory org and warehouse, and the matches are stamped with
 * the advise id and entry seq. Each group is saved in its own new transaction, the stamped ids are
 * swapped for bill numbers, and successful real-inventory matches are gathered for one reserve
 * call per demand bill type. Counters, the error buffer and the org cache are instance state
 * shared by all groups, so one instance serves one run.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SumMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
* @desc 根据供需匹配结果信息，生成利库建议，反写匹配结果，串预留，返回利库建议id,供后续步骤使用
* 1、从上下文获取按需求分组的匹配结果信息及利库方案。
* 2、从利库方案获取利库建议目标单据及需求单对应的转换规则id。
* 3、迭代分组信息，将匹配结果信息根据需求分录分组，并生成ListSelectedRow信息。
* 4、根据利库建议目标单据、需求单、转换规则和ListSelectedRow调用BOTP服务生成目标单据。
* 5、设置目标单据相关信息，并按供应组织、供应仓库拆分分录。
* 6、保存利库建议，反写供需匹配结果信息，并收集保存成功且供应方为实际库存的匹配信息。
* 7、预留。
* 8、设置步骤执行概况信息。
*
 **/
public class BalanceInvGenMatchAdviseStep implements IBalanceInventoryStep {

	private Log logger = LogFactory.getLog(this.getClass().getName());
	/**
	 * Returned by execute; its result flag is set to error only when stepErrorMsg holds text after
	 * all groups are done.
	 */
	private StepResult stepResult = new StepResult();
	/**
	 * Demand org id to inventory org id, handed to getDemandInvOrg for every entry that lacks an
	 * inventory org and kept for the life of this instance.
	 */
	private Map<Long, Long> demandOrgCache = new HashMap<>();
	/**
	 * Gathers conversion, save and reserve errors from every group; any content marks the step as
	 * failed and is appended to the detail message.
	 */
	private StringBuilder stepErrorMsg = new StringBuilder();

	private static final String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvGenMatchAdviseStep";
	// 领料建议
	int matReqCount = 0;
	// VMI领料
	int vmiReqCount = 0;
	// 调拨
	int transCount = 0;
	// VMI调拨
	int vmiTransCount = 0;

	@Override
	public StepResult execute() {
		// Reads the grouped matches and scheme, generates the advises, adds their ids to the
		// context set and then empties the grouped map so these matches are not left in the
		// context.
		BalanceInvContext ctx = BalanceInvContext.get();
		Map<String, List<DynamicObject>> groupedMatchMap = ctx.getGroupedMatchMap();
		BalanceInventoryScheme balanceScheme = ctx.getScheme();
		Set<Long> adviseIdSet = genMatchedBalanceAdvise(groupedMatchMap, balanceScheme);
		ctx.getAdviseIdSet().addAll(adviseIdSet);
		ctx.getGroupedMatchMap().clear();
		return stepResult;
	}

	/**
	 *
	 * 生成匹配的利库建议
	 *
	 * @param groupedMatchMap
	 * @param balanceScheme
	 */
	private Set<Long> genMatchedBalanceAdvise(Map<String, List<DynamicObject>> groupedMatchMap,
			BalanceInventoryScheme balanceScheme) {
		// Entity that conversion produces; every group converts into this one target.
		String outPutResultEntity = balanceScheme.getDemandModel().getOutPutResultEntity();
		Set<Long> adviseIdSet = new HashSet<>();
		List<DynamicObject> reserveMatchInfoList = new ArrayList<>(16);
		for (List<DynamicObject> matchInfoList : groupedMatchMap.values()) {
			if (matchInfoList == null || matchInfoList.isEmpty()) {
				continue;
			}
			// The first match decides the demand bill type, and so the conversion rule and entry
			// field, for the whole group.
			DynamicObject topMatchInfoEntry = matchInfoList.get(0);
			String demandSrcBillEntityNum = topMatchInfoEntry.getString("demandbilltype");
			String botpRuleId = (String) balanceScheme.getDemandDsMap().get(demandSrcBillEntityNum);
			String demandEntryField = BalanceInvExecuteHelper.getDemandEntryField(demandSrcBillEntityNum, balanceScheme);
			// One row per match, so a demand entry matched against several supplies appears in
			// several rows.
			List<ListSelectedRow> rowList = new ArrayList<>(matchInfoList.size());
			// 分组方案： splitMap以需求分录id为key ,值为 每个分组的合计信息（SumMatchInfo）
			Map<Long, SumMatchInfo> splitMap = new HashMap<>();
			for (DynamicObject matchInfo : matchInfoList) {
				// Example: matches for entry 100 from org1/wh1 qty 30 and from org2/wh2 qty 20
				// both land in one SumMatchInfo, which keeps them as two groups that later become
				// two advise entries.
				Long entryID = matchInfo.getLong("demandentryid");
				if (!splitMap.containsKey(entryID)) {
					SumMatchInfo sumMatchInfo = new SumMatchInfo();
					sumMatchInfo.setGroup("supplyinvorg", "supplywarehouse");
					sumMatchInfo.setSum("matchbaseqty");
					splitMap.put(entryID, sumMatchInfo);
				}
				SumMatchInfo data = splitMap.get(entryID);
				// 分组
				data.addMatchResultInfo(matchInfo);
				// 构建选中行信息
				ListSelectedRow selectedRow = buildListSelectedRow(demandEntryField, matchInfo);
				rowList.add(selectedRow);
			}
			// Conversion errors are recorded inside convertAdvise; the group still goes on with
			// whatever advises come back.
			List<DynamicObject> balanceAdviseList = convertAdvise(outPutResultEntity, demandSrcBillEntityNum,
					botpRuleId, rowList);

			for (DynamicObject balanceAdvise : balanceAdviseList) {
				// 返回结果单id
				adviseIdSet.add(balanceAdvise.getLong("id"));
				// 拆分逻辑中需要设置目标单据相关字段
				handleAfterMatchAdviseConvert(topMatchInfoEntry, balanceAdvise, balanceScheme, splitMap);
				countAdviseType(balanceAdvise);
			}

			// 保存利库建议，串联保存结果单id
			List<DynamicObject> needReserveInfos = saveAdviseAndGetReserveInfos(matchInfoList, balanceAdviseList);
			reserveMatchInfoList.addAll(needReserveInfos);
		}
		// 收集利库建议结果，预留
		doReserve(balanceScheme, reserveMatchInfoList);
		String detailMsg = buildDetailMsg();
		if (!StringUtils.isEmpty(stepErrorMsg.toString())) {
			stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_E);
		}
		stepResult.setDetailMsg(detailMsg);
		// Processed count is the sum of the four advise types; an advise whose type is none of B,
		// C, D or E is not counted.
		stepResult.setProcessData(matReqCount + vmiReqCount + transCount + vmiTransCount);
		return adviseIdSet;
	}

	/**
	 *
	 * 步骤执行情况信息
	 *
	 */
	private String buildDetailMsg() {
		// Four count lines, each ending in a newline, followed by every collected error.
		StringBuilder detailMsg = new StringBuilder();
		detailMsg
				.append(String.format(
						ResManager.loadKDString("生成的领料建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_4", "scmc-im-business"), matReqCount))
				.append("\n");
		detailMsg
				.append(String.format(
						ResManager.loadKDString("生成的VMI领料建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_5", "scmc-im-business"), vmiReqCount))
				.append("\n");
		detailMsg.append(String.format(
				ResManager.loadKDString("生成的调拨建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_6", "scmc-im-business"), transCount))
				.append("\n");
		detailMsg.append(String.format(
				ResManager.loadKDString("生成的VMI调拨建议数量：%1$s条。", "BalanceInvGenMatchAdviseStep_7", "scmc-im-business"), vmiTransCount))
				.append("\n");
		detailMsg.append(stepErrorMsg);
		return detailMsg.toString();
	}

	/**
	 *
	 * 1、借用了BOTP转换单据api方法 2、错误信息聚合处理
	 *
	 * @param targetEntity
	 * @param sourceEntity
	 * @param botpRuleId
	 * @param rowList
	 */
	// 生成结果单
	private List<DynamicObject> convertAdvise(String targetEntity, String sourceEntity, String botpRuleId,
			List<ListSelectedRow> rowList) {
		ConvertOperationResult covertResult = BalanceInvExecuteHelper.convertBill(sourceEntity, targetEntity, rowList,
				botpRuleId, false);
		// A failed conversion only adds to the error text; it does not stop the step.
		if (!covertResult.isSuccess()) {
			stepErrorMsg.append(ResManager.loadKDString("利库建议", "BalanceInvGenMatchAdviseStep_0", "scmc-im-business"))
					.append(ResManager.loadKDString("转换失败：", "BalanceInvGenMatchAdviseStep_1", "scmc-im-business")).append("\n");
			stepErrorMsg.append(BalanceInvExecuteHelper.getConvertErrorMsg(covertResult));
		}
		MainEntityType balanceAdviseEntity = EntityMetadataCache.getDataEntityType(targetEntity);
		// References on the converted objects are loaded through BusinessDataServiceHelper before
		// they are returned.
		List<DynamicObject> balanceAdviseList = covertResult.loadTargetDataObjects(
		(objects, dataEntityType) -> BusinessDataServiceHelper.loadRefence(objects, dataEntityType), balanceAdviseEntity);
		return balanceAdviseList;
	}

	/**
	 *
	 * 构建ListSelectedRow选中行信息
	 *
	 * @param demandEntryField
	 * @param matchInfo
	 */
	private ListSelectedRow buildListSelectedRow(String demandEntryField, DynamicObject matchInfo) {
		ListSelectedRow selectedRow = new ListSelectedRow();
		// Points the conversion at the demand bill by id and number, and at the exact entry by the
		// scheme's entry field and entry id.
		selectedRow.setPrimaryKeyValue(matchInfo.getLong("demandbillid"));
		selectedRow.setBillNo(matchInfo.getString("demandbillno"));
		selectedRow.setEntryEntityKey(demandEntryField);
		selectedRow.setEntryPrimaryKeyValue(matchInfo.getLong("demandentryid"));
		return selectedRow;
	}

	/**
	 *
	 * 统计利库建议类型
	 *
	 * @param balanceAdvise
	 */
	private void countAdviseType(DynamicObject balanceAdvise) {
		String adviseType = balanceAdvise.getString("advicetype");
		// Counts by the type set in handleAfterMatchAdviseConvert: B material request, C VMI
		// request, E transfer, D VMI transfer.
		switch (adviseType) {
		case "B":
			matReqCount++;
			break;
		case "C":
			vmiReqCount++;
			break;
		case "E":
			transCount++;
			break;
		case "D":
			vmiTransCount++;
			break;
		default:
			break;
		}
	}

	/**
	 *
	 * 保存利库建议单据，并串联保存单据的编码到匹配结果上
	 *
	 * @param matchInfoList
	 * @param balanceAdviseList
	 */
	private List<DynamicObject> saveAdviseAndGetReserveInfos(List<DynamicObject> matchInfoList,
			List<DynamicObject> balanceAdviseList) {
		List<DynamicObject> reserveMatchInfoList = new ArrayList<>();
		// requiresNew gives each group its own transaction, so one group's rollback leaves advises
		// saved by other groups in place.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				OperationResult result = SaveServiceHelper.saveOperate("im_balanceinv_advice",
						balanceAdviseList.toArray(new DynamicObject[] {}), OperateOption.create());
				// Keys are the advise ids (pk values); handleAfterMatchAdviseConvert stored them in
				// invadvice as text, so the lookup below turns the text back into the id.
				Map<Object, String> billNos = result.getBillNos();
				Map<String, String> errorMap = null;
				// Errors are keyed by advise id so each match can pick up the message for its own
				// advise.
				if (!result.isSuccess()) {
					List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
					errorMap = BalanceInvExecuteHelper.getOperateErrorMsg(allErrorOrValidateInfo);
				}
				for (DynamicObject matchInfo : matchInfoList) {
					if (!result.isSuccess() && errorMap != null) {
						// On failure the message is also written to the match's extrainfo, not
						// only to the step errors.
						String errMsg = errorMap.get(matchInfo.get("invadvice"));
						if (!StringUtils.isEmpty(errMsg)) {
							errMsg = ResManager.loadKDString("利库建议保存失败：", "BalanceInvGenMatchAdviseStep_2", "scmc-im-business") + "\n" + errMsg;
							stepErrorMsg.append(errMsg).append("\n");
							matchInfo.set("extrainfo", errMsg);
						}
					}
					// 利库建议号
					String adviseId = matchInfo.getString("invadvice");
					// Example: invadvice "123" becomes the bill number saved for advise 123; if
					// the save returned no number for it, the lookup yields null.
					matchInfo.set("invadvice", adviseId == null ? null : billNos.get(Long.valueOf(adviseId)));
					// Matches may reserve only when the whole group saved successfully and their
					// supply is real inventory.
					if (result.isSuccess() && matchInfo.get("supplybilltype").equals("im_inv_realbalance")) {
						reserveMatchInfoList.add(matchInfo);
					}
				}
			}catch(Exception e) {
				txHandle.markRollback();
				// The group's advises are undone: none of its matches may reserve or name one.
				reserveMatchInfoList.clear();
				for (DynamicObject matchInfo : matchInfoList) {
					matchInfo.set("invadvice", null);
				}
				stepErrorMsg.append(ResManager.loadKDString("利库建议保存失败：", "BalanceInvGenMatchAdviseStep_2", "scmc-im-business"))
				.append("\n");
				stepErrorMsg.append(BalanceInvExecuteHelper.getExceptionMessage(e));
			}
		} 
		return reserveMatchInfoList;
	}

	/**
	 *
	 * 生成预留
	 *
	 * @param balanceScheme
	 * @param reserveMatchInfoList
	 */
	private void doReserve(BalanceInventoryScheme balanceScheme, List<DynamicObject> reserveMatchInfoList) {
		// One reserve call per demand bill type, since the entry field and source lookup depend on
		// it.
		Map<String, List<DynamicObject>> groupedByEntity = reserveMatchInfoList.stream()
				.collect(Collectors.groupingBy(e -> e.getString("demandbilltype"),
						Collectors.<DynamicObject>toList()));
		for (Map.Entry<String, List<DynamicObject>> matchInfoEntry : groupedByEntity.entrySet()) {
			String demandEntityNum = matchInfoEntry.getKey();
			List<DynamicObject> matchInfoList = matchInfoEntry.getValue();
			List<Long> billIdList = new ArrayList<>(matchInfoList.size());
			List<Long> entryIdList = new ArrayList<>(matchInfoList.size());
			for (DynamicObject matchInfo : matchInfoList) {
				billIdList.add(matchInfo.getLong("demandbillid"));
				entryIdList.add(matchInfo.getLong("demandentryid"));
			}
			String entryField = BalanceInvExecuteHelper.getDemandEntryField(demandEntityNum, balanceScheme);
			// Looks up the source rows behind each demand entry so a reserve can target the source
			// bill where one exists.
			Map<String, Map<Long, Map<String, Object>>> entryBFRowIdMap = BalanceInvExecuteHelper
					.getEntryBFRowIdMap(demandEntityNum, entryField, billIdList, entryIdList);
			Map<Long, Map<String, Object>> entryIdSourceMap = entryBFRowIdMap.get(demandEntityNum);
			List<Map<String, Object>> reserveParamList = new ArrayList<>(matchInfoList.size());

			for (DynamicObject matchInfo : matchInfoList) {
				Map<String, Object> paramMap = buildReserveParam(matchInfo, entryIdSourceMap);
				reserveParamList.add(paramMap);
			}
			if (!reserveParamList.isEmpty()) {
				Map reserveResult = invokeReserveService(demandEntityNum, reserveParamList);
				// Only an explicit false counts as failure; a reply without a success flag adds no
				// error.
				if (Boolean.FALSE.equals(reserveResult.get("success"))) {
					stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceInvGenMatchAdviseStep_3", "scmc-im-business"))
							.append("\n");
					stepErrorMsg.append(reserveResult.get("errMsg")).append("\n");

				}
			}
		}
	}

	/**
	 *
	 * 调用预留接口
	 *
	 * @param demandEntityNum
	 * @param reserveParamList
	 * @return key=errMsg, value:错误信息; key=success,value:成功标志
	 */
	private Map invokeReserveService(String demandEntityNum, List<Map<String, Object>> reserveParamList) {
		logger.info("传递给预留接口参数为：" + reserveParamList);
		// The supply entity is always im_inv_realbalance, matching the filter used when the
		// matches were collected.
		String resultJson = (String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
				"ReserveService", "reserveBatchFree",
				new Object[] { "im_inv_realbalance", demandEntityNum, false, reserveParamList });
		logger.info("给预留接口返回结果为：" + resultJson);
		// The JSON reply is parsed into a plain map that is read by its success and errMsg keys.
		return (Map) SerializationUtils.fromJsonString(resultJson, Map.class);
	}

	/**
	 *
	 * 构建预留参数:存在源单信息时使用源单的单据、分录及序号
	 *
	 * @param matchInfo
	 * @param entryIdSourceMap
	 */
	private Map<String, Object> buildReserveParam(DynamicObject matchInfo,
			Map<Long, Map<String, Object>> entryIdSourceMap) {
		Map<String, Object> paramMap = new HashMap<>();
		Object billId = matchInfo.get("demandbillid");
		Object entryId = matchInfo.get("demandentryid");
		Object seq = matchInfo.get("demandbillseq");
		// Example: a demand entry whose source row is bill 7, entry 70, seq 2 reserves against
		// 7/70/2; without a source row the demand bill's own id, entry and seq are sent.
		if (entryIdSourceMap != null && entryIdSourceMap.get(entryId) != null) {
			Map<String, Object> sourceInfoMap = entryIdSourceMap.get(entryId);
			billId = sourceInfoMap.get("id");
			entryId = sourceInfoMap.get("entryid");
			seq = sourceInfoMap.get("seq");
		}
		paramMap.put("billId", billId);
		paramMap.put("billEntryId", entryId);
		paramMap.put("billEntrySeq", seq);
		// Supply side and quantities always come from the match itself, whichever bill the demand
		// side points to.
		paramMap.put("invId", matchInfo.get("supplybillid"));
		paramMap.put("invEntryId", matchInfo.get("supplybillentryid"));
		paramMap.put("baseQty", matchInfo.get("matchbaseqty"));
		paramMap.put("qty", matchInfo.get("matchqty"));
		paramMap.put("qty2nd", matchInfo.get("matchqty2nd"));
		paramMap.put("org", matchInfo.get("supplyinvorg"));
		paramMap.put("material", matchInfo.get("materiel"));
		paramMap.put("isPredict", false);
		return paramMap;
	}

	/**
	 *
	 * 1、合计处理 2、目标单据设置关联信息（平衡库存计算方案，顶层需求信息，库存组织）
	 *
	 * @param matchInfoEntry
	 * @param balanceAdvise
	 */
	private void handleAfterMatchAdviseConvert(DynamicObject matchInfoEntry, DynamicObject balanceAdvise,
			BalanceInventoryScheme balanceScheme, Map<Long, SumMatchInfo> splitMap) {
		ORM orm = ORM.create();
		// Stamps the run's calculation number and the scheme on the advise.
		String calculateNum = BalanceInvContext.get().getCalcNum();
		balanceAdvise.set("calculatenum", calculateNum);
		// 平衡库存计算方案
		balanceAdvise.set("balanceinvscheme",
				orm.newDynamicObject("balanceinv_scheme", balanceScheme.getId()));
		// 根据供应类型设置建议类型
		balanceAdvise.set("advicetype", getBalanceAdviseType(matchInfoEntry));
		String supplyType = matchInfoEntry.getString("supplytype");
		// For VMI supply types C and D the match's supplyorg id is set as a supplier; otherwise it
		// is set as an organization.
		if ("C".equals(supplyType) || "D".equals(supplyType)) {
			// VMI领料，VMI调拨设置供应商
			balanceAdvise.set("supplier",
					orm.newDynamicObject("bd_supplier", matchInfoEntry.getLong("supplyorg")));
		} else {
			// 领料建议，调拨建议默认设置供应组织
			balanceAdvise.set("supplyorg",
					orm.newDynamicObject("bos_org", matchInfoEntry.getLong("supplyorg")));
		}
		// 利库建议分录根据供应组织、供应仓库分组可能会拆分
		DynamicObjectCollection entries = balanceAdvise.getDynamicObjectCollection("entryentity");
		// Clones are collected here and appended after the loop, so the loop walks only the
		// entries produced by conversion.
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType("bos_org");
		MainEntityType warehouseEntityType = MetadataServiceHelper.getDataEntityType("bd_warehouse");
		// seq counts in processing order across originals and clones: with entries A and B where A
		// has two groups, A gets 1, its clone 2 and B 3, though the clone sits last in the
		// collection.
		int seq = 0;
		for (DynamicObject entry : entries) {
			seq++;
			// 设置需求库存组织
			DynamicObject demandInvOrg = entry.getDynamicObject("invorg");
			// Fills the inventory org from the demand org only when conversion left it empty.
			if (demandInvOrg == null) {
				Long demandInvOrgId = BalanceInvExecuteHelper.getDemandInvOrg(entry.get("demandorg"),
						demandOrgCache);
				if (demandInvOrgId != null) {
					entry.set("invorg", new DynamicObject(orgEntityType, demandInvOrgId));
				}
			}
			long demandSrcEntryId = entry.getLong("demandbillentryid");
			// Groups built for this demand entry in genMatchedBalanceAdvise.
			SumMatchInfo sumMatchInfo = splitMap.get(demandSrcEntryId);
			int i = 0;
			// 第二个分组起复制分录
			for (Map<String, Object> sumMatchInfoEntry : sumMatchInfo.getGroupedCollection()) {
				// The first group reuses the converted entry; each later group gets a clone of the
				// previous entry, overwritten with its own totals.
				if (i > 0) {
					seq++;
					entry = (DynamicObject) OrmUtils.clone(entry, false, true);
					entry.setParent(balanceAdvise);
					newEntries.add(entry);
				}
				// Quantity is the group's summed matchbaseqty, e.g. 30 for org1/wh1 and 20 for
				// org2/wh2 in the earlier example.
				entry.set("baseqty", sumMatchInfoEntry.get("matchbaseqty"));
				// 剩余可建议数量默认设置为匹配基本数量
				entry.set("remaininbaseqty", sumMatchInfoEntry.get("matchbaseqty"));
				entry.set("supplyinvorg", new DynamicObject(orgEntityType, sumMatchInfoEntry.get("supplyinvorg")));
				entry.set("supplywarehouse", new DynamicObject(warehouseEntityType,
						sumMatchInfoEntry.get("supplywarehouse")));
				for (DynamicObject matchResultEntry : (List<DynamicObject>) sumMatchInfoEntry
						.get("resultList")) {
					// Every match in the group records the entry seq and the advise id as text,
					// tying it to this exact entry.
					matchResultEntry.set("invadviceseq", seq);
					matchResultEntry.set("invadvice", balanceAdvise.getString("id"));
				}
				entry.set("seq", seq);
				i++;
			}
		}
		entries.addAll(newEntries);
	}

	/**
	 *
	 * 供应类型与建议类型间的映射
	 *
	 * @param matchResultEntryInfo
	 */
	private String getBalanceAdviseType(DynamicObject matchResultEntryInfo) {
		// Supply type maps to advise type A to B, B to E, C to C and D to D; any other value falls
		// back to B.
		String adviseType = "B";
		String supplyType = matchResultEntryInfo.getString("supplytype");
		switch (supplyType) {
			case "C":
				adviseType = "C";
				break;
			case "D":
				adviseType = "D";
				break;
			case "A":
				adviseType = "B";
				break;
			case "B":
				adviseType = "E";
				break;
			default:
				break;
		}
		return adviseType;
	}
}
