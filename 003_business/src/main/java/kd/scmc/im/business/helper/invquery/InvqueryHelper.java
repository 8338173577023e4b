package kd.scmc.im.business.helper.invquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存查询配置 (im_invqueryconf): finding a bill's configuration and the default return order of a
 * balance field.
 */
public class InvqueryHelper {

	/** 即时库存余额: the entity whose fields a configuration maps. */
	public static final String INV_REALBALANCE = "im_inv_realbalance";

	private InvqueryHelper() {
	}

	/** The configuration of the bill type's inventory query operation, loaded whole, or null. */
	public static DynamicObject getInvQueryCfg(String billtype, String operatekey) {
		QFilter filter = new QFilter("srcbillobj", "=", billtype);
		filter.and("operatekey", "=", operatekey);
		// Only the id is queried first, and then the whole configuration is loaded by it.
		DynamicObject found = QueryServiceHelper.queryOne("im_invqueryconf", "id", filter.toArray());
		return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), "im_invqueryconf");
	}

	/**
	 * 默认返回顺序: the place (from 1) of the field among the inventory balance's fields, so the
	 * queried stock comes back in the balance's own column order; 0 for a field it does not have.
	 */
	public static Object getDefaultReturnOrder(String field) {
		int order = 1;
		// The order follows the iteration order of the balance entity's field map, counting from
		// 1.
		for (String name : kd.bos.entity.EntityMetadataCache.getDataEntityType(INV_REALBALANCE).getAllFields().keySet()) {
			if (name.equals(field)) {
				return order;
			}
			order++;
		}
		// A field the balance does not have returns 0, which comes before every real place.
		return 0;
	}
}
