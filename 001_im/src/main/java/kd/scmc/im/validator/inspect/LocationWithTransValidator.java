/*
 * Checks a configurable pair of warehouse and location fields on the bill's detail rows: each row
 * whose warehouse has location management switched on must also have a location. checkLocation
 * first asks isInvSchemeOpen whether the inventory transaction scheme updates stock on the side
 * named by the warehouse field, loading the scheme through getInvScheme, and skips the bill when
 * it does not. Offending rows are gathered and reported as one error per bill, worded with the
 * fields' display names.
 */
package kd.scmc.im.validator.inspect;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @Description: 库位受仓库管控校验器
 */
public class LocationWithTransValidator extends AbstractValidator{
	/**
	 * Field keys on the detail entry, also used to find the fields' metadata for the message; the
	 * value "warehouse" or "outwarehouse" decides which scheme flag applies.
	 */
	private String warehouse;
	private String location;
	public LocationWithTransValidator(String warehouse,String location) {
		this.warehouse=warehouse;
		this.location=location;
	}
	@Override
	public void validate() {
		try(TraceSpan span = Tracer.create("LocationWithTransValidator","validate")) {
			for(ExtendedDataEntity dataEntity:this.dataEntities){
				checkLocation(dataEntity);
			}
		}
	}
	private void checkLocation(ExtendedDataEntity entity) {
		if (!isInvSchemeOpen(entity)) {
			return;
		}
		DynamicObject invBill = entity.getDataEntity();
		DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityKey);
		IDataEntityProperty property = dataEntityType.findProperty(warehouse);
		IDataEntityProperty fieldProperty = dataEntityType.findProperty(location);
		Set<Integer> set=new HashSet<>();
		// 1-based row counter that advances for every row, including rows without a warehouse, so
		// reported numbers match the bill's row order; for example, rows 1 and 3 lacking a
		// location give {1, 3}.
		int seq=0;
		for (DynamicObject dym : col) {
			seq++;
			DynamicObject Wh = dym.getDynamicObject(warehouse);
			if(!CommonUtils.isNull(Wh)){
				boolean isOpenLocation = Wh.getBoolean("isopenlocation");
				if(isOpenLocation){
					DynamicObject loc = dym.getDynamicObject(location);
					if(CommonUtils.isNull(loc)){
						set.add(seq);
					}
				}
			}
		}
		if(set.size()>0){
			// A field key not found on the entity yields a null name instead of failing.
			String warehouseName=property==null?null:property.getDisplayName().getLocaleValue();
			String locationName=fieldProperty==null?null:fieldProperty.getDisplayName().getLocaleValue();
			String tip =CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_LOACTION(),new Object[]{set, warehouseName, locationName});
			this.addErrorMessage(entity,tip);
		}
	}

	/**
	 * @Description: 是否启用库存更新
	 */
	private boolean isInvSchemeOpen(ExtendedDataEntity entity) {
		DynamicObject invBill = entity.getDataEntity();
		DynamicObject invScheme = getInvScheme(invBill);
		// No scheme, or one without a primary key, means the check is applied.
		if (invScheme==null) return true;
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		// Only the two known warehouse keys are tied to a scheme flag; any other key is always
		// checked.
		if (("warehouse".equals(this.warehouse)&&!isInUpdate)
				||("outwarehouse".equals(this.warehouse)&&!isOutUpdate)) return false; 
		return true;
	}

	/**
	 * @Description: 获取库存事务方案
	 */
	private DynamicObject getInvScheme(DynamicObject invBill) {
		DynamicObject scheme = invBill.getDynamicObject("invscheme");
		if (scheme==null||scheme.getPkValue()==null) {return null;}
		// Loaded by primary key so the update flags are read from the full scheme record.
		return BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
	}

}
