/*
 * Reloads each operated bill in full and, for bills that are not charge-offs, gives every entry
 * line with no link rows one link row pointing at its upstream entry. For production orders that
 * is the main bill's stockentry line; for feed and return orders it is the source bill's entry
 * line. The link row records the upstream table id, bill id and entry id. All bills are then saved
 * in one "save" call with warnings, interaction and validation switched off. A failed save throws
 * a business exception carrying the save's message.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class MFTReqOutBillFixLinkOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(MFTReqOutBillFixLinkOp.class);
	
	/**
	 * No fields are requested here because beginOperationTransaction reloads each bill in full
	 * before using it.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	  @Override
	    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

	        //操作的单据
	        DynamicObject[] dataEntities = e.getDataEntities();

	        // The table definition of the operated entity's billentry entry supplies two things:
	        // the key of the entry collection read below, and the prefix for the link field names.
	        TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(billEntityType.getName(), "billentry");

	        //关联字段
	        String lkEntryKey = targetTableDefine.getEntityKey() + "_" + "lk";
	        for (int i = 0; i < dataEntities.length; i++) {
	        	// Each array slot is overwritten with a fully loaded copy so that entry and link
	        	// fields are present, and these replaced objects are what the final save writes.
	        	dataEntities[i] = BusinessDataServiceHelper.loadSingle(dataEntities[i].getPkValue(), dataEntities[i].getDataEntityType().getName());
	        	//非核销单据补充关联
	        	if (!dataEntities[i].getBoolean("ischargeoff")) {
	        		DynamicObjectCollection targetRows = dataEntities[i].getDynamicObjectCollection(targetTableDefine.getEntityKey());
	        		for (DynamicObject targetRow : targetRows) {
	        			// The main and source bill entity numbers decide which upstream table a
	        			// line links to.
	        			String mainBillEntity = targetRow.getString("mainbillentity");
	        			String srcBillEntity = targetRow.getString("srcbillentity");
	        			String entityNumber = "";
	            		String entityKey = "";
	        			//生产订单：取主单据分录
	        			if (BillTypeEnum.PRO_ORDER.getName().equals(billEntityType.getName())) {
	        				// Production order: links go to the stockentry entry of the line's
	        				// main bill.
	        				entityNumber = mainBillEntity;
	        				entityKey = "stockentry";
	        			} else 
	        				//补料单、退库单：取来源单据分录
	        				if (BillTypeEnum.FEED_ORDER.getName().equals(billEntityType.getName()) || BillTypeEnum.RETURN_ORDER.getName().equals(billEntityType.getName())) {
	        					// Feed and return orders: the upstream entity is the line's source
	        					// bill, and its entry key depends on that source type.
	        					entityNumber = srcBillEntity;
	        					//来源为pom_mftstock或pom_mrostock时取stockentry分录
	        					if ("pom_mftstock".equals(srcBillEntity) || "pom_mrostock".equals(srcBillEntity)) {
	        						entityKey = "stockentry";
	        					} else {
	        						//其他来源取billentry分录
	        						entityKey = "billentry";
	        					}
	        			}
	        	        //源单分录表ID
	        	        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
	        	        // This id goes into the link row's stableid so the link knows which
	        	        // upstream entry table it points to.
	        	        Long srcTableId = srcTableDefine.getTableId();
	        	        //当前分录关联分录集合
	        	        DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
	        	        //仅在没有关联行时补一行关联
	        	        if (CollectionUtils.isEmpty(linkRows)) {
	        	            // The new row takes its type from the existing link collection, so it
	        	            // has exactly the link fields that the entry defines.
	        	            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
	        	            linkRow.set(lkEntryKey + "_" + "stableid", srcTableId);
	        	            // The bill id and entry id come from the same side chosen above: main
	        	            // bill fields for production orders and source bill fields for feed
	        	            // and return orders.
	        	            if (BillTypeEnum.PRO_ORDER.getName().equals(billEntityType.getName())) {
	        	            	linkRow.set(lkEntryKey + "_" + "sbillid", targetRow.get("mainbillid"));
	        	            	linkRow.set(lkEntryKey + "_" + "sid", targetRow.get("mainbillentryid"));
	        	            } else if (BillTypeEnum.FEED_ORDER.getName().equals(billEntityType.getName()) || BillTypeEnum.RETURN_ORDER.getName().equals(billEntityType.getName())) {
	        	            	linkRow.set(lkEntryKey + "_" + "sbillid", targetRow.get("srcbillid"));
	        	            	linkRow.set(lkEntryKey + "_" + "sid", targetRow.get("srcbillentryid"));
	        	            }
	        	            linkRows.add(linkRow);
	        	        }
	        		}
	        	}
	        }
	        // All reloaded bills are saved together, including those that got no new link rows,
	        // using the options built below.
	        OperationResult saveResult = OperationServiceHelper.executeOperate("save", billEntityType.getName(), dataEntities, createOperateOption());
	        if (!saveResult.isSuccess()) {
	        	// Throwing here stops the current operation with the save's error message instead
	        	// of continuing silently.
	        	throw new KDBizException(saveResult.getMessage());
	        }
	    }
	  
	    /**
	     * Builds save options whose flags, all set to "true", skip warnings, user interaction and
	     * validation and mark the caller as having rights; the workflow flag is set to "false".
	     */
	    private OperateOption createOperateOption() {
	        OperateOption operateOption = OperateOption.create();
	        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
	        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
	        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
	        operateOption.setVariableValue("ishasright", String.valueOf(true));
	        operateOption.setVariableValue("ignoreValidation",String.valueOf(true));
	        operateOption.setVariableValue("WF", "false");
	        return operateOption;
	    }
}
