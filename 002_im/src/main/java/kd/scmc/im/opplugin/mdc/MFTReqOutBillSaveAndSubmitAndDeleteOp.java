/*
 * Prepares outbound bill entry lines during save and submit. On save, for each bill with an
 * inventory scheme, it fills the material master id and the empty outbound owner, owner type,
 * inventory type and inventory status fields. These come from the bill's supply owner and the
 * scheme's default rows. On save or submit, charge-off bills get one link row on each entry whose
 * main bill is pom_mftstock with a nonzero main entry id and no existing link. Schemes for all
 * bills are fetched in one cached query before the loop.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存、提交操作插件
 */
public class MFTReqOutBillSaveAndSubmitAndDeleteOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(MFTReqOutBillSaveAndSubmitAndDeleteOp.class);
	
	/**
	 * Every header, entry and link field read or written below has to be listed here so that it is
	 * loaded into the operated bills.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryid");
		e.getFieldKeys().add("srcbillnumber");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("ischargeoff");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("mainbillnumber");
		e.getFieldKeys().add("mainbillentryseq");
		e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("bizorg");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("reqtype");
        e.getFieldKeys().add("supplyownertype");
        e.getFieldKeys().add("supplyowner");
        
        //分录字段
    	e.getFieldKeys().add("billentry.stockentryid");
    	e.getFieldKeys().add("billentry.stockno");
    	e.getFieldKeys().add("billentry.stockentry");
    	e.getFieldKeys().add("billentry.stockid");
    	e.getFieldKeys().add("billentry.material");
    	e.getFieldKeys().add("billentry.configuredcode");
    	e.getFieldKeys().add("billentry.lotnumber");
    	e.getFieldKeys().add("billentry.baseunit");
    	e.getFieldKeys().add("billentry.auxpty");
    	e.getFieldKeys().add("billentry.outownertype");
    	e.getFieldKeys().add("billentry.outowner");
    	e.getFieldKeys().add("billentry.warehouse");
    	e.getFieldKeys().add("billentry.location");
    	e.getFieldKeys().add("billentry.oprno");
    	e.getFieldKeys().add("billentry.processseq");
    	e.getFieldKeys().add("billentry.isadd");
    	e.getFieldKeys().add("billentry.workprocedureid");
    	e.getFieldKeys().add("billentry.operationdesc");
    	e.getFieldKeys().add("billentry.oprworkcenter");
    	e.getFieldKeys().add("billentry.workstation");
    	e.getFieldKeys().add("billentry.workstation");
    	// These link subentry fields are needed for the charge-off step to check for existing
    	// links and fill a new link row.
    	e.getFieldKeys().add("billentry.billentry_lk");
    	e.getFieldKeys().add("billentry.billentry_lk_stableid");
    	e.getFieldKeys().add("billentry.billentry_lk_sbillid");
    	e.getFieldKeys().add("billentry.billentry_lk_sid");
    	e.getFieldKeys().add("billentry.linetype");
    	e.getFieldKeys().add("billentry.materialname");
    	e.getFieldKeys().add("billentry.isrework");
    	e.getFieldKeys().add("billentry.outinvtype");
    	e.getFieldKeys().add("billentry.outinvstatus");
    	e.getFieldKeys().add("billentry.materialmasterid");
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs args) {
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base behaviour runs first, and then the defaults and links are applied inside the
		// operation transaction.
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		//保存服务
		if ("save".equals(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			// Collects distinct scheme ids from the bills that have a scheme, so that one query
			// covers all of them.
			Set<Object> invSchemeIds = Arrays.stream(dataEntities).filter(x->x.getDynamicObject("invscheme")!=null)
					.map(x->x.getDynamicObject("invscheme").getPkValue())
					.collect(Collectors.toSet());
			
			// The map is keyed by scheme primary key and is read back with each bill's own scheme
			// key.
			Map<Object, DynamicObject> invSchemeMap = BusinessDataServiceHelper.loadFromCache("im_invscheme",
					new QFilter[] { new QFilter("id", "in", invSchemeIds) });
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				//按库存事务设置分录默认出库信息
				if (dataEntity.getDynamicObject("invscheme")!=null) {
					DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
					//初始化物料主数据
					initEntryValue(billEntry);
					setInvSchemeValue(dataEntity,billEntry,invSchemeMap.get(dataEntity.getDynamicObject("invscheme").getPkValue()));
				}
			}
		}  
		// This step runs for both save and submit, case-insensitively. On save it comes after the
		// scheme defaults have been applied.
		if (isSave(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				String entityName = dataEntity.getDataEntityType().getName();
				// Only charge-off bills are linked here. MFTReqOutBillFixLinkOp handles the
				// non-charge-off case.
				boolean ischargeoff = dataEntity.getBoolean("ischargeoff");
				//核销单据，新增一行关联 行对应的主单据分录
				if (ischargeoff) {
		        	TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(entityName, "billentry");
		        	//关联字段
		        	String lkEntryKey = targetTableDefine.getEntityKey() + "_" + "lk";
		        	DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
		        	for (DynamicObject billEntry : billEntrys) {
		        		// Only lines whose main bill is pom_mftstock are linked, and they point at
		        		// that bill's stockentry table.
		        		if (billEntry.get("mainbillentity")!=null && "pom_mftstock".equals(billEntry.getString("mainbillentity"))) {
		        			TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(billEntry.getString("mainbillentity"), "stockentry");
		        			Long mftStockEntryId = billEntry.getLong("mainbillentryid");
		        			long mainbillid = billEntry.getLong("mainbillid");
		        			// A zero main entry id means there is no upstream line, so no link is
		        			// written for it.
		        			if (mftStockEntryId != null && !mftStockEntryId.equals(0l)) {
		            	        DynamicObjectCollection linkRows = billEntry.getDynamicObjectCollection(lkEntryKey);
		            	        // An existing link row blocks adding another one, so saving and
		            	        // then submitting the same bill still leaves a single link per
		            	        // line.
		            	        if (linkRows.isEmpty() && linkRows.getDynamicObjectType()!=null) {
		            	            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
		            	            linkRows.add(linkRow);
		            	            linkRow.set(lkEntryKey + "_" + "stableid", srcTableDefine.getTableId());
		            	            linkRow.set(lkEntryKey + "_" + "sbillid", mainbillid);
		            	            linkRow.set(lkEntryKey + "_" + "sid", mftStockEntryId);
		            	        }
		        			}
		        		}
		        	}
				}
			}
		}
	}
	
	/**
	 * True for save or submit in any letter case. The scheme defaults step above instead matches
	 * "save" exactly.
	 */
	private boolean isSave(String operationKey) {
		return "save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey);
	}
	/**设置默认出库货主、库存类型和库存状态*/
	private void setInvSchemeValue(DynamicObject dataEntity,DynamicObjectCollection billEntry, DynamicObject invScheme) {
		DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
		List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream().filter(row -> row.getBoolean("outinvtypeisdefault"))
				.collect(Collectors.toList());

		DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
		List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream().filter(row -> row.getBoolean("outinvstatusisdefault"))
				.collect(Collectors.toList());
		for (DynamicObject dynamicObject : billEntry) {
			if (dynamicObject.get("outownertype") == null) {
				dynamicObject.set("outownertype", dataEntity.get("supplyownertype"));
			}
			if (CollectionUtils.isNotEmpty(outinvtypeisdefault) && dynamicObject.get("outinvtype") == null) {
				dynamicObject.set("outinvtype", outinvtypeisdefault.get(0).get("outinvtype"));
			}
			if (CollectionUtils.isNotEmpty(outinvstatusisdefault) && dynamicObject.get("outinvstatus") == null) {
				dynamicObject.set("outinvstatus", outinvstatusisdefault.get(0).get("outinvstatus"));
			}
			if (dynamicObject.get("outowner") == null) {
				dynamicObject.set("outowner", dataEntity.get("supplyowner"));
			}
		}
	}
	/**
	 * 初始化物料主数据
	 * 
	 * @param billEntry
	 */
	private void initEntryValue(DynamicObjectCollection billEntry) {
		// Copies the primary key of the material's masterid into materialmasterid when that field
		// is empty and the material has a master.
		for (DynamicObject dynamicObject : billEntry) {
			DynamicObject material = dynamicObject.getDynamicObject("material");
			DynamicObject masterId = material.getDynamicObject("masterid");
			if (dynamicObject.get("materialmasterid") == null && masterId != null) {
				dynamicObject.set("materialmasterid", masterId.getPkValue());
			}
		}
	}
}
