package kd.scmc.im.business.helper.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 导入校验数据源: the base data that the import validators check the imported bills against,
 * loaded once for a batch.
 */
public class ImptDataSourceHelper {

	/** 收货方 */
	private static final String RECEIVER = "0";

	/** 发货方 */
	private static final String SENDER = "1";

	/** 收发双方 */
	private static final String BOTH = "2";

	/**
	 * Which side each bill's inventory scheme updates: "0" in only (receiver), "1" out only
	 * (sender), "2" both or neither.
	 *
	 * @param invschemeToBills inventory scheme id to the ids of the bills that use it
	 */
	public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
		Map<Long, String> billToTransceiver = new HashMap<>(16);
		// With no schemes, no query is run.
		if (invschemeToBills.isEmpty()) {
			return billToTransceiver;
		}
		QFilter filter = new QFilter("id", "in", invschemeToBills.keySet());
		for (DynamicObject scheme : QueryServiceHelper.query("im_invscheme", "id,isinupdate,isoutupdate", filter.toArray())) {
			boolean in = scheme.getBoolean("isinupdate");
			boolean out = scheme.getBoolean("isoutupdate");
			// In only gives "0" and out only gives "1". Both or neither gives "2".
			String transceiver = in && !out ? RECEIVER : (out && !in ? SENDER : BOTH);
			// The scheme id is read as a Long, so it finds the Long key it was queried by.
			for (Long billId : invschemeToBills.get(scheme.getLong("id"))) {
				billToTransceiver.put(billId, transceiver);
			}
		}
		return billToTransceiver;
	}

	/**
	 * The inventory schemes allowed for each "bill type.business type id" key: those whose
	 * business-type entry (bitypeentry) lists that business type.
	 */
	public static Map<String, List<Long>> getBillBizTypeToInvschemes(Set<String> billBizTypeKeys) {
		Map<String, List<Long>> billBizTypeToInvschemes = new HashMap<>(16);
		for (String key : billBizTypeKeys) {
			// The id follows the last dot: "im_purinbill.123" gives 123.
			Long bizTypeId = Long.valueOf(key.substring(key.lastIndexOf('.') + 1));
			// Each key runs its own query. A business type with no schemes maps to an empty list.
			QFilter filter = new QFilter("bitypeentry.biztype", "=", bizTypeId);
			List<Long> schemeIds = new ArrayList<>();
			for (DynamicObject scheme : QueryServiceHelper.query("im_invscheme", "id", filter.toArray())) {
				schemeIds.add(scheme.getLong("id"));
			}
			billBizTypeToInvschemes.put(key, schemeIds);
		}
		return billBizTypeToInvschemes;
	}

	/**
	 * The warehouses of each org whose enabled warehouse setup has finished initialisation
	 * (initstatus "B").
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds) {
		Map<Long, Set<Long>> orgToWarehouses = new HashMap<>(16);
		// Only enabled setups ("1") count. An org without one has no entry in the map.
		QFilter filter = new QFilter("org.id", "in", orgIds).and("initstatus", "=", "B").and("enable", "=", "1");
		for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "org.id,warehouse.id", filter.toArray())) {
			orgToWarehouses.computeIfAbsent(setup.getLong("org.id"), k -> new HashSet<>()).add(setup.getLong("warehouse.id"));
		}
		return orgToWarehouses;
	}

	/**
	 * The units of each material that convert to its base unit at a fixed rate: the base unit
	 * itself and the units of its fixed conversions (bd_measureunitconv, converttype "1").
	 *
	 * @param materialToBaseUnit material id to its base unit id
	 */
	public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialToBaseUnit) {
		Map<Long, Set<Long>> materialToUnits = new HashMap<>(16);
		if (materialToBaseUnit.isEmpty()) {
			return materialToUnits;
		}
		// The base unit goes in first, so every material has a set even when it has no fixed
		// conversion. Because every queried material is a key here, the get below never returns
		// null.
		materialToBaseUnit.forEach((material, baseUnit) -> materialToUnits.computeIfAbsent(material, k -> new HashSet<>()).add(baseUnit));
		QFilter filter = new QFilter("material", "in", materialToBaseUnit.keySet()).and("converttype", "=", "1");
		for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material.id,unit.id", filter.toArray())) {
			materialToUnits.get(conv.getLong("material.id")).add(conv.getLong("unit.id"));
		}
		return materialToUnits;
	}

	/**
	 * The account owners each inventory org may use: the company the org belongs to.
	 */
	public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> orgIds) {
		Map<Long, List<Object>> orgToOwners = new HashMap<>(16);
		for (Long orgId : orgIds) {
			List<Object> owners = new ArrayList<>(1);
			// An org that has no company gets an empty list, not a missing entry.
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, true, true);
			if (company != null) {
				owners.add(company.get("id"));
			}
			orgToOwners.put(orgId, owners);
		}
		return orgToOwners;
	}

	/**
	 * The auxiliary properties of the materials that use them (bd_material entry auxptyentry, each
	 * row an auxpty of bd_auxproperty): "materialToAuxptySize" (material id to how many) and
	 * "materialToAuxSetup" (material id to one map per property: flexfield, auxptyName, valType,
	 * valueType, istrim, length, minValue, maxValue, precision, scale). Empty for no material.
	 */
	public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialIds) {
		Map<String, Object> auxInfo = new HashMap<>(4);
		if (materialIds.isEmpty()) {
			return auxInfo;
		}
		Map<Long, Integer> materialToAuxptySize = new HashMap<>(16);
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", materialIds);
		for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id,auxptyentry", filter.toArray())) {
			List<Map<String, Object>> setups = new ArrayList<>();
			for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
				DynamicObject auxpty = row.getDynamicObject("auxpty");
				// Rows with no property set are skipped and are not counted in the size.
				if (auxpty == null) {
					continue;
				}
				Map<String, Object> setup = new HashMap<>(16);
				setup.put("flexfield", auxpty.getString("number"));
				setup.put("auxptyName", auxpty.getString("name"));
				setup.put("valType", auxpty.getString("valtype"));
				setup.put("valueType", auxpty.getString("valuetype"));
				setup.put("istrim", auxpty.getBoolean("istrim"));
				setup.put("length", auxpty.getInt("length"));
				// The bounds are passed on as doubles.
				setup.put("minValue", auxpty.getBigDecimal("minvalue").doubleValue());
				setup.put("maxValue", auxpty.getBigDecimal("maxvalue").doubleValue());
				setup.put("precision", auxpty.getInt("precision"));
				setup.put("scale", auxpty.getInt("scale"));
				setups.add(setup);
			}
			// A material with no property rows maps to 0 and an empty list.
			materialToAuxptySize.put(material.getLong("id"), setups.size());
			materialToAuxSetup.put(material.getLong("id"), setups);
		}
		auxInfo.put("materialToAuxptySize", materialToAuxptySize);
		auxInfo.put("materialToAuxSetup", materialToAuxSetup);
		return auxInfo;
	}

	/**
	 * The departments of each org (bos_adminorg rows whose "org" is it); a department marked
	 * "isdefault" also goes into outOrgToDefDept as its org's default.
	 */
	public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds, Map<Long, Long> outOrgToDefDept) {
		Map<Long, List<Long>> orgToDepts = new HashMap<>(16);
		QFilter filter = new QFilter("org.id", "in", orgIds);
		for (DynamicObject dept : QueryServiceHelper.query("bos_adminorg", "id,org.id,isdefault", filter.toArray())) {
			Long orgId = dept.getLong("org.id");
			orgToDepts.computeIfAbsent(orgId, k -> new ArrayList<>()).add(dept.getLong("id"));
			// When an org has several defaults, the last one queried wins.
			if (dept.getBoolean("isdefault")) {
				outOrgToDefDept.put(orgId, dept.getLong("id"));
			}
		}
		return orgToDepts;
	}
}
