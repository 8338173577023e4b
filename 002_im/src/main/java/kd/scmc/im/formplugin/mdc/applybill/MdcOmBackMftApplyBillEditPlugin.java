/*
 * On creation of a new bill, material type "C" is always written; the bill type numbered
 * im_mdc_mftomreapplybill_BT_S and business type WX110 follow only when the status is "A".
 */
package kd.scmc.im.formplugin.mdc.applybill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Outsourcing return plugin: material type "C", the outsourcing return bill type and business type
 * "WX110".
 */
public class MdcOmBackMftApplyBillEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IDataModel model = this.getModel();
		model.setValue("materialtype","C");
		String billstateVal = (String) model.getValue("billstatus");
		// For any status other than "A", only the material type is written.
		if (!"A".equals(billstateVal)) {
			return;
		}

		// 单据类型
		QFilter qf = new QFilter("number", "=", "im_mdc_mftomreapplybill_BT_S");
		DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] {qf});
		DynamicObject billtype = (DynamicObject) model.getValue("billtype");
		// A bill type that already matches the lookup by primary key ends processing here, so the
		// business type keeps the value the model had.
		if (!ObjectUtils.isEmpty(billtype) && billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
			return;
		}
		// This is reached only when the field is empty or holds another bill type, and only then
		// is the business type assigned below.
		model.setValue("billtype",billTypeQuery);

		// 业务类型
		DynamicObject biztype = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", new QFilter[] {new QFilter("number", "=", "WX110")});
		model.setValue("biztype",biztype);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

	}

}
