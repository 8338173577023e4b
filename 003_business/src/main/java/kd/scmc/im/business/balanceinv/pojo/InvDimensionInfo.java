/*
 * Turns the dimension rows of an inventory-level definition into three field lists: one for demand
 * bills, one for supply bills and one for inventory-level data. It also keeps the set of dimension
 * ids seen. init first loads three small lookup tables keyed by dimension id, then walks the rows
 * and translates each id through all three tables. Material, material group and material group
 * standard all translate to the material field, which is added only once.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 平库维度信息
 */
public class InvDimensionInfo {

    private Set<String> dimensions = new HashSet<String>(); //平库维度集合
    private List<String> invLevelFields = new ArrayList<String>(); //库存数据相关字段集合
    private List<String> demandFields = new ArrayList<String>(); //需求单据相关字段集合
    private List<String> supplyFields = new ArrayList<String>(); //供给单据相关字段集合

    Map<String, String> demandFieldMap = new HashMap(); //需求单据相关字段与平台单据映射关系
    Map<String, String> supplyFieldMap = new HashMap(); //供给单据相关字段与平台单据映射关系
    Map<String, String> invLevelFieldMap = new HashMap(); //库存数据相关字段与平台单据映射关系

    public InvDimensionInfo(DynamicObject invDimensionObj) {
        init(invDimensionObj);
    }

    private void init(DynamicObject invDimensionObj) {

        DynamicObjectCollection entries = invDimensionObj.getDynamicObjectCollection("entryentity");
        // Must run before the loop, because the loop reads all three lookup maps.
        initFieldMap();
        for(DynamicObject entry : entries){
            String dimensionValue = entry.getDynamicObject("associationobject").getString("id");

            // Example: rows bd_materialgroup then bd_material put "entryentity.material" into
            // demandFields once, while dimensions keeps both ids.
            switch(dimensionValue) {
                case "bd_material":
                case "bd_materialgroup":
                case "bd_materialgroupstandard":
                    if(!demandFields.contains(demandFieldMap.get("bd_material"))) {
                        demandFields.add(demandFieldMap.get("bd_material"));
                    }
                    if(!supplyFields.contains(supplyFieldMap.get("bd_material"))) {
                        supplyFields.add(supplyFieldMap.get("bd_material"));
                    }
                    if(!invLevelFields.contains(invLevelFieldMap.get("bd_material"))) {
                        invLevelFields.add(invLevelFieldMap.get("bd_material"));
                    }
                    break;
                default:
                    // Unlike the material branch, this branch does not check for an existing
                    // entry, so a dimension listed twice appends its fields twice.
                    demandFields.add(demandFieldMap.get(dimensionValue));
                    supplyFields.add(supplyFieldMap.get(dimensionValue));
                    invLevelFields.add(invLevelFieldMap.get(dimensionValue));
                    break;
            }
            // Holds the raw ids, so material group ids stay distinct from bd_material here even
            // though they share fields.
            dimensions.add(dimensionValue);
        }
    }

    public Set<String> getDimensions() {
        return dimensions;
    }

    /**
     * 初始化字段映射
     */
    private void initFieldMap(){
        // Only three dimension ids have entries. The same id maps to different field paths per
        // side: bos_org is balanceinvorg on demand bills but supplyorgunit on supply bills.
        demandFieldMap.put("bd_material","entryentity.material");
        demandFieldMap.put("bos_org","entryentity.balanceinvorg");
        demandFieldMap.put("bd_warehouse","entryentity.stock");

        supplyFieldMap.put("bd_material","entryentity.material");
        supplyFieldMap.put("bos_org","entryentity.supplyorgunit");
        supplyFieldMap.put("bd_warehouse","entryentity.stock");

        invLevelFieldMap.put("bd_material","entryentity.bd_material");
        invLevelFieldMap.put("bos_org","entryentity.bos_org");
        invLevelFieldMap.put("bd_warehouse","entryentity.bd_warehouse");
    }

    //是否包含物料维度
    public Boolean containsMaterial() {
        // Tests the exact id, so a scheme whose only material dimension is bd_materialgroup gets
        // false here, even though its field lists contain the material field.
        return dimensions.contains("bd_material");
    }

    public List<String> getInvLevelFields() {
        return invLevelFields;
    }

    public List<String> getDemandFields() {
        return demandFields;
    }

    public List<String> getSupplyFields() {
        return supplyFields;
    }
}
