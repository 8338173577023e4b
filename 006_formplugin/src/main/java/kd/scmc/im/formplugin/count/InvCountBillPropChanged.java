/*
 * Reacts to field changes on an inventory count bill's "billentry" rows and the bill header by
 * dispatching on the changed field name to handlers that refill or clear dependent fields.
 * Quantity edits recompute base and second-unit quantities and the gain and loss fields.
 * Second-unit edits first derive base and main quantities, then run the same recalculation with
 * second-unit re-derivation turned off. Date edits compute the paired shelf-life date and either
 * write both dates or raise a confirm that reports back to the owning plugin under
 * "MaterialLifeDate". Most derived writes go through DataChangeHelper.setValue with the trigger
 * flag false or inside beginInit/endInit blocks, and the entry row is then refreshed with
 * BillViewHelper.updateViewRow.
 */
package kd.scmc.im.formplugin.count;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.common.mdc.consts.PrecisionAccountEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;

/**
 * Not a plugin itself: the owning form plugin constructs it with its view and forwards
 * property-change and import events to it.
 */
public class InvCountBillPropChanged {
	/**
	 * Used as the receiver of the expiry-date confirm callback, and cast to AbstractFormPlugin to
	 * reach the page cache for unit rates.
	 */
	private  IFormPlugin plugin;
	private  IFormView view = null;
	private static Log logger = LogFactory.getLog(InvCountBillPropChanged.class);
	
	
	public InvCountBillPropChanged(IFormView view, IFormPlugin plugin) {
		this.view = view;
		this.plugin = plugin;
	}

	/**
	 * Only the first ChangeData entry is read for row, new and old value, except for "warehouse",
	 * which walks the whole change set.
	 */
	public void propertyChanged(final PropertyChangedArgs e) {
		//字段事件被临时关闭时不处理
		Boolean triggerChangeEventLocal = (Boolean) DataChangeHelper.triggerChangeEventLocal.get();
		// A null flag counts as enabled; only an explicit false suppresses handling, which lets
		// helpers write fields without re-entering this dispatcher.
		if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
			return;
		}

		String propName = e.getProperty().getName();
		final ChangeData[] valueSet = e.getChangeSet();
		// Assumes the change set holds at least one entry.
		final Object newValue = valueSet[0].getNewValue();
		final Object oldValue = valueSet[0].getOldValue();

		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
			case "material": {
				// 物料编码改变事件
				changeMaterialEvent((DynamicObject) newValue, rowIndex);
				break;
			}
			// Each of these fields leads to the same full recalculation from the row's stored
			// values, whichever one changed.
			case "qty":
			case "unit":
			case "baseqty":
			case "gainqty":
			case "lossqty":
			case "qtyacc":
			case "checkqty": {
				// 计算基本数量，盘盈数，盘亏数
				changeQtyOrUnit(propName,newValue, rowIndex);
				break;
			}
			// Second-unit edits go the other way: base and main quantities are derived from the
			// edited second-unit value.
			case "checkqtyunit2nd":
			case "qtyunit2nd":
			case "qty2ndacc":
				//处理数量、盘盈盘亏辅助数量
				changGainAndLossQty2nd(propName,rowIndex);  			
				break;
			case "operator": {
				// 处理经办人
				changeOperator((DynamicObject) newValue);
				break;
			}
			case "operatorgroup": {
				// 处理经办人组
				changeOperatorGroup((DynamicObject) newValue);
				break;
			}
			case "ownertype": {
				// 设置货主
				changeOwnerAndKeeperType(newValue, "owner", rowIndex);
				break;
			}
			case "keepertype": {
				// 设置保管者
				changeOwnerAndKeeperType(newValue, "keeper", rowIndex);
				break;
			}
			case "warehouse": {
				//仓库改变时触发事件 改变仓位是否启用
				changeWarehouse(valueSet);
				break;
			}
			case "producedate": {
				// The old value is kept so the confirm callback can receive both the previous and
				// the proposed dates.
				changeProduceDate(oldValue,(Date)newValue,rowIndex);
				break;
			}
			case "expirydate": {
				changeExpirydate(oldValue, (Date)newValue, rowIndex);
				break;
			}
			case "lot": {
				changeLot(e,propName,rowIndex);
				break;
			}
			case "lotnumber": {
				changeLotNumber(rowIndex);
				break;
			}

