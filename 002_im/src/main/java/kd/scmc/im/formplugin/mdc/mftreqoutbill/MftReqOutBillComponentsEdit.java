/*
 * Lets a user pick a replacement record for an entry row from a list and copies its details onto
 * that row. Clicking the materialreplace field runs beforeClick. That method requires the row's
 * manubill, then opens a list filtered by the header's mainbillid, with a close callback keyed
 * materialreplace. closedCallBack then loads the picked record and fills materialreplace,
 * materialrep, stockentryid, stockentryseq and stockbillno on the current row. propertyChanged
 * keeps these fields consistent and copies owner and keeper types from the header's invscheme.
 * Which list and bill entities are used depends on whether the form's entity name matches the
 * feed-order bill type.
 */
package kd.scmc.im.formplugin.mdc.mftreqoutbill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

/**
 * <p>生产领料单 child form </p>
 *
 */
public class MftReqOutBillComponentsEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Field key of the clickable text field, and also the action id of the close callback, so the
     * one value links beforeClick to closedCallBack.
     */
    public static final String ENTITY_MATERIALREPLACE = "materialreplace";
    public static final String ENTITY_MATERIALREP = "materialrep";
    public static final String ENTITY_STOCKENTRYID = "stockentryid";
    public static final String ENTITY_STOCKENTRYSEQ = "stockentryseq";
    public static final String ENTITY_ENTITY = "billentry";
    /**
     * Bill entity read for its billno in closedCallBack; a form whose entity name matches the
     * feed-order type uses KEY_STOCK_BILL instead.
     */
    public static final String KEY_OUTSTOCK_BILL = "om_mftstock";
    public static final String KEY_STOCK_BILL = "pom_mftstock";
    public static final String ENTITY_MANUBILL = "manubill";
    public static final String ENTITY_STOCKBILLNO = "stockbillno";
    /**
     * List entity for the feed-order form; every other form uses ENTITYID_OUTMATERIALREPLACE_F7,
     * both when opening the list and when reloading the picked row.
     */
    public static final String ENTITYID_MATERIALREPLACE_F7 = "im_mdc_mftstockf7";
    public static final String ENTITYID_OUTMATERIALREPLACE_F7 = "im_mdc_outmftstockf7";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the plugin as click listener on this field is what makes clicks on it reach
        // beforeClick.
        TextEdit materialReplaceEdit = this.getView().getControl(ENTITY_MATERIALREPLACE);
        materialReplaceEdit.addClickListener(this);

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(ENTITY_MATERIALREPLACE)) {
            // The row being edited is the entry grid's current row, and its manubill must be set
            // before a replacement can be picked.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            String fieldName = (String) this.getModel().getValue("manubill", entryCurrentRowIndex);

            String name = this.getModel().getDataEntityType().getName();
            if (StringUtils.isBlank(fieldName)) {
                String orderNoName = queryName("manubill", name);
                // The pattern uses only %2$s, so the tip shows the field's display name from
                // queryName and the row number passed first is not printed; cancelling the event
                // stops the click.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%2$s。", "MftReqOutBillComponentsEdit_0", "scmc-mm-mdc", new Object[0]), entryCurrentRowIndex + 1, orderNoName));
                evt.setCancel(true);
                return;
            }

            // The header's mainbillid limits the list to records whose entryid equals it;
            // closedCallBack reads the same value to load the bill number.
            Long mainbillid = (Long) this.getModel().getValue("mainbillid");

            //ID
            String stockName = ENTITYID_OUTMATERIALREPLACE_F7;

            // 投料单使用对应的F7
            if (StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
                stockName = ENTITYID_MATERIALREPLACE_F7;
            }

            QFilter qfList = new QFilter("entryid", "=", mainbillid);
            // The close callback named materialreplace makes the platform call closedCallBack with
            // that action id when the list closes.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(stockName, false);
            CloseCallBack closeCallBack = new CloseCallBack(this, ENTITY_MATERIALREPLACE);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qfList.toArray()));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each changed row is handled on its own row, whichever rows the grid has selected.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();

            // The changed property is the same for every entry in the change set; only the row
            // index differs.
            String key = e.getProperty().getName();
            if (ENTITY_MATERIALREPLACE.equals(key)) {
                String materialreplace = (String) this.getModel().getValue(ENTITY_MATERIALREPLACE, rowIndex);
                // A blank replacement means no picked record, so the material, entry id, row
                // sequence and bill number tied to it are cleared as well.
                if (StringUtils.isBlank(materialreplace)) {
                    this.getModel().setValue(ENTITY_MATERIALREP, null, rowIndex);
                    this.getModel().setValue(ENTITY_STOCKENTRYID, null, rowIndex);
                    this.getModel().setValue(ENTITY_STOCKENTRYSEQ, null, rowIndex);
                    this.getModel().setValue(ENTITY_STOCKBILLNO, null, rowIndex);
                }
            }

            if (ENTITY_MANUBILL.equals(key)) {
                String orderno = (String) this.getModel().getValue("manubill", rowIndex);
                this.getModel().setValue(ENTITY_MATERIALREPLACE, null, rowIndex);
            }
        
            // Copies owner and keeper types from the inventory scheme entry whose outinvtype matches
            // this row. Entries with empty type strings are skipped; if several match, the last one
            // wins. With no invscheme chosen yet there is nothing to copy.
            if ("outinvtype".equals(key)) {
				Object outinvType = this.getModel().getValue("outinvtype", rowIndex);
				// getDyObjId accepts either a base-data object or a bare Long, so the comparison
				// below works whichever form the model returns.
				Long outinvTypeId = getDyObjId(outinvType);
				DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
				if (invScheme == null) {
					continue;
				}
				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				for (DynamicObject dyn : outInvTypeEntry) {
					Object outinvtype = dyn.get("outinvtype");
					Long dyObjId = getDyObjId(outinvtype);
					String outOwnerType = dyn.getString("outownertype1");
					String outKeeperType = dyn.getString("outkeepertype1");
					if (dyObjId != null) {
						if (dyObjId.equals(outinvTypeId) && !"".equals(outOwnerType) && !"".equals(outKeeperType)) {
							// 赋值
							this.getModel().setValue("outownertype", outOwnerType, rowIndex);
							this.getModel().setValue("outkeepertype", outKeeperType, rowIndex);
						}
					}
				}
			}
        }
        
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Only callbacks from the list opened in beforeClick are handled here, and a null or empty
        // selection writes nothing.
        if (ENTITY_MATERIALREPLACE.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Values go to whichever row is current when the list closes.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
            if (rows != null && !rows.isEmpty()) {
                // Only the first selected row is used.
                Object pkValue = rows.get(0).getPrimaryKeyValue();
                String name = this.getModel().getDataEntityType().getName();
                //ID
                String stockName = ENTITYID_OUTMATERIALREPLACE_F7;
                //单据标识
                String stock = KEY_OUTSTOCK_BILL;
                if (StringUtils.equals(name, BillTypeEnum.FEED_ORDER.getName())) {
                    stockName = ENTITYID_MATERIALREPLACE_F7;
                    stock = KEY_STOCK_BILL;
                }
                // The picked record is reloaded from the same list entity beforeClick opened,
                // chosen by the same feed-order test; if it cannot be loaded, nothing is written.
                DynamicObject mftstockf7 = BusinessDataServiceHelper.loadSingle(pkValue, stockName);

                if (mftstockf7 == null) {
                    return;
                }
				DynamicObject materialid = (DynamicObject) mftstockf7.get("materialid");
				//获取主数据编码 
				if(materialid!=null){
					DynamicObject masterid = materialid.getDynamicObject("masterid");
					if(null!=masterid){
						String number = masterid.getString("number");
						this.getModel().setValue(ENTITY_MATERIALREPLACE, number, entryCurrentRowIndex);
						
					}
				}
                //获取替代的基准
                this.getModel().setValue(ENTITY_MATERIALREP, materialid, entryCurrentRowIndex);
                //获取替代的ID
                this.getModel().setValue(ENTITY_STOCKENTRYID, pkValue, entryCurrentRowIndex);
                //获取替代的行号
                this.getModel().setValue(ENTITY_STOCKENTRYSEQ, mftstockf7.get("rowseq"), entryCurrentRowIndex);

                Long mainbillid = (Long) this.getModel().getValue("mainbillid");
                // Only billno is loaded, and stockbillno is set only when a bill with the header's
                // mainbillid exists in that entity.
                DynamicObject stockBill = BusinessDataServiceHelper.loadSingle(mainbillid, stock,"billno");

                if (null != stockBill) {
                    this.getModel().setValue(ENTITY_STOCKBILLNO, stockBill.get("billno"), entryCurrentRowIndex);
                }
            }
        }
    }

  //获取字段对应的字段名
    public static String queryName(String field, String entityNum) {
        // Returns the field's display name from the entity metadata, falling back to the property
        // name when the display name is empty, and null when the entity has no such field;
        // beforeClick passes manubill and the form's entity name to label its tip.
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        IDataEntityProperty iDataEntityProperty = allFieldMap.get(field);
        if (iDataEntityProperty != null) {
            String strname = iDataEntityProperty.getName();
            LocaleString name = iDataEntityProperty.getDisplayName();
            if (!name.isEmpty()) {
                strname = name.toString();
            }
            return strname;
        }
        return null;
    }
    
    /**
     * Returns the id of a DynamicObject, the value itself for a Long, and null for null or any
     * other type, such as an Integer or a String.
     */
    public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		} else if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		} else if (dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}
}
