/*
 * After advice bills are saved, reserves planned incoming stock for each advice entry of type A
 * that has no reserve record yet. Entries already listed in msmod_reserve_record are filtered out,
 * and the rest are matched to their source rows grouped by source entity. One batch call per
 * source entity then goes to the remote reserve service. A reported failure raises a business
 * exception carrying the service's message.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;

/**
 * @Description 库存平衡方案计算结果保存动作插件
 */
public class BalanceAdviseSaveOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(BalanceAdviseSaveOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// advicetype must be loaded because afterExecuteOperationTransaction filters on it.
		e.getFieldKeys().add("advicetype");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only bills whose advice type is A are passed on. An empty set makes reservePreIn return
		// at once.
		Set<Long> adviseIdSet = Arrays.stream(dataEntities)
				.filter(data -> data.getString("advicetype").equals("A"))
				.map(data -> data.getLong("id"))
				.collect(Collectors.toSet());
		reservePreIn(adviseIdSet);
	}


	private void reservePreIn(Set<Long> adviseIdSet) {
		if(adviseIdSet == null || adviseIdSet.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("bal_id", "in", adviseIdSet);
		// Reserve records point at advice entries through bal_entryid. Collecting those ids lets
		// the next query leave out entries that are already reserved.
		DynamicObjectCollection reservedAdvise = QueryServiceHelper.query("msmod_reserve_record", "bal_entryid", filter.toArray());
		Set<Long> reservedEntryIds = reservedAdvise.stream()
				.map(adviseInfo1 -> adviseInfo1.getLong("bal_entryid"))
				.collect(Collectors.toSet());
		
		// 排除已有预留记录的分录
		filter = new QFilter("id", "in", adviseIdSet)
				.and("advicetype", "=", "A");
		// The not in clause is added only when some entries are already reserved, so an empty id
		// set never reaches that filter.
		if(reservedEntryIds != null && !reservedEntryIds.isEmpty()) {
			filter = filter.and(new QFilter("entryentity.id", "not in", reservedEntryIds));
		}
		StringBuilder selectorBuilder = new StringBuilder();
		selectorBuilder.append("id,entryentity.id,entryentity.material,entryentity.baseqty");
		// The query returns one flat row per entry, holding bill id, entry id, material and base
		// quantity. For example, two bills with three entries each give six rows.
		DynamicObjectCollection adviseCol = QueryServiceHelper.query(this.getClass().getName(),
				"im_balanceinv_advice", selectorBuilder.toString(), filter.toArray(), "");
		if(adviseCol == null || adviseCol.isEmpty()) {
			return;
		}
		
		// Keyed by entry id, so each source row returned below can be matched back to its advice
		// entry.
		Map<Long, DynamicObject> entry2ObjMap = new HashMap<Long, DynamicObject>();
		for(DynamicObject adviseInfo : adviseCol) {
			entry2ObjMap.put(adviseInfo.getLong("entryentity.id"), adviseInfo);
		}
		
		List<Long> billIdList = new ArrayList<Long>(adviseCol.size());
		List<Long> entryIdList = new ArrayList<Long>(adviseCol.size());
		for(DynamicObject adviseInfo : adviseCol) {
			billIdList.add(adviseInfo.getLong("id"));
			entryIdList.add(adviseInfo.getLong("entryentity.id"));
		}
		// Returns source row info (id, entryid, seq) for each advice entry id, grouped by the
		// source entity number.
		Map<String, Map<Long, Map<String, Object>>> entityEntryIdSourceMap = 
				BalanceInvExecuteHelper.getEntryBFRowIdMap("im_balanceinv_advice", "entryentity", billIdList, entryIdList);
		
		for(Map.Entry<String, Map<Long, Map<String, Object>>> entryIdSourceEntry : entityEntryIdSourceMap.entrySet()) {
			String entityNum = entryIdSourceEntry.getKey();
			// Entries whose source entity is msplan_invlevel are not reserved.
			if(entityNum.equals("msplan_invlevel")) {
				continue;
			}
			
			Map<Long, Map<String, Object>> entryIdSoueceMap = entryIdSourceEntry.getValue();
			//保存预留记录中指定生成预料入库的预留信息
			List<Map<String, Object>> reserveParamList = new ArrayList<Map<String, Object>>(adviseCol.size());
			for(Map.Entry<Long, Map<String, Object>> entryIdEntry : entryIdSoueceMap.entrySet()) {
				DynamicObject adviseInfo = entry2ObjMap.get(entryIdEntry.getKey());
				Map<String, Object> entryInfoMap = entryIdEntry.getValue();
				Map<String, Object> paramMap = getReserveParam(adviseInfo, entryInfoMap);
				reserveParamList.add(paramMap);
			}
			if(reserveParamList.isEmpty()) {
				continue;
			}
			
			// 调用预留服务进行预留
			Map reserveResult = invokeReserveService(entityNum, reserveParamList);
			if(Boolean.FALSE.equals(reserveResult.get("success"))) {
				StringBuilder stepErrorMsg = new StringBuilder();
				stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceInvGenMatchAdviseStep_3", "scmc-im-business", new Object[0]))
					.append("\n");
				stepErrorMsg.append(reserveResult.get("errMsg")).append("\n");
				throw new KDBizException(stepErrorMsg.toString());
			}
		}
	}
	
	private Map invokeReserveService(String entityNum, List<Map<String, Object>> reserveParamList){
		logger.info("传递给预留接口参数为：" + reserveParamList);
		// Calls reserveBatchFree of ReserveService in the mscommon app of mpscmm. It passes the
		// advice entity, the source entity number, false and the parameter list, then parses the
		// JSON reply into a Map.
		String resultJson = (String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", 
	    		"reserveBatchFree", new Object[]{"im_balanceinv_advice", entityNum, false, reserveParamList});
		logger.info("给预留接口返回结果为：" + resultJson);
		return (Map)SerializationUtils.fromJsonString(resultJson, Map.class);
	}
	
	private Map<String, Object> getReserveParam(DynamicObject adviseInfo, Map<String, Object> sourceInfoMap){
		// Builds one 11-key request. The source bill, entry and sequence identify the source row,
		// while the advice bill, entry, material and base quantity come from the advice entry. qty
		// and qty2nd are zero, org is 0 and isPredict is true.
		Map<String, Object> paramMap = new HashMap<String, Object>(11);
		Object billId = sourceInfoMap.get("id");
		Object entryId = sourceInfoMap.get("entryid");
		Object seq = sourceInfoMap.get("seq");

		paramMap.put("billId", billId);
		paramMap.put("billEntryId", entryId);
		paramMap.put("billEntrySeq", seq);
		paramMap.put("invId", adviseInfo.get("id"));
		paramMap.put("invEntryId", adviseInfo.get("entryentity.id"));
		paramMap.put("baseQty", adviseInfo.get("entryentity.baseqty"));
		paramMap.put("qty", BigDecimal.ZERO);
		paramMap.put("qty2nd", BigDecimal.ZERO);
		paramMap.put("org", 0L);
		paramMap.put("material", adviseInfo.get("entryentity.material"));
		paramMap.put("isPredict", true);
		return paramMap;
	}
}
