/*
 * Checks that each entry row's material is allowed by the warehouse setup of that row's warehouse,
 * and reports the failing row numbers as an error or a warning, depending on an org-level
 * parameter. validate loads that parameter once for the orgs of all bills, then runs checkMaterial
 * on each bill whose value is present and not "0". checkMaterial fetches the warehouse setups and
 * asks isExistMaterial about each row; a material passes either directly or through one of the
 * groups returned by getMaterialGroupIdsByMaterialInv. Each setup's allowed material and group ids
 * are cached in the two instance maps, so a setup's entries are read only once per validator
 * instance.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @Description 校验物料是否允许在该仓库存放
 */
public class WarehouseMaterialValidator extends AbstractValidator {

    /**
     * Passed as the query key to QueryServiceHelper.queryDataSet when the material group rows are
     * read.
     */
    private static final String algoKey = WarehouseMaterialValidator.class.getName();
    /** key为仓库设置id，value为允许存放的物料ids */
    private Map<Object, List<Object>> entryMaterial = new HashMap<>(16);
    /** key为仓库设置id，value为允许存放的物料分组ids */
    private Map<Object, List<Long>> entryGroup = new HashMap<>(16);
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseMaterialValidator", "validate")) {
            // The parameter is read in one batch for every bill's org before the loop, so the loop
            // does no per-bill parameter reads.
            Map<Long, Object> materialScopeMap = getMaterialScopeMap();
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObject org = billEntity.getDynamicObject("org");
                if (org == null)
                    continue;
                Long orgId = org.getLong("id");
                Object param = materialScopeMap.get(orgId);
                // A bill is checked only when its org has a value for the parameter and that value
                // is not "0".
                if (param == null || param.equals("0"))
                    continue;
                checkMaterial(entity, param);
            }

        }
    }

    /**
     * key:组织ID,value:物料范围
     * @return
     */
    private Map<Long, Object> getMaterialScopeMap(){
        Map<Long, Object> materialScopeMap = new HashMap<>(16);
        Set<Long> orgIds=new HashSet<>(16);
        for (ExtendedDataEntity dataEntity: this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        // The result is keyed by org id as a string; the keys are turned back into Long values
        // below, so the map returned by this method is keyed the same way validate looks it up.
        Map<String, Map<String, Object>> batchAppParameters = ParameterReader.loadBatchSystemParameterByOrg(null, "=9Q86DR2P+Q", "05", new ArrayList<>(orgIds), 0L);
        if (batchAppParameters == null || batchAppParameters.isEmpty()) {
            return materialScopeMap;
        }
        for (java.util.Map.Entry<String, Map<String, Object>> batchAppParameter : batchAppParameters.entrySet()) {
            String orgId = batchAppParameter.getKey();
            Map<String, Object> parameters = batchAppParameter.getValue();
            // Orgs whose parameters lack this key get no map entry, which makes validate skip
            // their bills.
            if (parameters == null || !parameters.containsKey("fmeterialscope")) {
                continue;
            }
            Object materialScope = parameters.get("fmeterialscope");
            materialScopeMap.put(Long.valueOf(orgId), materialScope);
        }
        return materialScopeMap;
    }

    /**
     * 校验分录的物料是否在仓库设置允许的物料范围内
     * @param entity
     * @param param
     */
    private void checkMaterial(ExtendedDataEntity entity, Object param) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // The org is non-null here because validate skips bills without one.
        Object orgId = billEntity.getDynamicObject("org").get("id");
        // The returned map is keyed by warehouse primary key, so it is looked up below with each
        // row's warehouse pk.
        Map<Long,DynamicObject> whSetupMap = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "warehouse");
        List<String> tips = new ArrayList<String>(16);
        for (int i = 0; i < col.size(); i++) {
            DynamicObject wh = col.get(i).getDynamicObject("warehouse");
            if(wh != null) {
                // If a warehouse has no setup, the lookup gives null; isExistMaterial then returns
                // false and the row is reported.
                DynamicObject warehouseSetup = whSetupMap.get(wh.getPkValue());
                boolean res = isExistMaterial(warehouseSetup, col.get(i).getDynamicObject("material"));
                if (!res)
                    tips.add(String.valueOf(i + 1)); 
                }
        }
        if (tips.size() > 0) {
        	    ErrorCode errCode=new InvBillErrorCode().getERROR_WAREHOUSESET_MATERIAL();
            // The row numbers are joined with "、" into the message, e.g. failing rows 1 and 3 give
            // "1、3".
            String msg = String.format(errCode.getMessage(), new Object[] { String.join("、", tips)});
            // "2" adds an Error and "1" adds a Warning; any other value, besides the "0" already
            // filtered out, adds no message.
            String level = param.toString();
            if ("2".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Error);
            } else if ("1".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Warning);
            } 
        } 
        String entityName = billEntity.getDataEntityType().getName();
        // Only these three entity names have nested "afterentity" rows checked, using the fields
        // warehouse1 and material1.
        boolean isTransBill = (entityName.equals("im_assembbill") || entityName.equals("im_disassemblebill") || entityName.equals("im_adjustbill"));
        if (isTransBill) {
            tips = new ArrayList<String>(16);
            for (int i = 0; i < col.size(); i++) {
                DynamicObjectCollection afterEntry = col.get(i).getDynamicObjectCollection("afterentity");
                for (DynamicObject entry : afterEntry) {
                    DynamicObject wh = entry.getDynamicObject("warehouse1");
                    if(CommonUtils.isNull(wh)) {
                        continue;
                    }
                    // After-rows are looked up in the same setup map that was built from the main
                    // rows' "warehouse" field.
                    DynamicObject warehouseSetup = whSetupMap.get(wh.getPkValue());
                    boolean res = isExistMaterial(warehouseSetup, entry.getDynamicObject("material1"));
                    // The parent row number is added once, however many of its after-rows fail.
                    if (!res && !tips.contains(String.valueOf(i + 1)))
                        tips.add(String.valueOf(i + 1));
                }
            } 
            if (tips.size() > 0) {
                // After-row failures use a separate error code and a separate message from the
                // main-row failures.
                ErrorCode errCode=new InvBillErrorCode().getERROR_WAREHOUSESET_MATERIAL2();
                String msg = String.format( errCode.getMessage(), new Object[] { String.join("、", tips)});
                String level = param.toString();
                if ("2".equals(level)) {
                    addMessage(entity, msg, ErrorLevel.Error);
                } else if ("1".equals(level)) {
                    addMessage(entity, msg, ErrorLevel.Warning);
                } 
            } 
        } 
    }
    
    /**
     * 判断物料或物料分组是否在仓库设置中
     * @param warehouseSetup
     * @param key
     * @return
     */
    private boolean isExistMaterial(DynamicObject warehouseSetup, DynamicObject key) {
        // A missing setup or a missing material counts as not allowed.
        if (null == warehouseSetup || null == key) {
            return false;
        }
        Object pkValue = warehouseSetup.getPkValue();
        Object materialPk = key.getPkValue();
        // On the first visit to a setup, its "materialentity" rows are split into material ids and
        // group ids; a row that has both fields set adds to both lists.
        if (!this.entryMaterial.containsKey(pkValue) && !this.entryGroup.containsKey(pkValue)) {
            DynamicObjectCollection uCol = warehouseSetup.getDynamicObjectCollection("materialentity");
            List<Object> materialList = new ArrayList<Object>(16);
            List<Long> groupList = new ArrayList<Long>(16);
            for (DynamicObject obj : uCol) {
                DynamicObject material = obj.getDynamicObject("materialnumber");
                DynamicObject whSet = obj.getDynamicObject("materialgrpnumber");
                if(material != null) {
                    Object materialId = material.getPkValue();
                    materialList.add(materialId);
                }
                if(whSet != null) {
                    Long groupId = whSet.getLong("id");
                    groupList.add(groupId);
                }
            }
            this.entryMaterial.put(pkValue, materialList);
            this.entryGroup.put(pkValue, groupList);
        }
       
        List<Object> materialIds = this.entryMaterial.get(pkValue);
        // A direct material match returns early and skips the group query below.
        if (materialIds != null && materialIds.contains(materialPk)) {
            return true;
        }
        
        List<Long> materialGroupIds = this.entryGroup.get(pkValue);
        // The group lookup runs a database query on every call that gets this far; its result is
        // not cached.
        List<Long> materialGroupids = getMaterialGroupIdsByMaterialInv(key);
        if (materialGroupIds == null) {
            return false;
        }
        // The material passes if any of its groups is in the setup's group list, e.g. material
        // groups {5, 7} against allowed groups {7} gives true.
        List<Long> sameGroupIds = materialGroupids.stream().filter(materialGroupIds::contains)
                .collect(Collectors.toList());
        return !sameGroupIds.isEmpty();
    }
    
    /**
     * 根据物料获取该物料所有隶属分组内码ID
     * @param key
     * @return
     */
    private List<Long> getMaterialGroupIdsByMaterialInv(DynamicObject key) {
        List<Long> materialGroupIds = new ArrayList<Long>(16);
        // Groups are looked up by the material's master id, read from the "masterid.id" path, not
        // by the material's own pk.
        Long masterId = (Long) key.get("masterid.id");
        QFilter materialFilter = new QFilter("material", "=", masterId);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialgroupdetail","group.id",materialFilter.toArray(), null);
        try {
            while(queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Long groupId = next.getLong("group.id");
                materialGroupIds.add(groupId);
            }
        } finally {
            // Closing in finally releases the data set even if reading a row throws.
            queryDataSet.close();
        }
        return materialGroupIds;
    }
}
