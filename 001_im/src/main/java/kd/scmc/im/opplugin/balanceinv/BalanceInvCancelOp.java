/*
 * Voids inventory balance advice bills inside the operation transaction. It reloads the selected
 * bills, builds per-entry parameters from each bill's demand kind, id and org, and asks
 * GetAdviceType which entry ids form one group. Open entries are split into two row lists keyed
 * "A" and "F". Each list is pushed from im_balanceinv_advice to itself, the new bills are stamped
 * with that key as their advice type, and all of them are saved in one call. Only when that save
 * succeeds are reservations released, source quantities written back and the void user and time
 * stored on the reloaded bills.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.utils.GetAdviceType;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * @description  库存平衡建议单作废
 */
public class BalanceInvCancelOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Every later step reads the demand kind, org and entries from these reloaded bills, not
		// from the operation's own entities.
		DynamicObject[] invAdviceBills = queryData(e.getDataEntities());
		List<Map<String, Object>> param = new ArrayList<>();
		List<DynamicObject> saveToDataBase = new ArrayList<DynamicObject>();

		for (DynamicObject invAdviceBill : invAdviceBills) {
			// 需求类型
			String demandKind = invAdviceBill.getString("demandkind");
			// The type code is passed on as a string: "A" gives "2", "B" gives "3", and any other
			// value, including null, stays "1".
			int bizType = 1;
			if ("A".equals(demandKind))
				bizType = 2;
			else if ("B".equals(demandKind)) {
				bizType = 3;
			}

			Object invBillId = invAdviceBill.getPkValue();
			DynamicObject invOrg = invAdviceBill.getDynamicObject("org");
			DynamicObjectCollection adviceBillEntrys = invAdviceBill.getDynamicObjectCollection("entryentity");
			param.addAll(GetAdviceType.buildCommonParam(adviceBillEntrys, String.valueOf(bizType), invBillId,
					invOrg.getPkValue()));
		}
		
		// If no bill produced parameters, the method returns here, so nothing is pushed, saved or
		// released, and no void user or time is written.
		if(param.isEmpty()) return;
		
		// The returned ids are matched against entry primary keys in getBotpSelectedRow, and
		// matching entries go to the "F" group.
		Set<Object> purFocusEntityId = GetAdviceType.getAdviceType(param);
		Map<String, List<ListSelectedRow>> selectedRow = getBotpSelectedRow(purFocusEntityId, invAdviceBills);
		for (Map.Entry<String, List<ListSelectedRow>> entry : selectedRow.entrySet()) {
			String adviceType = entry.getKey();
			List<ListSelectedRow> value = entry.getValue();
			// The map always holds both keys, so this check skips the push for a group that has no
			// open entries.
			if (!value.isEmpty()) {
				List<DynamicObject> targetBills = doPush(value);
				updateAdviceType(adviceType, targetBills);
				saveToDataBase.addAll(targetBills);
			}
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", "false");
		option.setVariableValue("mutex_writeback", "false");
		// New bills from both groups are saved together in one call, so one failing save stops all
		// of them.
		OperationResult opResult = SaveServiceHelper.saveOperate("im_balanceinv_advice",
				saveToDataBase.toArray(new DynamicObject[saveToDataBase.size()]), option);
		// Reservation release and write-back run only after the new bills are saved; on failure
		// the save message is thrown and those steps are skipped.
		if (opResult.isSuccess()) {
			InvAdviceReserveRelease.releaseReserve(invAdviceBills);// 释放预留
			InvAdviceReserveRelease.writeBackSourceBillQty(invAdviceBills);// 释放源单上预占上预留数量
			updateSourceBillFields(invAdviceBills);
		} else
			throw new KDBizException(opResult.getMessage());
	}

	/**
	 * @param dynamicObjects 再次加载一遍属性值
	 */
	private DynamicObject[] queryData(DynamicObject[] dynamicObjects) {
		// The ids keep the order of the operation's entities.
		Object[] ids = new Object[dynamicObjects.length];
		for (int i = 0; i < dynamicObjects.length; i++)
			ids[i] = dynamicObjects[i].getPkValue();

		return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
	}

	/**
	 * Converts the given entry rows into new im_balanceinv_advice bills. A failed push throws with
	 * the conversion message. The generated bills have their referenced data filled through
	 * BusinessDataReader.loadRefence.
	 */
	private List<DynamicObject> doPush(List<ListSelectedRow> selectedRows) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("im_balanceinv_advice");
		pushArgs.setTargetEntityNumber("im_balanceinv_advice");
		pushArgs.setHasRight(false);
		pushArgs.setAppId("im");
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (!pushResult.isSuccess()) {
			String errMessage = pushResult.getMessage();
			throw new KDBizException(
					String.format(ResManager.loadKDString("下推失败：%s", "BalanceInvCancelOp_0", "scmc-im-opplugin"), errMessage));
		}
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}
		}, targetMainType);
		return targetBillObjs;
	}

	/**
	 * Builds push rows for the entries. An entry is skipped when iscancel or isclosed is "B". The
	 * result always has keys "A" and "F", and either list may be empty.
	 */
	private Map<String, List<ListSelectedRow>> getBotpSelectedRow(Set<Object> entryEntityId,
			DynamicObject[] invAdviceBills) {

		List<ListSelectedRow> purOutRows = new ArrayList<ListSelectedRow>();
		List<ListSelectedRow> purFocusRows = new ArrayList<ListSelectedRow>();
		for (DynamicObject invAdviceBill : invAdviceBills) {
			Object sourceBillId = invAdviceBill.getPkValue();
			// 过滤掉作废以及关闭的分录
			DynamicObjectCollection entryBills = invAdviceBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryBill : entryBills) {
				String isClosed = entryBill.getString("isclosed");
				String isCencel = entryBill.getString("iscancel");
				Object entryBillId = entryBill.getPkValue();
				if (!"B".equals(isCencel) && !"B".equals(isClosed)) {
					ListSelectedRow currentRow = new ListSelectedRow();
					currentRow.setPrimaryKeyValue(sourceBillId);
					currentRow.setEntryEntityKey("entryentity");
					currentRow.setEntryPrimaryKeyValue(entryBillId);
					// For example, if the helper returned ids {11} and a bill has open entries 11
					// and 12, entry 11 goes to "F" and entry 12 goes to "A".
					if (entryEntityId.contains(entryBillId)) {
						purFocusRows.add(currentRow);
					} else {
						purOutRows.add(currentRow);
					}
				}
			}
		}
		Map<String, List<ListSelectedRow>> result = new HashMap<String, List<ListSelectedRow>>(2);
		result.put("A", purOutRows);
		result.put("F", purFocusRows);
		return result;
	}

	// 更写建议单类型
	private void updateAdviceType(String adviceType, List<DynamicObject> adviceBills) {
		for (DynamicObject bill : adviceBills) {
			// Bills pushed from the "F" rows get advicetype "F", and bills pushed from the "A"
			// rows get "A".
			bill.set("advicetype", adviceType);
		}
	}

	/**
	 * Writes the current user and a fresh Date on each reloaded bill and saves them. This save is
	 * separate from the saveOperate call for the generated bills.
	 */
	private void updateSourceBillFields(DynamicObject[] invAdviceBill) {
		long currentUserId = RequestContext.get().getCurrUserId();
		for (DynamicObject adviceBill : invAdviceBill) {
			adviceBill.set("repealuser", currentUserId);
			adviceBill.set("repealtime", new Date());
		}
		SaveServiceHelper.save(invAdviceBill);
	}
}
