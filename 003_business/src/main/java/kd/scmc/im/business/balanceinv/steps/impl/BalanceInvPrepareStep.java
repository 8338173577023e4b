/*
 * Runs the first step of a balance-inventory calculation. It takes the lock held in the thread's
 * BalanceInvContext and loads the enabled scheme of the balance organisation, with its models,
 * field mappings and stock-level dimension filled in. It then validates the scheme, checks that
 * the current bill type is a demand source, and checks that every must-input entry field of the
 * demand and supply bills is mapped. A failed check writes a failure into the shared stepResult
 * and returns at once, so nothing after that point is stored. When every check passes, the scheme,
 * a new match-result header carrying the calculation number, and the demand material ids go into
 * the context for later steps.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 第1步：准备参与平衡利库运算的数据
 * 校验利库方案及必录字段映射，构建匹配结果单并准备需求物料
 */
public class BalanceInvPrepareStep implements IBalanceInventoryStep{
	
	/**
	 * Value of the string enable/enabled flags that marks a referenced record as disabled; the
	 * scheme lookup filters on "1" for enabled.
	 */
	private static final String STATUS_DISABLE = "0";
	
	/**
	 * Returned by execute on every path; only buildFailStepResult changes it, so a successful run
	 * returns it as constructed.
	 */
	private StepResult stepResult = new StepResult();
	/**
	 * Per-instance map handed to BalanceInvExecuteHelper.isPropMustInput with each demand-bill
	 * entry property (the next map serves the supply bill); whatever the helper stores in it lasts
	 * as long as this step object.
	 */
	private Map<String,Boolean> demandPropMustInputMap = new HashMap<String, Boolean>();
	private Map<String,Boolean> supplyPropMustInputMap = new HashMap<String, Boolean>();
	
