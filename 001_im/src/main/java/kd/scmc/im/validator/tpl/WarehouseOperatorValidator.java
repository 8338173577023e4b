/*
 * Checks that a bill's operator is listed as an operator user in the warehouse setup of every
 * warehouse used on the bill's entry rows, and reports the failing rows and warehouse names as an
 * error or a warning. validate reads the control parameter per bill through getOperatorParam and
 * skips a bill when the parameter is null or "0", or when the bill has no operator. For the
 * remaining bills, checkOperator loads the warehouse setups for the org and tests each row with
 * isExistOperator.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @Description 校验单据操作员是否为仓库设置中的操作用户
 */
public class WarehouseOperatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Unlike the material check, the parameter is read once per bill here, not batched across
        // bills.
        try (TraceSpan span = Tracer.create("WarehouseOperatorValidator", "validate");) {
            for(ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity=entity.getDataEntity();
                Object param = getOperatorParam(billEntity);
                DynamicObject operator = billEntity.getDynamicObject("operator");
                if (null == param || null == operator || param.equals("0")) {
                    continue;
                }
                List<Long> wareIds = getWarehouseIDs(billEntity);
                checkOperator(entity, wareIds, param);
            }
        }
    }

    /**
     * 校验基础资料-仓库设置的基础操作用户是否包含当前单据的基础操作用户
     * @param wareIds
     */
    private void checkOperator(ExtendedDataEntity entity, List<Long> wareIds, Object param) {
        DynamicObject billEntity=entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // The org is non-null here because getOperatorParam returns null for a bill without an
        // org, and validate skips such bills.
        Object orgId = billEntity.getDynamicObject("org").get("id");
        DynamicObject operator = billEntity.getDynamicObject("operator");
        String operatorStringName = operator.getString("operatorname");
        Map<Long, DynamicObject> whSetupMap  = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "warehouse");
        List<Integer> tipIndex = new ArrayList<Integer>(16);
        List<String> tipWareHouseNames = new ArrayList<String>(16);
        for (int i = 0; i < col.size(); i++) {
            DynamicObject wh = col.get(i).getDynamicObject("warehouse");
            if(CommonUtils.isNull(wh))
                continue;
            // A warehouse without a setup yields null, which isExistOperator treats as a failure.
            DynamicObject warehouseSetup = (DynamicObject)whSetupMap.get(wh.getPkValue());
            boolean res = isExistOperator(warehouseSetup, operator);
            if (!res){
                // tipIndex holds 1-based row numbers, and tipWareHouseNames holds the failing
                // rows' warehouse names in the same order.
                tipIndex.add(i+1);
                DynamicObject warehouse = col.get(i);
                tipWareHouseNames.add(warehouse.getDynamicObject("warehouse").getString("name"));
            }
                
        }
        if (tipIndex.size() > 0) {
            ErrorCode errCode=new InvBillErrorCode().getERROR_WAREHOUSESET_OPERATOR();
            // The two lists are formatted through their toString, so rows 1 and 3 appear as "[1,
            // 3]" and the names appear as a bracketed list like "[A, B]".
            String msg = String.format( errCode.getMessage(), tipIndex, tipWareHouseNames, operatorStringName);
            // "2" adds an Error and "1" adds a Warning; any other non-"0" value adds no message.
            String level = param.toString();
            if ("2".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Error);
            } else if ("1".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Warning);
            } 
        }
    }

    private boolean isExistOperator(DynamicObject warehouseSetup, DynamicObject operator) {
        if (null == warehouseSetup || null == operator) {
            return false;
        }
        // Entries with a null row or no operator user are ignored; a match compares the setup
        // user's primary key with the operator's primary key using equals.
        boolean isExistFlag = false;
        DynamicObjectCollection uCol = warehouseSetup.getDynamicObjectCollection("operatorentity");
        for (DynamicObject obj : uCol) {
            if (obj == null)
                continue;
            DynamicObject operuser = obj.getDynamicObject("operatoruser");
            if (operuser == null)
                continue;
            Object oPUserId = operuser.getPkValue();
            if (oPUserId.equals(operator.getPkValue()))
                isExistFlag = true;
        } 
        return isExistFlag;
    }

    /**
     * 获取单据体的仓库id
     * @param billEntity
     * @return
     */
    private List<Long> getWarehouseIDs(DynamicObject billEntity) {
        List<Long> wareIds = new ArrayList<>();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject obj : col) {
            DynamicObject wh = obj.getDynamicObject("warehouse");
            if (null != wh) {
                // The primary key is converted through its string form, so any key type whose text
                // is a valid long is accepted.
                wareIds.add(Long.valueOf(wh.getPkValue().toString()));
            }
        }
        return wareIds;
    }

    /**
     * 获取控制范围参数
     */
    private Object getOperatorParam(DynamicObject billEntity) {
        DynamicObject org = billEntity.getDynamicObject("org");
        if (null == org)
            return null;
        Object orgId=org.get("id");
        // Reads the "fpeoplescop" value for the bill's org; validate uses a null result, or "0",
        // to skip the check.
        Object param = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", (Long) orgId,"fpeoplescop");
        return param;
    }
    
}
