/*
 * Adds to the shared model wrapper the demand side's output entity number and a lookup for the
 * source field that supplies the demand organization.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DemandModel extends AbstractModel {
    
    private static final String OUTPUTTYPE = "outputtype";

    private String outPutResultEntity = "";

    public DemandModel(DynamicObject demandModel){
        super(demandModel);
        initDemandModel(demandModel);
    }

    private void initDemandModel(DynamicObject demandModel) {
        // outputtype is read without a null check, so a model lacking it throws
        // NullPointerException.
        outPutResultEntity = demandModel.getDynamicObject(OUTPUTTYPE).getString("number");
    }
    
    public String getOutPutResultEntity() {
        return outPutResultEntity;
    }

    public String getDemandOrgFiled(String demandBillEntityNum){
        // Looks up the fixed key "entryentity.demandorg" in the base class's field map for the
        // given entity; the result is null if that key is absent.
        Map<String, String> target2SourceFieldMap = getTarget2SourceFieldMap(demandBillEntityNum);
        return target2SourceFieldMap.get("entryentity.demandorg");
    }
}