			default:
				break;
		}
	}

	private void changeLot(PropertyChangedArgs e, String fieldKey, int rowIndex) {
		String entryName = "billentry";
		// Yields "billentry.lot", the key the lot helper uses for the lot reference column.
		String lotidField = entryName+ '.'+fieldKey;
		String lotnumberField = "lotnumber";

		LotMainFileHelper.changeLot(e, getModel(), getView(), entryName, rowIndex, lotidField, lotnumberField);

	}

	private void changeLotNumber(int rowIndex) {
		// Typing a lot number detaches the lot reference; the trigger flag is false, so clearing
		// "lot" does not fire the "lot" handler in turn.
		DataChangeHelper.setValue(this.getModel(),"lot",null ,rowIndex,false);
	}

	/**
	 * Clearing the date returns before any work, so the expiry date is left as it was.
	 */
	private void changeProduceDate(Object oldValue,Date date, int rowIndex) {

		if (date == null){
			return;
		}
		IDataModel model = getModel();
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);
		//未启用保质期管理的不处理
		if(materialInvInfo == null  || !materialInvInfo.getBoolean( "enableshelflifemgr")){
			return;
		}
		// With shelf-life calculation the expiry date is derived from the new production date;
		// without it, the two dates are only checked for order.
		if(MaterialHelper.isCalShelflife( materialInvInfo,true)){
			String shelflifeUnit = materialInvInfo.getString( "shelflifeunit" );
			int shelflife = materialInvInfo.getInt( "shelflife");//保质期
			String calculationForEndDate = materialInvInfo.getString( "calculationforenddate" );//到期日计算方式
			Date expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife,date ,calculationForEndDate );
			// A derived expiry before the production date is rejected: an error is shown and the
			// production date is cleared without firing events.
			if(expirydate.before(date)){
				String newExpirydateStr = getDateStr( expirydate  );
				String newProduceDateStr = getDateStr( date  );
				String msg = String.format(ResManager.loadKDString("第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
						"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex+1,materialInvInfo.get( "masterid.name" ) ,newExpirydateStr,newProduceDateStr);
				this.getView().showErrorNotification(msg);
				this.setValue("producedate", null,rowIndex,false);
				return;
			}
			// The stored expiry is the "old" value and the derived one the "new" value; nothing is
			// written until showExpiryDateConfirm decides.
			Date oldExpirydate = (Date)model.getValue("expirydate",rowIndex);
			//新的到期日期距离线上是否小于超差天数，如果没有超出弹窗提示是否可以维护该有效期的物料。否则拦截提醒物料过期 是否允许维护
			this.showExpiryDateConfirm( rowIndex, materialInvInfo, oldExpirydate, expirydate,(Date)oldValue,date);
		}else{
			this.checkShelflifeDate( date,(Date)model.getValue("expirydate",rowIndex),rowIndex,"producedate",materialInvInfo );
		}
	}

	/**
	 * Unlike the production-date handler, no shelf-life-management flag is checked here; the
	 * choice depends only on MaterialHelper.isCalShelflife.
	 */
	private void changeExpirydate(Object oldValue,Date date, int rowIndex) {
		if (date == null){
			return;
		}
		IDataModel model = getModel();
		Date oldProducedate = (Date)model.getValue("producedate",rowIndex);
		DynamicObject materialInvInfo = (DynamicObject) model.getValue("material", rowIndex);

		if(MaterialHelper.isCalShelflife( materialInvInfo,false)){
			String shelflifeUnit = materialInvInfo.getString( "shelflifeunit" );
			int shelflife = materialInvInfo.getInt( "shelflife");//保质期
			String calculationForEndDate = materialInvInfo.getString( "calculationforenddate" );//到期日计算方式
			Date producedate = null; //需要根据到期日计算出来的生产日期。//算到期后时需要反算生产日期
			// For any mode other than "2", the production date is back-calculated by applying the
			// shelf life with its sign flipped to the new expiry date.
			if( !"2".equals( calculationForEndDate )){
				producedate =  ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife*-1,date ,calculationForEndDate );
			}else {
				//算到期日时，如果到期日期小于生产日期，则不允许该操作
				producedate = oldProducedate;
				// Under mode "2" the existing production date is kept, and an expiry before it is
				// refused.
				if(producedate != null && date.before( producedate )){
					Date oldExpirydate = (Date)oldValue;
					// The expiry field is restored to its previous value, or cleared if that value
					// was also before the production date.
					if(oldExpirydate != null && oldExpirydate.before( producedate )){
						oldExpirydate = null;
					}
					String newExpirydateStr = getDateStr( date );
					String newProduceDateStr = getDateStr( producedate  );
					String msg = String.format(ResManager.loadKDString("第%1$s行的物料[%2$s]到期日期[%3$s]小于生产日期[%4$s]，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置",
							"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex+1,materialInvInfo.get( "masterid.name" ),newExpirydateStr,newProduceDateStr);
					this.getView().showErrorNotification(msg);

					this.setValue("expirydate",oldExpirydate,rowIndex,false);
					return;
				}
			}
			//新的到期日期距离线上是否小于超差天数，如果没有超出弹窗提示是否可以维护该有效期的物料。否则拦截提醒物料过期 是否允许维护
			this.showExpiryDateConfirm( rowIndex, materialInvInfo, (Date)oldValue, date ,oldProducedate,producedate);
		}else{
			//不计算保质期，仅仅校验下到期日不能小于生产日期
			this.checkShelflifeDate( oldProducedate,date,rowIndex,"expirydate",materialInvInfo );
		}

	}

	/**
	 * Decides whether the proposed dates are written now or only after the user confirms, based on
	 * how close the new expiry is to today.
	 */
	private void showExpiryDateConfirm(final int rowIndex, DynamicObject materialInvInfo, Date oldExpiryDate,Date newExpiryDate,Date oldProducedate,Date newProducedate) {
		String billName = getModel().getDataEntityType().getName();
		String entryName = "billentry";
		boolean isOutBill = InvBillHelper.isOutEntry( billName, entryName);
		boolean isInBill = InvBillHelper.isInEntry( billName, entryName);
		String leadTimeUnit = materialInvInfo.getString( "leadtimeunit" );
		int dateOfOverdueForIn = materialInvInfo.getInt( "dateofoverdueforin" );
		int dateOfOverdueForOut = materialInvInfo.getInt( "dateofoverdueforout" );
		int dateOfOverdue = 0;
		// A bill whose entry counts as both inbound and outbound takes the larger tolerance; for
		// example, in 10 and out 30 gives 30. If it is neither, the tolerance stays 0.
		if(isOutBill && isInBill){
			dateOfOverdue = dateOfOverdueForOut>dateOfOverdueForIn ? dateOfOverdueForOut:dateOfOverdueForIn;
		}else if(isOutBill){
			dateOfOverdue = dateOfOverdueForOut;
		}else if(isInBill){
			dateOfOverdue = dateOfOverdueForIn;
		}
		Date overdueDate = ShelfLifeDateUtil.getDateOfOverdue(leadTimeUnit, dateOfOverdue,newExpiryDate);
		Date nowDate = new Date();

		// Past the overdue threshold, nothing is written here; the dates reach the model only
		// through the plugin's "MaterialLifeDate" confirm callback.
		boolean dateOver = nowDate.after( overdueDate );
		List<Map<String,Object>> alertMsgList = new ArrayList<>( 2 );
		//提示或者拦截
		if(dateOver){
			Map<String,Object> params = new HashMap<>(  );
			String newExpirydateStr = getDateStr( newExpiryDate  );
			String oldExpirydateStr = getDateStr( oldExpiryDate);
			String newProducedateStr = getDateStr( newProducedate  );
			String oldProducedateStr = getDateStr( oldProducedate );
			params.put( "newProduceDate",newProducedateStr);
			params.put( "oldProduceDate",oldProducedateStr);
			params.put( "newExpiryDate",newExpirydateStr);
			params.put( "oldExpiryDate",oldExpirydateStr);
			params.put( "index",rowIndex);
			// The single map carries the row index and all four dates as yyyy-MM-dd strings (null
			// for a missing date); it is serialized to JSON as the confirm's custom parameter for
			// the callback.
			alertMsgList.add( params );
			ConfirmCallBackListener cb = new ConfirmCallBackListener ("MaterialLifeDate", plugin);
			String msg = String.format( ResManager.loadKDString("第%1$s行的物料[%2$s]到期日期为[%3$s],即将过期或者已经过期，是否允许录入？",
					"ImBillPropChanged_7", "scmc-im-formplugin", new Object[0]), rowIndex+1,materialInvInfo.get( "masterid.name" ),newExpirydateStr);
			this.getView().showConfirm( msg , null, MessageBoxOptions.OKCancel,ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString( alertMsgList ) );
		}else{
			// Both fields are written with events off, so neither date handler runs again; a null
			// production date is written as null.
			this.setValue("producedate",newProducedate,rowIndex,false);
			this.setValue("expirydate",newExpiryDate,rowIndex,false);
		}
	}

	/**
	 * Needs a material whose master record has an auxiliary unit; otherwise nothing is
	 * recalculated.
	 */
	private void changGainAndLossQty2nd(String propName,int index) {
		IDataModel bill = this.getModel();
		DynamicObject materialInvInfo = (DynamicObject)bill.getValue("material", index);
		if(materialInvInfo == null) {
			return;
		}

		DynamicObject material = MaterialHelper.getMaterialByMatBiz( materialInvInfo );
		if (material == null) {
			return ;
		}
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		if (auxptyUnit == null)
		{
			return ;
		}
		// Throws ClassCastException if the plugin is not an AbstractFormPlugin.
		IPageCache pageCache = ((AbstractFormPlugin)this.plugin).getPageCache();

		changeAuxptyQty(bill,index,material,propName,pageCache);
		
		// The second-unit gain and loss use the row's current "qtyunit2nd" as the counted value,
		// whichever second-unit field was edited.
		BigDecimal qtyunit2nd = (BigDecimal) bill.getValue("qtyunit2nd",index);
		bill.beginInit();
		changeGainAndLossQtly(qtyunit2nd,bill,"qty2ndacc","gainqty2nd","lossqty2nd","adjustqtyunit2nd","checkqtyunit2nd",index);
		bill.endInit();
		//刷新分录行显示
		BillViewHelper.updateViewRow(view,index,"billentry");
	}

	/**
	 * Runs only when the conversion direction includes second unit to inventory unit; for other
	 * directions the edited second-unit value stays unconverted.
	 */
	private void changeAuxptyQty(IDataModel bill,
			int rowindex, DynamicObject material, String propName, IPageCache pageCache) {
		String unitConvertDir = material.getString("unitconvertdir");
		boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) ||
				UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if(!isConvert) {
			return;
		}
		DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit", rowindex);
		BigDecimal qtyUnit2nd = (BigDecimal) bill.getValue(propName, rowindex);
		// The edited field picks its base counterpart: "qtyunit2nd" maps to "baseqty",
		// "checkqtyunit2nd" to "checkbaseqty" and "qty2ndacc" to "baseqtyacc".
		String baseQtyField = getBaseQtyField(propName);
		BigDecimal baseQty = (BigDecimal) bill.getValue(baseQtyField, rowindex);
		BigDecimal unit2ndRate =  getAuxptyRateCache(pageCache, material);
		// A missing or zero auxiliary-to-base rate leaves the base and main quantities untouched.
		if ((unit2ndRate == null) || (BigDecimal.ZERO.compareTo(unit2ndRate) == 0)) {
			return;
		}
		// setScale without a rounding mode throws ArithmeticException if the rate has more than
		// ten decimal places.
		unit2ndRate = unit2ndRate.setScale(10);
		// For example, 3 in the second unit at a rate of 12 gives base 36, which is then rounded
		// to the base unit's precision.
		baseQty = qtyUnit2nd.multiply(unit2ndRate);
		baseQty = PrecisionAccountHelper.dealWithprecision(bill, "baseunit", rowindex, baseQty);
		BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty");
		bill.beginInit();
		bill.setValue(baseQtyField, baseQty, rowindex);
		bill.endInit();
		setQtyByBaseQtyChange(bill, rowindex, material, baseUnit, baseQty, propName);
	}

	private static String getBaseQtyField(String propName) {
		String baseQtyField = "baseqty";
		switch (propName)
	    {
	      case "checkqtyunit2nd":
	        baseQtyField = "checkbaseqty";
	        break;
	      case "qty2ndacc":
	        baseQtyField = "baseqtyacc";
	        break;
	      default:
	        break;
	    }
		return baseQtyField;
	}
	
	public static void showQtyErrorTip(BigDecimal qtyAmount)
	  {
	    CommonUtils.showQtyErrorTip(qtyAmount);
	  }
	
	/**
	 * Turns the derived base quantity back into the row's unit, writes it to the matching quantity
	 * field and recomputes gain and loss without re-deriving second-unit values.
	 */
	private void setQtyByBaseQtyChange(IDataModel bill, int rowindex, DynamicObject material, DynamicObject baseUnit, BigDecimal baseQty,String propName)
	  {
	    BigDecimal qty = BigDecimal.ZERO;
	    // A zero base quantity skips the conversion and writes a main quantity of zero.
	    if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
	      DynamicObject unit = 
	        (DynamicObject)bill.getValue("unit", rowindex);
	      // Without a unit or a usable rate, the method returns before writing any quantity or
	      // recomputing.
	      if (unit == null) {
	        return;
	      }
	      BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv((Long)material.getPkValue(), 
	        (Long)unit.getPkValue(), 
	        (Long)baseUnit.getPkValue());
	      if ((unitRate == null) || (unitRate.compareTo(BigDecimal.ZERO) == 0)) {
	        return;
	      }
	      if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
	        return;
	      }
	      unitRate = unitRate.setScale(10);
	      // For example, base 36 at a unit-to-base rate of 12 gives 3, rounded to the unit's
	      // precision using the rounding mode stored on the unit.
	      qty = baseQty.divide(unitRate, unit.getInt("precision"), 
	        PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
	    }
	    showQtyErrorTip(qty);
		String qtyField = getQtyField(propName);
		setValue(qtyField,qty, rowindex,false);
	    // Passing true stops calculateGainAndLossQty from overwriting the second-unit values the
	    // user just entered.
	    calculateGainAndLossQty(bill,true,rowindex);
	  }

	/**
	 * Mirrors getBaseQtyField for the main unit: "checkqtyunit2nd" maps to "checkqty", "qty2ndacc"
	 * to "qtyacc", and anything else to "qty".
	 */
	private static String getQtyField(String propName) {
		String qtyField = "qty";
		switch (propName)
		{
		case "checkqtyunit2nd":
			qtyField = "checkqty";
			break;
		case "qty2ndacc":
			qtyField = "qtyacc";
			break;
		default:
			break;
		}
		return qtyField;
	}
	
	/**
	 * Rate from the material's auxiliary unit to its base unit, looked up through the page cache;
	 * null when the material or either unit is missing.
	 */
	public static BigDecimal getAuxptyRateCache(IPageCache pageCache, DynamicObject material){
		if (material == null)
		{
			return null;
		}
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		DynamicObject baseUnit = material.getDynamicObject("baseunit");
		if ((auxptyUnit == null) || (baseUnit == null))
		{
			return null;
		}
		BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long)material.getPkValue(), 
				(Long)auxptyUnit.getPkValue(), 
				(Long)baseUnit.getPkValue(),
				pageCache);
		return unit2ndRate;
	}
	
	private void changeWarehouse(ChangeData[] valueSet) {
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			// Compares by reference; the first unchanged entry ends the method, so later entries
			// in the set are not processed.
			if(newValue==oldValue) {
				return;
			}
			int rowindex = valueSet[i].getRowIndex();	
			// Location is cleared through the model with events, because a location from the old
			// warehouse no longer applies.
			getModel().setValue("location", null, rowindex);
			if(newValue!=null) {
				boolean isopenlocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
				// When the warehouse is cleared, location is emptied but its enabled state is not
				// changed.
				view.setEnable(isopenlocation, rowindex, "location");
			}
		}	
	}

	private void changeOwnerAndKeeperType(Object newValue, String field, int rowIndex) {
		// The organization type fills the field from the bill's org; any other type just unlocks
		// the field for manual entry.
		if("bos_org".equals(newValue)){
			DynamicObject org =(DynamicObject) getModel().getValue("org");
			dealOwnerAndKeeper(org,Boolean.FALSE,field,rowIndex);
		}else{
			getView().setEnable(Boolean.valueOf(true),rowIndex,field);
		}
	}

	private void changeOperator(DynamicObject operator) {
		if (operator != null) {
			// The selected value is replaced by the full cached "bd_operator" record, which
			// carries the group and linked user.
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
			DynamicObject org =(DynamicObject) getModel().getValue("org");
			// Finds the department ids the service returns for the bill's org; the user's first
			// department in that list becomes the bill department.
			List<Long> deptids = OrgServiceHelper.getAllToOrg("15", "01",(Long)org.getPkValue(),0L);
			if(deptids!=null && deptids.size()>0) {				
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), false);
				if (userdeptIds!=null && userdeptIds.size()>0) {
					for(Long deptId:userdeptIds) {
						// If none of the user's departments is in the list, the department field
						// keeps its current value.
						if(deptids.contains(deptId)) {
							getModel().setValue("dept", deptId);
							break;
						}
					}
				}
			}else {
				// With no departments returned for the org, the user's first department is used
				// without any org filter.
				List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), false);
				if (userdeptIds!=null && userdeptIds.size()>0) {
					getModel().setValue("dept", userdeptIds.get(0));
				}
			}
		} else {
			getModel().setValue("operatorgroup", null);
			getModel().setValue("dept", null);
		}
	}
	
	private void changeOperatorGroup(DynamicObject operatorGroup) {
		
		// Clearing the group clears the operator; choosing a group leaves the operator as it is.
		if(operatorGroup == null ){
			getModel().setValue("operator", null);
		}
	}

	private IDataModel getModel(){
		return view.getModel();
	}

	private void changeMaterialEvent(DynamicObject materialInvInfo,int rowIndex) {
		// Clearing first keeps old unit, lot and date values from surviving onto a different
		// material, or onto an empty row.
		clearMaterialInfo(getModel(), rowIndex);
		getView().setEnable(Boolean.valueOf(materialInvInfo != null),rowIndex,"configuredcode");
		if (materialInvInfo != null) {
			resetMaterialInfo(getModel(),materialInvInfo, rowIndex);
		}
	}


	/**
	 * The changed field name and value are not used; the whole row is recomputed.
	 */
	private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
		Object material = getModel().getValue("material",rowIndex);
		if (material == null)
		{
			// The exception stops handling and shows the message when quantities are edited on a
			// row with no material.
			throw new KDBizException(ResManager.loadKDString("请先选择物料信息", "BillBizQtyPlugin_0", "scmc-im-formplugin", new Object[0]));
		}
		calculateGainAndLossQty(getModel(),false,rowIndex);
	}

	/**
	 * Derives base quantities, then the gain and loss for the main unit, optionally the second
	 * unit, and the base unit, from the row's qty, qtyacc, checkqty and adjustqty.
	 */
	private void calculateGainAndLossQty(IDataModel model,Boolean fromQty2ndChanged, int entryCurrentRowIndex) {
		DynamicObject materialInvInfo = (DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex).get("material");
		DynamicObject material = MaterialHelper.getMaterialByMatBiz( materialInvInfo );
		if (material == null)
		{
			throw new KDBizException(ResManager.loadKDString("请先选择物料信息", "BillBizQtyPlugin_0", "scmc-im-formplugin", new Object[0]));
		}

		DynamicObject unit  =(DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex).get("unit");
		DynamicObject baseunit  =(DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex).get("baseunit");
		DynamicObject unit2nd  =(DynamicObject) model.getEntryRowEntity("billentry", entryCurrentRowIndex).get("unit2nd");
		

		// Both rates start from the row's unit: one to the base unit, one to the second unit.
		BigDecimal baseunitRate = BillQtyAndUnitHelper.getUnitRateConv(((Long) material.getPkValue()), unit == null ? null : (Long)unit.getPkValue(),
				baseunit == null ? null : (Long)baseunit.getPkValue());
		BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv((Long)material.getPkValue(),unit==null?null:(Long)unit.getPkValue(), unit2nd==null?null:(Long)unit2nd.getPkValue());	
			
		// These four values are multiplied directly, so each must be non-null, as must the base
		// rate.
		BigDecimal qty = (BigDecimal)model.getValue("qty", entryCurrentRowIndex);
		BigDecimal qtyacc = (BigDecimal)model.getValue("qtyacc", entryCurrentRowIndex);
		BigDecimal checkqty = (BigDecimal)model.getValue("checkqty", entryCurrentRowIndex);
		BigDecimal adjustqty = (BigDecimal)model.getValue("adjustqty", entryCurrentRowIndex);
		
		
		// For example, qty 5 at a rate of 12 gives baseqty 60, rounded to base unit precision and
		// written with events off.
		BigDecimal baseQty = qty.multiply(baseunitRate);
		baseQty = PrecisionAccountHelper.dealWithprecision(model, "baseunit", entryCurrentRowIndex, baseQty);
		setValue("baseqty", baseQty, entryCurrentRowIndex, false);
		
		BigDecimal checkBaseQty =checkqty.multiply( baseunitRate);
		checkBaseQty = PrecisionAccountHelper.dealWithprecision(model, "baseunit", entryCurrentRowIndex, checkBaseQty);
		setValue("checkbaseqty",checkBaseQty,entryCurrentRowIndex,false);

		model.beginInit();
		changeGainAndLossQtly(qty,model,"qtyacc","gainqty","lossqty","adjustqty","checkqty",entryCurrentRowIndex);
		model.endInit();


		//换算方向是否由主单位换算辅助单位
		String unitConvertDir = material.getString("unitconvertdir");
		// Second-unit values are re-derived only when the conversion direction includes inventory
		// unit to second unit.
		boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if(isConvert && !fromQty2ndChanged) {//辅助数量改变引起的计算不再重算辅助数量
			 model.beginInit();
		     BigDecimal qtyunit2nd = (BigDecimal) qty.multiply(unit2ndRate);
		     qtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex, qtyunit2nd);
		     BigDecimalUtils.showBigDecimalErrorTip(model, qtyunit2nd, "qtyunit2nd");
		     setValue("qtyunit2nd", qtyunit2nd, entryCurrentRowIndex, false);
			 
		     BigDecimal qty2ndacc = (BigDecimal)qtyacc.multiply(unit2ndRate);
		     qty2ndacc = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex, qty2ndacc);
		     setValue("qty2ndacc", qty2ndacc, entryCurrentRowIndex, false);
		     
		     BigDecimal checkqtyunit2nd =(BigDecimal) checkqty.multiply(unit2ndRate);
		     checkqtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex, checkqtyunit2nd);
		     setValue("checkqtyunit2nd", checkqtyunit2nd, entryCurrentRowIndex, false);
		     
		     BigDecimal adjustqtyunit2nd =(BigDecimal) adjustqty.multiply(unit2ndRate);
		     adjustqtyunit2nd = PrecisionAccountHelper.dealWithprecision(model, "unit2nd", entryCurrentRowIndex, adjustqtyunit2nd);
		     setValue("adjustqtyunit2nd", adjustqtyunit2nd, entryCurrentRowIndex, false);
		     
		     changeGainAndLossQtly(qtyunit2nd,model,"qty2ndacc","gainqty2nd","lossqty2nd","adjustqtyunit2nd","checkqtyunit2nd",entryCurrentRowIndex);
		     model.endInit();
		}
		//计算基本的盈亏累计数
		BigDecimal baseqtyacc = qtyacc.multiply(baseunitRate);
		baseqtyacc = PrecisionAccountHelper.dealWithprecision(model, "baseunit", entryCurrentRowIndex, baseqtyacc);
		setValue("baseqtyacc", baseqtyacc, entryCurrentRowIndex, false);
		
			
		// The base gain and loss compare the unrounded qty times the rate against "baseqtyacc" and
		// "adjustbaseqty", unless counted entry is on, in which case "checkbaseqty" is used.
		changeGainAndLossQtly(qty.multiply(baseunitRate),model,"baseqtyacc","basegainqty","baselossqty","adjustbaseqty","checkbaseqty",entryCurrentRowIndex);
		 // 刷新分录行显示
		BillViewHelper.updateViewRow(view,entryCurrentRowIndex,"billentry");
	}
	
	/**
	 * Shared gain/loss rule for one unit set. Requires non-null accumulated, adjustment and
	 * enablecheck values.
	 */
	private void changeGainAndLossQtly(BigDecimal newValue,IDataModel model,String accField,String gainField,String lossField,String adjustField,String checkField,int currentRow) {
		//是否录入实盘
		boolean enablecheck =(boolean) model.getValue("enablecheck");
		BigDecimal gainQty = BigDecimal.ZERO;
		BigDecimal lossQty = BigDecimal.ZERO;
		
		BigDecimal checkqty =(BigDecimal) model.getValue(checkField, currentRow);
		BigDecimal adjustqty =(BigDecimal) model.getValue(adjustField, currentRow);
		BigDecimal acc = (BigDecimal) model.getValue(accField, currentRow);
		BigDecimal countAcc = acc.add(adjustqty);
		// With counted entry enabled, the check quantity replaces the passed value as the figure
		// compared.
		if(enablecheck){
			newValue = checkqty;
		}
		// Both start as the same difference: counted minus accumulated minus adjustment. The
		// branches below decide which field receives it.
		gainQty=lossQty=newValue.subtract(acc).subtract(adjustqty);
		//当前数量大于等于零，并且处理过后的累计盈亏数量小于零
		if((newValue.compareTo( BigDecimal.ZERO )>=0) && (countAcc.compareTo( BigDecimal.ZERO)<0)){
			//盘盈数量为当前数量减去累计数量和调整数量
			model.setValue(gainField,gainQty,currentRow);
			//盘亏数量为0
			model.setValue(lossField,BigDecimal.ZERO,currentRow);
		}
		//当前数量大于等于累计数量，并且处理过后的累计盈亏数量大于等于零
		if((newValue.compareTo(countAcc)>=0) && (countAcc.compareTo( BigDecimal.ZERO )>=0)){
			//盘盈数量为当前数量减去累计数量和调整数量
			model.setValue(gainField,gainQty,currentRow);
			//盘亏数量为0
			model.setValue(lossField,BigDecimal.ZERO,currentRow);
		}
		//当前数量小于累计数量，并且处理过后的累计盈亏数量大于等于零
		if( (newValue.compareTo(countAcc) <0 ) && (countAcc.compareTo( BigDecimal.ZERO)>=0)){
			//盘盈数量为0
			model.setValue(gainField,BigDecimal.ZERO,currentRow);
			//盘亏数量为差额的绝对值
			model.setValue(lossField,lossQty.abs(),currentRow);
		}
	}


	/**
	 * The fields are written inside beginInit/endInit, and the row is then refreshed for display.
	 */
	private void clearMaterialInfo(IDataModel bill, int rowindex) {
        bill.beginInit();

		bill.setValue( "unit", null, rowindex );
		bill.setValue( "qty", null, rowindex );
		bill.setValue( "baseunit", null, rowindex );
		bill.setValue( "baseqty", null, rowindex );

		bill.setValue( "auxpty", null, rowindex );
		bill.setValue( "unit2nd", null, rowindex );
		bill.setValue( "qtyunit2nd", null, rowindex );
		bill.setValue( "producedate", null, rowindex );

		bill.setValue( "expirydate", null, rowindex );
		bill.setValue( "lotnumber", null, rowindex );
		bill.setValue( "lot", null, rowindex );
		bill.setValue( "configuredcode", null, rowindex );

		bill.endInit();
		//刷新分录行显示
        BillViewHelper.updateViewRow(view,rowindex,"billentry");
	}



	/**
	 * Assumes the master material, its base unit and the inventory unit all exist; a missing one
	 * throws NullPointerException.
	 */
	private void resetMaterialInfo(IDataModel bill, DynamicObject materialInvInfo, int rowIndex) {
		DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz( materialInvInfo );

		//配置属性为配置时才可以选择配置编码
		getView().setEnable( "2".equals( masterMaterial.get( "configproperties" ) ) ,rowIndex,"configuredcode" );

		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);

        boolean isOnShelf = materialInvInfo.getBoolean( "enableshelflifemgr" );

        view.setEnable( Boolean.valueOf( isOnShelf ), rowIndex,new String[] { "producedate" } );
        view.setEnable( Boolean.valueOf( isOnShelf ), rowIndex,new String[] { "expirydate" } );

        boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
		// When the auxiliary property is off, the cell is only disabled; column visibility is left
		// as it was.
		if(isuseauxpty){
            view.setVisible(isuseauxpty, new String[] { "auxpty" });
            view.setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[] { "auxpty" });
        }else{
            view.setEnable(Boolean.valueOf(isuseauxpty), rowIndex, new String[] { "auxpty" });
        }

		 //有辅助单位时，辅助数量可用，可录入
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");

            // With an auxiliary unit, the row's second unit is filled and its quantity opened;
            // without one, both second-unit quantity cells are locked.
            if (auxptyUnit != null) {
                BigDecimal unit2ndRate = BillQtyAndUnitHelper.getUnitRateConv((Long)masterMaterial.getPkValue(), (Long)auxptyUnit.getPkValue(),
                        (Long)baseUnit.getPkValue());
                logger.info("物料改变，计算出的辅助换算率为："+unit2ndRate);
                unit2ndRate = (unit2ndRate == null) ? BigDecimal.ZERO : unit2ndRate;
                bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
                view.setVisible(Boolean.TRUE,new String[] { "unit2nd" });
                view.setVisible(Boolean.TRUE,new String[] { "qtyunit2nd" });
				view.setEnable( Boolean.TRUE, rowIndex,new String[] { "qtyunit2nd" });
            } else {
                view.setEnable(Boolean.FALSE, rowIndex, new String[] { "qtyunit2nd" });
				view.setEnable( Boolean.FALSE, rowIndex,new String[] { "checkqtyunit2nd" });
            }

		boolean enablelot =(boolean) materialInvInfo.getBoolean( "enablelot" );
		// Disabling lot entry also clears any lot number and lot reference on the row.
		if(enablelot){
            view.setEnable(Boolean.valueOf(true), rowIndex, "lotnumber");
			view.setEnable( Boolean.valueOf( true ), rowIndex, "lot" );
		}else{
            view.setEnable(Boolean.valueOf(false), rowIndex,"lotnumber");
            // These two calls pass the row index, so they write to rowIndex and not to the
            // model's current row.
            getModel().setValue("lotnumber", null, rowIndex);
			view.setEnable( Boolean.valueOf( false ), rowIndex, "lot" );
			getModel().setValue("lot", null, rowIndex);
		}
		
		DynamicObject unit = materialInvInfo.getDynamicObject( "inventoryunit" );
		
		// The inventory unit is set last, after base and second units are in place.
		bill.setValue( "unit", unit.getPkValue(), rowIndex );

		//刷新分录行显示
		BillViewHelper.updateViewRow(view, rowIndex, "billentry");
	}
	
	private void dealOwnerAndKeeper(DynamicObject org, boolean isCreateNew, String field,int rowIndex) {
		String typeField = "ownertype";
		Long orgId = (Long) org.getPkValue();
		Long ownerID = OwnerHelper.getDefaultOwner(orgId);
		if ("keeper".equals(field)) {
			typeField = "keepertype";
			// The keeper is the org itself, while the owner comes from OwnerHelper's default owner
			// for that org.
			ownerID = orgId;
		}
		if (isCreateNew) {
			int entryRowCount = getModel().getEntryRowCount("billentry"); 
			for(int i = 0;i<entryRowCount;i++){
				 Object type = getModel().getValue(typeField,i);
				 if("bos_org".equals(type)){
					 getModel().setValue(field, ownerID,rowIndex);
				 }
			}
		} else {
			// Writes only if the row's type is still the organization type; keeper is then locked,
			// while owner stays editable.
			Object type = getModel().getValue(typeField,rowIndex);
			if("bos_org".equals(type)){
				getModel().setValue(field, ownerID,rowIndex);	
				if("keeper".equals(field)){
					getView().setEnable(Boolean.valueOf(false), rowIndex, field);
				}
			}			
		}		
	}

	private IFormView getView() {
     return view;
   }

	/**
	 * 设置字段值
	 */
	public void setValue(String key, Object value,boolean isTriggerChangeEvent) {
		// Writes the header field through DataChangeHelper, firing change events only when the
		// flag is true.
		DataChangeHelper.setValue(this.getModel(),key, value,isTriggerChangeEvent);
	}

	/**
	 * 设置单据指定行的字段值
	 * @param rowIndex 指定行号
	 */
	public void setValue(String key, Object value, int rowIndex,boolean isTriggerChangeEvent) {
		// Row-level variant; with the flag false the write does not reach propertyChanged, which
		// every derived-field write in this class relies on.
		DataChangeHelper.setValue(this.getModel(),key, value,rowIndex,isTriggerChangeEvent);
	}

	private String getDateStr(Date date) {
	   String dateStr = null;
	   // A null date gives null, which String.format renders as "null" in messages.
	   if(date == null){
	       return dateStr;
       }
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}

	/**
	 * Called for imported rows, which arrive without the edit events that would have cleaned dates
	 * and computed quantities. Rows without a material are skipped.
	 */
	public void handleNewImportEntry(int rowIndex) {
		DynamicObject materialInvInfo = (DynamicObject) getModel().getValue("material",rowIndex);

		if(materialInvInfo == null){
			return;
		}
		//未启用保质期管理的，清空生产日期和到期日
		if( !materialInvInfo.getBoolean( "enableshelflifemgr" )){
			setValue("producedate",null,rowIndex,false);
			setValue("expirydate",null,rowIndex,false);
		}
		// Runs the full main-unit recalculation, including second-unit re-derivation, since false
		// is passed.
		calculateGainAndLossQty(getModel(),false,rowIndex);
	}

	//校验到期日不能小于生产日期
	private void checkShelflifeDate(Date produceDate,Date expirydate,int rowIndex ,String key,DynamicObject materialInvInfo){
		// Only flags a pair where both dates are present; the field named by key, the one just
		// edited, is cleared with events off.
		if(expirydate!=null && produceDate!=null && expirydate.before(produceDate)){
			String newExpirydateStr = getDateStr( expirydate  );
			String newProduceDateStr = getDateStr( produceDate  );
			String msg = String.format(ResManager.loadKDString("第%1$s行物料[%2$s]的到期日期[%3$s]小于生产日期[%4$s]，请修改到期日期或确认 物料库存信息 的“到期日计算方式”设置是否正确。",
					"ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]), rowIndex+1,materialInvInfo.get( "masterid.name" ) ,newExpirydateStr,newProduceDateStr);
			this.getView().showErrorNotification(msg);
			this.setValue(key,null,rowIndex,false);
		}
	}


}
