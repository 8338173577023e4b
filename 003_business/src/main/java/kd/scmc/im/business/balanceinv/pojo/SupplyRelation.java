/*
 * Reads the entries of a supply relation record into two maps keyed by supply org id: one holds
 * each org's supply order, the other whether that org provides safety stock. The org ids are also
 * turned into an "in" filter.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 供货关系
 *
 */
public class SupplyRelation {
	
	Map<Long,Integer> supplyOrg2OrderMap;
	
	Map<Long,Boolean> supplyOrg2ProviderMap;
	
	public SupplyRelation(DynamicObject supplyRelation) {
		supplyOrg2OrderMap = new HashMap<Long, Integer>();
		supplyOrg2ProviderMap = new HashMap<Long, Boolean>();
		
		init(supplyRelation);
	}

	private void init(DynamicObject supplyRelation) {
		DynamicObjectCollection entries = supplyRelation.getDynamicObjectCollection("entryentity");
		
		// If an org appears in more than one entry, the later entry wins in both maps.
		for (DynamicObject entry : entries) {
			long supplyOrgId = entry.getDynamicObject("supplyorgunit").getLong("id");
			
			supplyOrg2OrderMap.put(supplyOrgId, entry.getInt("supplyorder"));
			//是否安全库存提供者
			supplyOrg2ProviderMap.put(supplyOrgId, entry.getBoolean("issafeinvprovide"));
		}
		
	}

	public Map<Long, Integer> getSupplyOrg2OrderMap() {
		return supplyOrg2OrderMap;
	}

	public Map<Long, Boolean> getSupplyOrg2ProviderMap() {
		return supplyOrg2ProviderMap;
	}
	
	/**
	 * Returns null when the field name is empty or the relation has no entries, so the caller must
	 * check for null before using the filter.
	 */
	public QFilter getRelationFilter(String supplyOrgField) {
		if(!StringUtils.isEmpty(supplyOrgField) && supplyOrg2OrderMap.size() > 0) {
			return new QFilter(supplyOrgField, QCP.in, supplyOrg2OrderMap.keySet());
		}
		return null;
	}
}
