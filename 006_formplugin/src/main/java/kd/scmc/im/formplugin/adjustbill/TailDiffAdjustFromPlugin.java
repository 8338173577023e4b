/*
 * Edits which common field-mapping configuration is used for the operation named by the form's
 * opkey custom parameter, stored as a T_IM_TAILADJUST_SETTING row keyed by fopnum. On new data,
 * the stored FCOMMONMAPID is loaded into commonmapconfig. The F7 lookup for that field offers only
 * enabled sbs_billfieldmapping entries whose source bill is im_real_bal_repo and, for the two
 * known opkeys, whose target is the other-in or other-out bill. btnok saves and closes only if
 * saving succeeded, while btncancel closes without saving.
 */
package kd.scmc.im.formplugin.adjustbill;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 即时库存余额表 返回主页面调整单
 *
 */
public class TailDiffAdjustFromPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	private static final String  CODE = "fcode";
	private static final String  COMMONMAPCONFIG = "commonmapconfig";
	private static final String SOURCEBILL = "sourcebill";
	private static final String TARGETOBJ  = "targetobj";
	private static final String IM_OTHERINBILL  = "im_otherinbill";
	private static final String IM_OTHEROUTBILL  = "im_otheroutbill";
	private static final String ADJUSTIN_SETTING  = "adjustin_setting";
	private static final String ADJUSTOUT_SETTING  = "adjustout_setting";
	private static final String IM_REAL_BAL_REPO = "im_real_bal_repo";
	private static final String ISENABLE = "isenable";
	private static final String ON = "1";
	private static final String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";
	private static final String ID = "id";
	
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok","btncancel");
		BasedataEdit commonMapConfig = (BasedataEdit) this.getView().getControl(COMMONMAPCONFIG);
		commonMapConfig.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		Object opKey =  this.getView().getFormShowParameter().getCustomParam("opkey");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// An opkey other than adjustin_setting or adjustout_setting adds no target-bill condition,
		// so only the enable flag and source bill restrict the choice.
		if (COMMONMAPCONFIG.equals(fieldKey) ) {
			QFilter qFilter = new QFilter(ISENABLE, QCP.equals,ON);
			qFilter.and(SOURCEBILL, QCP.equals, IM_REAL_BAL_REPO);
			if (ADJUSTIN_SETTING.equals(opKey)) {
				qFilter.and(TARGETOBJ, QCP.equals, IM_OTHERINBILL);
			}else if (ADJUSTOUT_SETTING.equals(opKey)) {
				qFilter.and(TARGETOBJ, QCP.equals, IM_OTHEROUTBILL);
			}
			// Matching mapping ids are read from the cache, and the lookup list is then filtered
			// by those ids rather than by the conditions themselves.
			Map<Object, DynamicObject> fieldMapping = BusinessDataServiceHelper.loadFromCache(SBS_BILLFIELDMAPPING, ID, qFilter.toArray());
			Set<Object> ids = fieldMapping.keySet();
			// This replaces any list filters already set on the lookup with the single id-in
			// filter.
			showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter(ID, QCP.in, ids)));
		}
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object opKey = this.getView().getFormShowParameter().getCustomParam("opkey");
		// Without an opkey nothing is loaded, and the field keeps its default.
		if (opKey!=null) {
			DataSet dataSet = DB.queryDataSet("kd.scmc.im.report.algox.realbal.TailDiffAdjustFromPlugin.afterCreateNewData",  new DBRoute("scm")
			,"select FCOMMONMAPID from T_IM_TAILADJUST_SETTING where fopnum = ?", new Object[] {opKey.toString()});
			Object pkId = null;
			// If several rows share the fopnum, the last one read wins. With no row, pkId stays
			// null and the field is set empty.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				pkId = row.get("FCOMMONMAPID");
			}
			this.getModel().setValue(COMMONMAPCONFIG,pkId);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c =(Control) evt.getSource();
		String key= c.getKey();
		// The form closes only after a successful save, so a missing mapping keeps the dialog open
		// with the tip shown.
		if ("btnok".equals(key) && saveConfig()) {
			this.getView().close();
		}
		if ("btncancel".equals(key)) {
			this.getView().close();
		}
	}
	
	/**
	 * Returns false without touching the database when no mapping is chosen. Otherwise it updates
	 * the existing fopnum row or inserts one, stamping the current time and user, and returns
	 * true.
	 */
	private boolean saveConfig() {
		Object commonMapConfig = this.getModel().getValue(COMMONMAPCONFIG);
		if (commonMapConfig == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写通用映射配置。", "TailDiffAdjustFromPlugin_1", "scmc-im-formplugin",new Object[0]));
			return false;
		}
		Object opKey = this.getView().getFormShowParameter().getCustomParam("opkey");
		long pkValue = ((DynamicObject)commonMapConfig).getLong("id");
		DataSet dataSet = DB.queryDataSet("kd.scmc.im.report.algox.realbal.TailDiffAdjustFromPlugin.saveConfig",  new DBRoute("scm")
		,"select fopnum from T_IM_TAILADJUST_SETTING where fopnum = ?", new Object[] {opKey.toString()});
		if (dataSet.hasNext()) {
			DB.execute(new DBRoute("scm"), "update T_IM_TAILADJUST_SETTING set FCOMMONMAPID = ?, fmodifytime = ? ,fmodifier = ? where fopnum = ?"
					,new Object[] {pkValue,new Date(),UserServiceHelper.getCurrentUserId(),opKey.toString()});
		}else {
			// A new row gets one of two fixed FID values: the first when opkey is
			// adjustin_setting, the second for any other opkey.
			DB.execute(new DBRoute("scm"), "insert into T_IM_TAILADJUST_SETTING (FID,FCOMMONMAPID, fmodifytime,fmodifier,fopnum) values(?,?,?,?,?) "
					,new Object[] {ADJUSTIN_SETTING.equals(opKey.toString())?69584236548962518l:69584236548962519l,pkValue,
							new Date(),UserServiceHelper.getCurrentUserId(),opKey.toString()});
		}
		return true;
	}

	
}
