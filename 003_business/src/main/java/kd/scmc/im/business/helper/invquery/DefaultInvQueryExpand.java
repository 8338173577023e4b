/*
 * Tailors the inventory query that is opened from a bill's entry grid, for specific bill types. It
 * narrows the material filter, names extra fields to write back, and fills defaults on entry rows
 * before and after query results are returned. getExpandFilter reads the shared filter from
 * filterMap under "filter", ANDs conditions onto it through andQFilter, and stores the result back
 * under the same key. Each hook branches on the bill's entity name, so any bill not named in a
 * branch passes through unchanged. Filter narrowing only happens for bills whose app id is "im".
 */
package kd.scmc.im.business.helper.invquery;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.InvSchemeHelper;
import kd.scmc.im.business.helper.SupplierAndCustomerHelper;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.BizTypeConsts;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

/**
 * 默认的库存查询插件实现
 */
public class DefaultInvQueryExpand implements IInvQueryExpand {

	// 业务类型领域
	private static final String BIZTYPE_DOMAIN_VMI = "6";// VMI 业务

	// 启用状态
	private static final String ENABLE_STATUS = "1";

	// 单据类型编码
	private static final String IM_PURINBILL_FARM = "im_PurInBill_FARM_BT_S";// 农牧采购入库单
	private static final String IM_PURRECBILL_FARM = "im_PurRecBill_FARM_BT_S";// 农牧采购收货单
	private static final String IM_OSPURINBILL = "im_ospurinbill_BT_S";// 委外采购入库单