	@Override
	public StepResult execute() {
		// 获取上下文
		BalanceInvContext ctx = BalanceInvContext.get();
		//获取锁
		DLock lock = ctx.getLock();
		// If tryLock returns false, the step fails at once with the busy message and nothing else
		// is loaded.
		if(!lock.tryLock()) {
			String errorMsg = ResManager.loadKDString("当前利库组织正在进行平衡利库运算，请稍后再试。",
					"BalanceInvPrepareStep_0","scmc-im-business",new Object[0]);
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		
		Long schemeId = ctx.getSchemeId();
		Long balanceOrgId = ctx.getBalanceOrgId();
		// 未获取到利库方案时
		if(schemeId == null) {
			// With no scheme id, only the organisation name is read, from cache, to fill the %1$s
			// placeholder of the message.
			DynamicObject balanceOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(balanceOrgId, "bos_org", "name");
			String errorMsg = String.format(ResManager.loadKDString("未找到%1$s的利库方案，请先在利库方案中维护",
					"BalanceInvPrepareStep_1","scmc-im-business",new Object[0]), balanceOrgInfo.getString("name"));
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		
		/* 获取利库方案数据并校验 */
		DynamicObject scheme = getBalanceSchemeByBalanceOrg(balanceOrgId);
		// The scheme is looked up by the balance organisation rather than by schemeId. The check
		// returns every problem found, one per line, and any non-empty text fails the step with
		// all of them together.
		String checkMsg = getBalanceSchemeCheckMsg(scheme);
		if(!StringUtils.isEmpty(checkMsg)) {
			buildFailStepResult(checkMsg);
			return stepResult;
		}
		// 构建利库方案
		BalanceInventoryScheme balanceScheme = new BalanceInventoryScheme(scheme);
		// 设置到上下文中
		ctx.setScheme(balanceScheme);
		
		/* 判断当前单据是否在利库方案的需求参数中参与利库运算 */
		String entityNum = ctx.getEntityNum();
		// The scheme's demand data-source map must contain the bill type being run; otherwise the
		// bill's localized display name is put into the message.
		if(!balanceScheme.getDemandDsMap().containsKey(entityNum)) {
			String billName = MetadataServiceHelper.getDataEntityType(entityNum).getDisplayName().getLocaleValue();
			String errorMsg = String.format(ResManager.loadKDString("%1$s在利库方案的需求参数中未设置为参与利库利库运算，请先在利库方案中设置!",
					"BalanceInvPrepareStep_2","scmc-im-business",new Object[0]), billName);
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		
		/* 构建匹配结果信息 */
		DynamicObject matchResultInfo = buildMatchResultInfo(balanceScheme);
		
		// The header is built before this check but is stored in the context only after the check
		// passes, so a mapping failure leaves no match result in the context.
		String errorMsg = getCheckMustInputFieldMsg(balanceScheme);
		if(!StringUtils.isEmpty(errorMsg)) {
			buildFailStepResult(errorMsg);
			return stepResult;
		}
		
		/* 设置计算批号到匹配结果单头中 */
		matchResultInfo.set("calculatenum", ctx.getCalcNum());
		// 设置匹配结果信息到上下文中
		ctx.setMatchResultInfo(matchResultInfo);
		
		/* 获取需求物料id集合 */
		Set<Long> materialIdSet = BalanceInvExecuteHelper.getDemandMaterialIdSet(entityNum, balanceScheme, ctx.getBillIds());
		// 设置到上下文中去
		ctx.setMaterialIdSet(materialIdSet);
		
		// Reached only when all checks pass; stepResult is then unchanged from its initial state.
		return stepResult;
	}
	
	
	/** 获取必录字段校验未通过的信息
	 * @param balanceScheme 利库方案
	 * @return 提示信息：校验未通过的字段及映射编码，中间换行连接（校验通过，信息为空）
	 */
	private String getCheckMustInputFieldMsg(BalanceInventoryScheme balanceScheme) {
		
		// Collects one line per unmapped pair of must-input field and data source; an empty result
		// means nothing is missing, which execute treats as passing.
		StringBuilder errorMsg = new StringBuilder();
		// 需求模型
		DemandModel demandModel = balanceScheme.getDemandModel();
		// 供应模型
		SupplyModel supplyModel = balanceScheme.getSupplyModel();
		
		/* 获取平衡利库需求单的必录字段 */
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_demandbill");
		// Only fields on the entry entity "entryentity" are checked, and mapping targets are
		// compared as "entryentity.<field name>".
		EntityType entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
		Collection<IDataEntityProperty> entryProps = entryEntity.getFields().values();
		for(IDataEntityProperty prop : entryProps) {
			
			// 是否为必录字段
			boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop,demandPropMustInputMap);
			// Each must-input field is checked against every demand data source separately.
			// Example: if qty is must-input and sources A and B exist, where only A maps
			// entryentity.qty, one line is added naming B's mapping number.
			if(mustInput) {
				// 如果是必录字段，那么校验源头单据是否有映射该字段
				for(String entityNum : demandModel.getDataSourceMap().keySet()) {
					// 查询源头单据的字段配置
					Set<String> targetFields = demandModel.getTargetFields(entityNum);
					DynamicObject billFiledMap = demandModel.getBillFiledMap(entityNum);
					// 校验必录字段是否有映射
					if(!targetFields.contains("entryentity."+prop.getName())) {
						errorMsg.append(String.format(ResManager.loadKDString("平衡利库需求单中字段%1$s为必录字段，"
								+ "但通用映射（编码：%2$s）中未配置此字段的映射，请检查。","BalanceInvPrepareStep_10","scmc-im-business",new Object[0]),
								"entryentity." + prop.getName(),billFiledMap.getString("number")))
								.append("\n");
					}
				}
			}
		}
		
		/* 获取平衡利库供应单的必录字段 */
		dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_supplybill");
        // Same check for the supply bill, using the supply model's sources and the supply-side
        // map.
        entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
         entryProps = entryEntity.getFields().values();
		for(IDataEntityProperty prop : entryProps) {
			// 是否为必录字段
			boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop,supplyPropMustInputMap);
			if(mustInput) {
				// 如果是必录字段，那么校验源头单据是否有映射该字段
				for(String entityNum : supplyModel.getDataSourceMap().keySet()) {
					// 查询源头单据的字段配置
					Set<String> targetFields = supplyModel.getTargetFields(entityNum);
					DynamicObject billFiledMap = supplyModel.getBillFiledMap(entityNum);
					// 校验必录字段是否有映射
					if(!targetFields.contains("entryentity." + prop.getName())) {
						errorMsg.append(String.format(ResManager.loadKDString("平衡利库供应单中字段%1$s为必录字段，"
								+ "但通用映射（编码：%2$s）中未配置此字段的映射，请检查。","BalanceInvPrepareStep_11","scmc-im-business",new Object[0]),
								"entryentity."+prop.getName(),billFiledMap.getString("number")))
								.append("\n");
					}
				}
			}
		}
		
		// Every line ends with "\n", so a non-empty result always ends with a newline.
		return errorMsg.toString();
	}


	/** 构建匹配结果单信息
	 * @param balanceScheme 利库方案
	 * @return 匹配结果单信息
	 */
	private DynamicObject buildMatchResultInfo(BalanceInventoryScheme balanceScheme) {
		
		// Only the scheme id and creation time are set here; execute adds calculatenum after the
		// mapping check.
		DynamicObject matchResult = BusinessDataServiceHelper.newDynamicObject("im_balanceinv_matchdetail");
		
		// 利库方案
		matchResult.set("scheme", balanceScheme.getId());
		// 创建时间
		matchResult.set("createtime", TimeServiceHelper.now());
		
		return matchResult;
	}


	/** 构建准备数据时的错误结果信息
	 * @param errorMsg 错误信息
	 */
	private void buildFailStepResult(String errorMsg) {
		
		// Every failure path sets the same three values, and execute returns right after each
		// call, so a run keeps one failure message; the scheme check joins its problems into that
		// one message first.
		stepResult.setSuccess(false);
		stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
		stepResult.setDetailMsg(errorMsg);
	}
	
	/** 校验利库方案是否可用
	 * @param scheme 利库方案
	 * @return 校验未通过的提示信息，换行连接，校验通过返回空字符串
	 *  1. 库存水位、内部供应关系、库存供应策略、需求模型、供应模型是否已禁用
	 *  2. 供需匹配维度及供需模型字段映射是否已禁用
	 *  3. 供需匹配维度的字段是否都在供需模型字段映射中
	 *  4. 空值模糊匹配字段是否都在供需匹配维度映射字段中
	 *  5. 需求参数、投放参数的单据转换规则是否已删除或已禁用
	 *  6. 需求参数、供应参数的来源实体是否仍在模型的数据源中
	 */
	private String getBalanceSchemeCheckMsg(DynamicObject scheme) {
		
		// Each check keeps going after a problem, so the returned text lists every issue found,
		// each followed by a newline; an empty string means the scheme passed.
		StringBuilder msgBuilder = new StringBuilder();
			
		//  1. 库存水位
		DynamicObject invLevelInfo = scheme.getDynamicObject("invlevel");
		// The stock level is optional and is checked only when set.
		if(invLevelInfo != null) {
			String enable = invLevelInfo.getString("enable");
			if(STATUS_DISABLE.equals(enable)) {
				msgBuilder.append(String.format(ResManager.loadKDString("库存水位（编码：%1$s）已禁用，请检查。",
						"BalanceInvPrepareStep_3","scmc-im-business",new Object[0]), invLevelInfo.get("number"))).append("\n");
			}
		}
		
		// 2. 内部供应关系 3. 库存供应策略
		DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentryentity");
		// For each organisation row, a supply relation is checked only when set, while the
		// inventory strategy is checked on every row.
		for(DynamicObject orgEntry : orgEntries) {
			
			DynamicObject supplyRelationInfo = orgEntry.getDynamicObject("supplyrelation");
			DynamicObject invStrategy = orgEntry.getDynamicObject("invstrategy");
			if(supplyRelationInfo != null) {
				String enable = supplyRelationInfo.getString("enable");
				if(STATUS_DISABLE.equals(enable)) {
					msgBuilder.append(String.format(ResManager.loadKDString("内部供应关系（编码：%1$s）已禁用，请检查。",
							"BalanceInvPrepareStep_4","scmc-im-business",new Object[0]), supplyRelationInfo.get("number"))).append("\n");
				}
			}
			String enable = invStrategy.getString("enable");
			if(STATUS_DISABLE.equals(enable)) {
				msgBuilder.append(String.format(ResManager.loadKDString("库存供应策略（编码：%1$s）已禁用，请检查。","BalanceInvPrepareStep_5","scmc-im-business",new Object[0]), 
						invStrategy.get("number"))).append("\n");
			}
		}
		
		// 4. 需求模型
		DynamicObject demandModelInfo = scheme.getDynamicObject("demandmodel");
		// The models were replaced by fully loaded records in getBalanceSchemeByBalanceOrg, so
		// their enable flag and entryentityds are read from those records.
		String enable = demandModelInfo.getString("enable");
		if(STATUS_DISABLE.equals(enable)) {
			msgBuilder.append(String.format(ResManager.loadKDString("需求模型（编码：%1$s）已禁用，请检查。","BalanceInvPrepareStep_6","scmc-im-business",new Object[0]),
					demandModelInfo.get("number"))).append("\n");
		}
		
		// 供需模型映射维度
		DynamicObject matchDimension = scheme.getDynamicObject("mappingdimen");
		// The mapping dimension uses a boolean isenable, unlike the string flags compared to
		// STATUS_DISABLE.
		boolean isEnable = matchDimension.getBoolean("isenable");
		if(!isEnable) {
			msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。","BalanceInvPrepareStep_7","scmc-im-business",new Object[0]),
					matchDimension.get("number"))).append("\n");
		}
		DynamicObjectCollection matchFieldCol = matchDimension.getDynamicObjectCollection("colsmap");
		
