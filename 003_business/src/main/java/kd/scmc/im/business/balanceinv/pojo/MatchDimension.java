/*
 * Reads the field pairs of a balance-dimension mapping and exposes them as a demand-to-supply
 * field map and two parallel field lists. Which column holds the demand field depends on the
 * mapping's target object, so init picks the columns first and then walks the pairs.
 * getSourceValueMap uses the map's keys to collect the distinct demand values per field.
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
 * 平衡维度
 */
public class MatchDimension {

    Map<String,String> demand2SupplyMatchFieldMap = new HashMap<>();

    private List<String> demandMatchFields = new ArrayList<>();
    private List<String> supplyMatchFields = new ArrayList<>();


    public MatchDimension(DynamicObject matchDimension) {
        init(matchDimension);
    }

    private void init(DynamicObject matchDimension) {
        DynamicObjectCollection matchFieldCol = matchDimension.getDynamicObjectCollection("colsmap");
        DynamicObject targetObj = matchDimension.getDynamicObject("targetobj");
        // By default the source column is the demand side and the target column is the supply
        // side.
        String demandBillField = "sourcebillcol";
        String supplyBillField = "targetobjcol";

        // 目标对象为需求单时，需求与供给字段列互换
        if(targetObj.get("number").equals("balanceinv_demandbill")) {
            // When the target is the demand bill entity the roles swap, so the lists and the map
            // always put demand first and supply second.
            demandBillField = "targetobjcol";
            supplyBillField = "sourcebillcol";
        }

        for(DynamicObject matchFiledEntry : matchFieldCol){
            String sourceFiled = matchFiledEntry.getString(demandBillField);
            String targetFiled = matchFiledEntry.getString(supplyBillField);
            demandMatchFields.add(sourceFiled);
            supplyMatchFields.add(targetFiled);
            // The lists keep every pair in order, but the map keeps one supply field per demand
            // field: the last one read.
            demand2SupplyMatchFieldMap.put(sourceFiled,targetFiled);
        }
    }

    public Map<String, String> getDemand2SupplyMatchFieldMap() {
        return demand2SupplyMatchFieldMap;
    }

    /**
     * 获取需求侧平衡维度数据
     */
    public Map<String, Set<Object>> getSourceValueMap(DynamicObjectCollection demandBillCol){
        // Example: three bills whose material values are 1, 1 and 2 give material -> {1, 2}. An
        // empty bill collection gives an empty map with no keys. A null field value goes into the
        // set like any other value.
        Map<String, Set<Object>> sourceValueMap = new HashMap<>();
        for(DynamicObject demandBill : demandBillCol){
            for(String field : demand2SupplyMatchFieldMap.keySet()){
                sourceValueMap.putIfAbsent(field, new HashSet<>());
                sourceValueMap.get(field).add(demandBill.get(field));
            }
        }
        return sourceValueMap;
    }


    public List<String> getDemandMatchFields() {
        return demandMatchFields;
    }

    public List<String> getSupplyMatchFields() {
        return supplyMatchFields;
    }

}