	/**
	 * Conditions accumulate across branches, so a VMI bill that also has a farm bill type gets
	 * both the enablevmi and the farmproducts conditions ANDed together.
	 */
	@Override
	public void getExpandFilter(IFormView view, String entrykey, int row, String operatekey,
			Map<String, QFilter> filterMap) {
		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		MainEntityType billtype = model.getDataEntityType();
		String billtypeName = billtype.getName();
		String appid = billtype.getAppId();

		DynamicObject entry = null;
		// A negative row leaves entry null, which skips the line-type condition below.
		if (row > -1) {
			entry = (DynamicObject) model.getEntryEntity(entrykey).get(row);
		}
		QFilter filter = filterMap.get("filter");
		if ("im".equals(appid)) {
			// VMI 业务过滤
			Map<String, IDataEntityProperty> allFields = billtype.getAllFields();
			if (allFields.containsKey("biztype")) {// 部分单据没有业务类型字段
				DynamicObject biztype = bill.getDynamicObject("biztype");
				if (biztype != null) {
					String domain = biztype.getString("domain");
					if (BIZTYPE_DOMAIN_VMI.equals(domain)) {// VMI 业务加特殊过滤
						filter = andQFilter(filter, "material.enablevmi", "=", Boolean.TRUE);
					}
				}
			}

			// 分录有行类型且物料为空时，按行类型的服务属性过滤物料
			Map<String, IDataEntityProperty> allEntryFields = ((EntityType) billtype.getAllEntities().get(entrykey))
					.getFields();
			if (allEntryFields.containsKey("linetype") && entry != null) {
				DynamicObject linetype = entry.getDynamicObject("linetype");
				Object material = entry.get("material");
				// The condition applies only while the row has a line type but no material yet,
				// limiting choices to materials whose service attribute matches the line type's.
				if ((linetype != null) && (material == null)) {
					Object serviceattributePK = linetype.getDynamicObject("serviceattribute").getPkValue();

					filter = andQFilter(filter, "material.serviceattribute.fbasedataid_id", "in",
							serviceattributePK);
				}

			}

			if ("im_locationtransfer".equals(billtypeName)) { // 移位单
				// Excludes stock records whose location value is 0.
				filter = andQFilter(filter, "location", "!=", 0);
			}

			// 序列号转换单
			if ("im_adjustbill".equals(billtypeName)) {
				// 只取组织下启用了序列号管理的物料
				DynamicObject bizType = bill.getDynamicObject("biztype");

				if (bizType != null) {
					// The material lookup runs only for the serial-number transform business type;
					// other adjust-bill business types add nothing.
					if (bizType.getLong("id") == BizTypeConsts.BIZTYPE_SN_TRANSFORM) {
						long orgId = bill.getDynamicObject("org").getLong("id");

						// Queries material inventory info that is visible to the bill's org and
						// has serial management enabled, and gathers each row's masterid into a
						// set so duplicates collapse; material is then restricted to those ids.
						QFilter qFilter = new QFilter("enableserial", "=", true)
								.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId));
						DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
								"bd_materialinventoryinfo", "masterid", qFilter.toArray(), "");
						Set<Long> masterIds = new HashSet<>();
						for (Row dataRow : dataSet) {
							masterIds.add(dataRow.getLong("masterid"));
						}
						filter = andQFilter(filter, "material", "in", masterIds);
					}
				}

			}
			if (allFields.containsKey("billtype")) {
				// 农牧单据类型只取农产品物料
				DynamicObject billType = bill.getDynamicObject("billtype");
				// A missing bill type gives an empty number, which matches none of the constants,
				// so no farm or outsource condition is added.
				String billTypeNum = billType == null ? "" : billType.getString("number");
				if (IM_PURRECBILL_FARM.equals(billTypeNum) || IM_PURINBILL_FARM.equals(billTypeNum)) {
					filter = andQFilter(filter, "material.farmproducts", "=", "1");
				}
				// 委外采购入库单只取启用委外的物料
				if (IM_OSPURINBILL.equals(billTypeNum)) {
					filter = andQFilter(filter, "material.enableoutsource", "=", "1");
				}
			}

		}
		// Written back even when no branch matched, so non-im bills keep the incoming filter,
		// which may be null.
		filterMap.put("filter", filter);
	}

	/**
	 * Each returned map describes one write-back field through its "key", "type" and "formula"
	 * entries. Here billentry.inlotnumber takes the "acc" value lotnum. Every other bill or
	 * transfer type gets an empty immutable list.
	 */
	@Override
	public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entrykey, int row, String operatekey) {
		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		String billtypeName = bill.getDataEntityType().getName();
		if ("im_transdirbill".equals(billtypeName)) {
			// 直接调拨单调拨类型为A时，入库批号取库存批号
			String transtype = bill.getString("transtype");
			if ("A".equals(transtype)) {
				Map<String, String> field = new HashMap<>(3);
				field.put("key", "billentry.inlotnumber");
				field.put("type", "acc");
				field.put("formula", "lotnum");
				return Collections.singletonList(field);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Sets defaults on currentRow, the row about to be filled from a query result; chooseRow is
	 * not read. The bill-name tests are separate ifs, but at most one can match a given name.
	 */
	@Override
	public void beforeCreateRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {
		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		String billtypeName = bill.getDataEntityType().getName();
		if ("im_transdirbill".equals(billtypeName)) {
			DynamicObject scheme = (DynamicObject) model.getValue("invscheme");
			if ((scheme != null) && (scheme.getPkValue() != null)) {
				// The direct transfer branch reloads the full scheme from cache by primary key.
				// The sales outbound branch below passes the model's scheme object directly.
				DynamicObject invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(),
						"im_invscheme");
				// Entry values are initialized from the scheme first, then scheme-controlled
				// fields are enabled, then owner and keeper defaults are set on the same row.
				InvSchemeHelper.initEntrysValue(view, invScheme, currentRow);
				InvSchemeService invSchemeService = InvSchemeServiceFactory.getService(view);
				InvSchemeHelper.setEntrySchemeEnable(invSchemeService, view, currentRow);
				InvSchemeHelper.setDefalutOwnerAndKeeeper(invSchemeService, view, currentRow);
			}
		}
		if ("im_transoutbill".equals(billtypeName)) {
			DynamicObject scheme = (DynamicObject) model.getValue("invscheme");
			if ((scheme != null) && (scheme.getPkValue() != null)) {
				boolean isInUpdate = scheme.getBoolean("isinupdate");
				boolean isOutUpdate = scheme.getBoolean("isoutupdate");
				// Owner and keeper defaults are set only when the scheme updates both inbound and
				// outbound stock.
				if (isInUpdate && isOutUpdate) {
					InvSchemeService invSchemeService = InvSchemeServiceFactory.getService(view);
					InvSchemeHelper.setDefalutOwnerAndKeeeper(invSchemeService, view, currentRow);
				}
			}
		}
		if (("im_purinbill".equals(billtypeName)) || ("im_ospurinbill".equals(billtypeName))
				|| ("im_purreceivebill".equals(billtypeName))) {
			SupplierAndCustomerHelper.setSupplier(view, currentRow);
		}
		if ("im_saloutbill".equals(billtypeName)) {
			DynamicObject scheme = (DynamicObject) model.getValue("invscheme");
			if ((scheme != null) && (scheme.getPkValue() != null)) {
				InvSchemeService invSchemeService = InvSchemeServiceFactory.getService(view);
				InvSchemeHelper.initEntrysValue(view, scheme, currentRow);
				InvSchemeHelper.setEntrySchemeEnable(invSchemeService, view, currentRow);
				InvSchemeHelper.setDefalutOwnerAndKeeeper(invSchemeService, view, currentRow);
			}
			// The customer is set for sales outbound rows whether or not a scheme is chosen.
			SupplierAndCustomerHelper.setCustomer(view, currentRow);
		}
		if ("im_invinspectbill".equals(billtypeName)) {
			// 检验单分录需求组织取组织
			model.setValue("entryreqorg", model.getValue("org"), currentRow);
		}
	}

	/**
	 * Lets callers chain from a null filter: the first condition creates a new QFilter, and later
	 * ones return the result of and() on the existing filter.
	 */
	protected final QFilter andQFilter(QFilter filter, String property, String cp, Object value) {
		if (filter != null) {
			return filter.and(property, cp, value);
		} else {
			return new QFilter(property, cp, value);
		}
	}

	@Override
	public void afterReturnRow(IFormView view, String entrykey, int chooseRow, int currentRow, String operatekey) {

		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		String billtypeName = bill.getDataEntityType().getName();

		// 没有关联来源的行标记为新增行
		if ("im_mdc_mftfeedorder".equals(billtypeName) || "im_mdc_omfeedbill".equals(billtypeName)) {
			// currentRow must index the billentry collection. A null or empty billentry_lk
			// collection counts as having no source link.
			DynamicObject billentry = ((DynamicObjectCollection) model.getEntryEntity("billentry")).get(currentRow);
			DynamicObjectCollection linkColl = billentry.getDynamicObjectCollection("billentry_lk");
			if (linkColl == null || linkColl.size() == 0) {
				model.setValue("isadd", "1", currentRow);
			}
		}
	}

}