		// 根据映射维度的目标对象确定需求单、供应单各自对应的列
		DynamicObject targetObj = matchDimension.getDynamicObject("targetobj");
		// Each colsmap row pairs a sourcebillcol with a targetobjcol, and the dimension's target
		// object decides which belongs to the demand bill. By default the demand field is in
		// sourcebillcol and the supply field in targetobjcol; when the target is
		// balanceinv_demandbill, the two are swapped.
		String demandBillField = "sourcebillcol";
		String supplyBillField = "targetobjcol";
		if(targetObj.get("number").equals("balanceinv_demandbill")) {
			demandBillField = "targetobjcol";
			supplyBillField = "sourcebillcol";
		}
		// Both lists are filled from the same rows, so position i of each holds the demand and
		// supply field of one dimension row.
		List<String> demandMatchFields = new ArrayList<>(matchFieldCol.size());
		List<String> supplyMatchFields = new ArrayList<>(matchFieldCol.size());
		for(DynamicObject matchFiledEntry : matchFieldCol) {
			String sourceFiled = matchFiledEntry.getString(demandBillField);
			String targetFiled = matchFiledEntry.getString(supplyBillField);
			demandMatchFields.add(sourceFiled);
			supplyMatchFields.add(targetFiled);
		}
		
		
		// 需求模型的供需模型字段映射
		DynamicObjectCollection modelEntries = demandModelInfo.getDynamicObjectCollection("entryentityds");
		// {单据标识,单据标识,...}
		Set<String> demandEntitySet = new HashSet<>(modelEntries.size());
		// For each demand data source, the target columns of its field mapping must include every
		// demand match field; the entity number is also recorded for the data-source check further
		// down.
		for(DynamicObject modelEntry : modelEntries) {
			
			String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
			demandEntitySet.add(entityNum);
			
			DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
			
			// isEnable变量在供需模型映射维度中声明，此处可复用
	        isEnable = billFieldMapInfo.getBoolean("isenable");
			// A disabled mapping is reported, but its columns are still checked.
			if(!isEnable) {
				msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。",
						"BalanceInvPrepareStep_7","scmc-im-business",new Object[0]), billFieldMapInfo.get("number"))).append("\n");
			}
			
			DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
			Set<String> fields = new HashSet<>(colMaps.size());
			for(DynamicObject colMap : colMaps) {
				String targetField = colMap.getString("targetobjcol");
				fields.add(targetField);
			}
			// Sources of entity msplan_invlevel skip the match-field check, though they still
			// count as model entities and their mapping's enable flag is still checked.
			if(entityNum.equals("msplan_invlevel")) {
				continue;
			}
			// Example: with demand match fields [material, warehouse] and a mapping whose targets
			// hold only material, one line names warehouse and that mapping's number.
			for(String demandMatchField : demandMatchFields) {
				if(!fields.contains(demandMatchField)) {
					// 供需匹配维度中的需求单字段必须在供需模型字段映射中
					msgBuilder.append(ResManager.loadKDString("供需匹配维度中，平衡利库需求单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。","BalanceInvPrepareStep_16","scmc-im-business",new Object[] {demandMatchField,billFieldMapInfo.get("number")})).append("\n");
				}
			}
		}
		
		// 供应模型
		DynamicObject supplyModelInfo = scheme.getDynamicObject("supplymodel");
		enable = supplyModelInfo.getString("enable");
		if(STATUS_DISABLE.equals(enable)) {
			msgBuilder.append(String.format(ResManager.loadKDString("供应模型（编码：%1$s）已禁用，请检查。",
					"BalanceInvPrepareStep_8","scmc-im-business",new Object[0]), supplyModelInfo.get("number"))).append("\n");
		}
		
		// 供应模型的供需模型字段映射
		modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
		// {单据标识,单据标识,...}
		Set<String> supplyEntitySet = new HashSet<>(modelEntries.size());
		// Mirrors the demand loop, using the supply model entries and the supply-side match
		// fields.
		for(DynamicObject modelEntry : modelEntries) {
			
			String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
			supplyEntitySet.add(entityNum);
			DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
			
			// isEnable变量在供需模型映射维度中声明，此处可复用
	        isEnable = billFieldMapInfo.getBoolean("isenable");
			if(!isEnable) {
				msgBuilder.append(String.format(ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。",
						"BalanceInvPrepareStep_7","scmc-im-business",new Object[0]), billFieldMapInfo.get("number"))).append("\n");
			}
			
			DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
			Set<String> fields = new HashSet<>(colMaps.size());
			for(DynamicObject colMap : colMaps) {
				String targetField = colMap.getString("targetobjcol");
				fields.add(targetField);
			}
			if(entityNum.equals("msplan_invlevel")) {
				continue;
			}
			for(String supplyMatchField : supplyMatchFields) {
				if(!fields.contains(supplyMatchField)) {
					// 供需匹配维度中的供应单字段必须在供需模型字段映射中
					msgBuilder.append(ResManager.loadKDString("供需匹配维度中，平衡利库供应单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。","BalanceInvPrepareStep_17","scmc-im-business",new Object[] {supplyMatchField,billFieldMapInfo.get("number")})).append("\n");
				}
			}
		}
		
		// 空值模糊匹配字段
		DynamicObjectCollection entries = scheme.getDynamicObjectCollection("matchentry");
		
		// Each fuzzy-match row must use a demand key found among the demand match fields and a
		// supply key found among the supply match fields; each side is reported on its own.
		for(DynamicObject entry : entries) {
			
			// 需求
			String demandFieldKey = entry.getString("demandfieldkey");
			// 供应
			String supplyFieldKey = entry.getString("supplyfieldkey");
			
			if(!demandMatchFields.contains(demandFieldKey)) {
				msgBuilder.append(ResManager.loadKDString("空值模糊匹配字段中，平衡利库需求单据的字段“{0}”，必须包含在供需匹配维度映射字段中。","BalanceInvPrepareStep_18","scmc-im-business",new Object[] {demandFieldKey})).append("\n");
			}
			if(!supplyMatchFields.contains(supplyFieldKey)) {
				msgBuilder.append(ResManager.loadKDString("空值模糊匹配字段中，平衡利库供应单据的字段“{0}”，必须包含在供需匹配维度映射字段中。","BalanceInvPrepareStep_19","scmc-im-business",new Object[] {supplyFieldKey})).append("\n");
			}
		}
		
		DynamicObjectCollection demandSrcEntries = scheme.getDynamicObjectCollection("demandsrcentry");
        // seq counts every row, including rows that stop early, so it matches the 1-based row
        // number shown to the user.
        int seq = 0;
		for(DynamicObject demandSrcEntry : demandSrcEntries) {
			
            seq++;
			
			DynamicObject botpInfo = demandSrcEntry.getDynamicObject("demoutputbotp");
			// A missing conversion rule is reported by row number, since it has no number to read,
			// and that row's source entity is then not checked.
			if(botpInfo == null) {
				msgBuilder.append(String.format(ResManager.loadKDString("需求参数的需求数据来源第%1$s行，生成输出结果单据转换规则已被删除，请检查。",
						"BalanceInvPrepareStep_12","scmc-im-business",new Object[0]),seq)).append("\n");
				continue;
			}
			String enabled = botpInfo.getString("enabled");
			if(STATUS_DISABLE.equals(enabled)) {
				msgBuilder.append(String.format(ResManager.loadKDString("单据转换规则（编码：%1$s）已禁用，请检查。",
						"BalanceInvPrepareStep_9","scmc-im-business",new Object[0]),botpInfo.get("number"))).append("\n");
			}
			
			DynamicObject entityInfo = demandSrcEntry.getDynamicObject("demandsrc");
			// Source entities listed in the demand parameters must still be data sources of the
			// demand model, compared by entity number.
			if(!demandEntitySet.contains(entityInfo.getString("number"))) {
				msgBuilder.append(String.format(ResManager.loadKDString("需求参数的需求数据来源中需求来源实体-%1$s"
						+ "，已从需求模型的需求数据源配置中删除，请检查。",
						"BalanceInvPrepareStep_14","scmc-im-business",new Object[0]),entityInfo.getString("name"))).append("\n");
			}
		}
		
		DynamicObjectCollection supplySrcEntries = scheme.getDynamicObjectCollection("supplysrcentry");
		for(DynamicObject supplySrcEntry : supplySrcEntries) {
			DynamicObject entityInfo = supplySrcEntry.getDynamicObject("supplysrc");
			// Supply source entities are compared against the supply model's data sources
			// collected above.
			if(!supplyEntitySet.contains(entityInfo.getString("number"))) {
				msgBuilder.append(String.format(ResManager.loadKDString("供应参数的供应数据来源中供应来源实体-%1$s" +
						"，已从需求模型的需求数据源配置中删除，请检查。",
						"BalanceInvPrepareStep_15","scmc-im-business",new Object[0]),entityInfo.getString("name"))).append("\n");
			}
		}
		
		// 设置了自动投放的单据，需要校验单据转换规则
		DynamicObjectCollection outPutEntries = scheme.getDynamicObjectCollection("autoputparamentry");
		// seq is reset and counts up before the autoput test, so row numbers in messages also
		// count rows without automatic output.
		seq = 0;
		for(DynamicObject outPutEntry : outPutEntries) {
			
            seq++;
			
			boolean autoOutPut = outPutEntry.getBoolean("autoput");
			// Only rows with automatic output turned on need a valid conversion rule.
			if(!autoOutPut) {
				continue;
			}
			DynamicObject botpInfo = outPutEntry.getDynamicObject("autoputbotp");
			if(botpInfo == null) {
				msgBuilder.append(String.format(ResManager.loadKDString("投放参数第%1$s行单据转换规则已被删除，请检查。",
						"BalanceInvPrepareStep_13","scmc-im-business",new Object[0]),seq)).append("\n");
				continue;
			}
			String enabled = botpInfo.getString("enabled");
			if(STATUS_DISABLE.equals(enabled)) {
				msgBuilder.append(String.format(ResManager.loadKDString("单据转换规则（编码：%1$s）已禁用，请检查。",
						"BalanceInvPrepareStep_9","scmc-im-business",new Object[0]),botpInfo.get("number"))).append("\n");
			}
		}
		
		return msgBuilder.toString();
	}

	/** 根据利库组织查询利库方案
	 * @param planOrgId 利库组织id
	 * @return 利库方案信息，未找到时返回null
	 */
	private DynamicObject getBalanceSchemeByBalanceOrg(Long planOrgId) {
		
		// Only a scheme for this organisation whose enable is "1" is loaded; null is returned when
		// none matches.
		QFilter[] filterArr = new QFilter("balanceinvorg", "=", planOrgId)
				.and("enable","=","1").toArray();
		// 获取利库方案
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("balanceinv_scheme", filterArr);
		
		if(scheme == null) {
			return null;
		}
		// 需求模型
		DynamicObject demandModel = BusinessDataServiceHelper.loadSingle(scheme.getDynamicObject("demandmodel").getLong("id"), 
				"balanceinv_register");
		// The demand and supply model references are replaced with full balanceinv_register
		// records, so the checks and BalanceInventoryScheme can read their entries and mappings.
		scheme.set("demandmodel", demandModel);
		// 供应模型
		DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle(scheme.getDynamicObject("supplymodel").getLong("id"),
				"balanceinv_register");
		scheme.set("supplymodel", supplyModel);
		// 查询库存维度
		if(scheme.getDynamicObject("invlevel") != null) {
			
			// When a stock level is set, its dimension is replaced with the full
			// msplan_plan_dimension record.
			DynamicObject invDimensionInfo = BusinessDataServiceHelper.loadSingle(
					scheme.getDynamicObject("invlevel").getDynamicObject("dimension").getLong("id"),"msplan_plan_dimension");
			scheme.getDynamicObject("invlevel").set("dimension",invDimensionInfo);
		}
		
		// 查询字段映射
		Set<Long> filedMapIdSet = new HashSet<>();
		// Mapping ids from both models go into one set, so a mapping shared by several entries is
		// loaded once, in the single cache query below.
		DynamicObjectCollection demandEntries = demandModel.getDynamicObjectCollection("entryentityds");
		for(DynamicObject entry : demandEntries) {
			filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
		}
		DynamicObjectCollection supplyEntries = supplyModel.getDynamicObjectCollection("entryentityds");
		for(DynamicObject entry : supplyEntries) {
			filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
		}
		
		// 根据字段映射id查询完整的字段映射，并设置到利库模型中
		Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache(filedMapIdSet.toArray(), 
				"sbs_billfieldmapping");
		// Each entry's billfieldmap reference is swapped for the full sbs_billfieldmapping record,
		// whose colsmap and isenable the checks read.
		for(DynamicObject demandEntry : demandEntries) {
			long fieldMapId = demandEntry.getDynamicObject("billfieldmap").getLong("id");
			demandEntry.set("billfieldmap",fieldMap.get(fieldMapId));
		}
		for(DynamicObject supplyEntry : supplyEntries) {
			long fieldMapId = supplyEntry.getDynamicObject("billfieldmap").getLong("id");
			supplyEntry.set("billfieldmap",fieldMap.get(fieldMapId));
		}
		return scheme;
	}
}
