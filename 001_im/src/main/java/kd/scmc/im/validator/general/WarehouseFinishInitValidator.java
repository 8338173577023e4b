/*
 * Rejects inventory bills whose entry warehouses have no enabled warehouse setup under the bill's
 * organization, have a setup whose initstatus is "B", or have a stock-in date that is not earlier
 * than the setup's start date. validate first loads the enabled im_warehousesetup records of every
 * entry warehouse, once for all bills. It keys them by "orgId,warehouseId" and shares that map
 * with checkHeadWarehouse. For each bill it then runs checkHeadWarehouse and checkStockinDate,
 * which makes its own per-bill query. Both checks add errors and never stop the loop, so one bill
 * can collect several messages, one per offending entry row.
 */
package kd.scmc.im.validator.general;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 检查仓库是否结束初始化校验
 *
 */
public class WarehouseFinishInitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(WarehouseFinishInitValidator.class);

    /**
     * "分录第%1s行，入库日期必须小于仓库[%2s]的启用日期[%3s]"
     */
    private String getStockDateMsgFormat() {
        // Loaded on each call from the scmc-im-opplugin resources; its three placeholders take the
        // 1-based row number, the warehouse name and the formatted start date.
        return ResManager.loadKDString("分录第%1s行，入库日期必须小于仓库[%2s]的启用日期[%3s]",
                "StartDateValidator_3",
                "scmc-im-opplugin", new Object[0]);
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseFinishInitValidator", "validate")) {
            // Built once for the whole batch, so checkHeadWarehouse needs no query per bill; only
            // enabled setups enter the map, so a disabled setup counts as missing there.
            Map<String, DynamicObject> orgWarehouseMap = getWareHouseSet(dataEntities);
            //检查分录仓库的仓库设置及入库日期
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkHeadWarehouse(dataEntity, orgWarehouseMap);
                checkStockinDate(dataEntity);

            }
        }
    }

    /**
     * 分录入库日期必须早于仓库设置(im_warehousesetup)的启用日期；
     *     先按单据的组织+仓库查询仓库设置，再取出启用日期与入库日期比较
     * @param dataEntity
     */
    private void checkStockinDate(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");
        // Without a header organization the query filter cannot be built, so the date check is
        // skipped for this bill.
        if(null == org) { return; }
        //查出单据仓库、仓库设置,开始日期
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        QFilter filter = new QFilter("org", "=", org.getPkValue());
        Set<Object> warIds = new HashSet<>(entrys.size());
        entrys.forEach(entryRow -> {
            DynamicObject entryWarehouse = entryRow.getDynamicObject("warehouse");
            if(entryWarehouse != null) { warIds.add(entryWarehouse.getPkValue()); }
        });
        // No entry has a warehouse, so nothing is queried and no row can fail the date check.
        if(warIds.isEmpty()) {
            return;
        }

        // Unlike getWareHouseSet, this query does not filter on enable, so a disabled setup's
        // start date is still enforced here.
        Map<Object, DynamicObject> warMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "id,startdate,warehouse",
                filter.and("warehouse", "in", warIds).toArray());
        //按仓库id建立仓库设置索引
        Map<Object, DynamicObject> whIdToSetupMap = new HashMap<>(warMap.size());
        // Re-keys the id-keyed result by warehouse id so each entry row finds its setup in one
        // lookup; if two setups share a warehouse, the later one in iteration wins.
        for (DynamicObject whSetup : warMap.values()) {
            DynamicObject wh = whSetup.getDynamicObject("warehouse");
            if (wh == null) {
                continue;
            }
            whIdToSetupMap.put(wh.getPkValue(), whSetup);
        }
        for (int i = 0;i<entrys.size();i++ ) {
            DynamicObject entry = entrys.get(i);
            Date stockindate = entry.getDate("stockindate");
            if (null == stockindate) {
                continue;// 允许分录日期空
            }
            DynamicObject warehouse = entry.getDynamicObject("warehouse");
            if(warehouse == null) { continue; }
            Object warehousePkValue = warehouse.getPkValue();
            DynamicObject dynamicObject = whIdToSetupMap.get(warehousePkValue);
            // A missing setup is only logged here; the error comes from checkHeadWarehouse, whose
            // enabled-only map cannot hold a setup that this unfiltered query did not find.
            if(dynamicObject == null) {
                logger.info("WarehouseFinishInitValidator.checkStockinDate:filter is :" + filter);
                logger.info(String.format("未查询到对应的仓库设置,单据编号：[%s] ;分录下标：[%s] ;库存组织：编码[%s],id[%s] ;仓库：编码[%s],id[%s] ",
                        bill.get("billno"),i,org.get("number")
                        ,org.getPkValue(), warehouse.get("number"), warehouse.getPkValue()));
                continue;
            }
            Date startDate = dynamicObject.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            //单据入库日期须早于仓库设置启用日期
            if(!stockindate.before(startDate)) {
                // The comparison is strict, so a stock-in date equal to the start date also fails;
                // the row shown is i + 1, so entry index 0 is reported as row 1.
                String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
                addErrorMessage(dataEntity, String.format(getStockDateMsgFormat(), i + 1, warehouseName,
                        DateUtils.getDateString(startDate)));
            }
        }
    }

    /**
     * 获取<仓库设置>，键为 组织id,仓库id
     */

    private Map<String, DynamicObject> getWareHouseSet(ExtendedDataEntity[] dataEntities) {
        //取出所有仓库Id
        Set<Object> whIds = new HashSet<>();
        // Warehouse ids from every entry of every bill go into one set, so a warehouse used many
        // times is queried once.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invBill = dataEntity.getDataEntity();
            DynamicObjectCollection billEntry = invBill.getDynamicObjectCollection("billentry");
            for (DynamicObject item : billEntry) {
                DynamicObject headWh = item.getDynamicObject("warehouse");
                if (headWh != null) {
                    whIds.add(headWh.getPkValue());
                }
            }
        }
        // Only enabled setups are fetched, and the key uses the setup's own org, so a setup held
        // by another organization will not match the bill's header org later.
        QFilter qFilter1 = new QFilter("warehouse.id", "in", whIds);
        QFilter qFilter2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        //<仓库设置>
        Map<Object, DynamicObject> whSet = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "id,org,warehouse,initstatus",
                new QFilter[]{qFilter1, qFilter2});
        Map<String, DynamicObject> orgWarehouseMap = new HashMap<>();
        for (Map.Entry<Object, DynamicObject> entry : whSet.entrySet()) {
            DynamicObject orgDyc = entry.getValue().getDynamicObject("org");
            DynamicObject warehouseDyc = entry.getValue().getDynamicObject("warehouse");
            // Setups lacking org or warehouse are dropped because no key can be built; the key
            // must match the one built in checkHeadWarehouse, e.g. org 100 and warehouse 7 give
            // "100,7".
            if (warehouseDyc != null && orgDyc != null) {
                StringBuilder orgWarehouseKey = new StringBuilder();
                orgWarehouseKey.append(orgDyc.getPkValue());
                orgWarehouseKey.append(',');
                orgWarehouseKey.append(warehouseDyc.getPkValue());
                orgWarehouseMap.put(orgWarehouseKey.toString(), entry.getValue());
            }
        }
        return orgWarehouseMap;
    }

    /**
     * 检查分录仓库在单据头组织下是否有仓库设置及是否已结束初始化
     *
     * @param dataEntity
     * @param orgWarehouseMap
     */
    private void checkHeadWarehouse(ExtendedDataEntity dataEntity, Map<String, DynamicObject> orgWarehouseMap) {
        DynamicObject invBill = dataEntity.getDataEntity();

        DynamicObject headOrgDyc = invBill.getDynamicObject("org");
        // Each row is checked on its own, so two rows with the same unusable warehouse add the
        // same message twice; rows without a warehouse, or a bill without an org, add nothing.
        for (DynamicObject entryDyc : invBill.getDynamicObjectCollection("billentry")) {
            DynamicObject entryWarehouseDyc = entryDyc.getDynamicObject("warehouse");
            if (headOrgDyc != null && entryWarehouseDyc != null) {
                StringBuilder orgWarehouseSbf = new StringBuilder();
                orgWarehouseSbf.append(headOrgDyc.getPkValue());
                orgWarehouseSbf.append(',');
                orgWarehouseSbf.append(entryWarehouseDyc.getPkValue());
                String orgWarehouseKey = orgWarehouseSbf.toString();
                DynamicObject warehouseSetting = orgWarehouseMap.get(orgWarehouseKey);
                // No enabled setup exists for this org and warehouse: report it and skip the init
                // check, which needs the setup.
                if (warehouseSetting == null) {
                    InvBillErrorCode errorCode = new InvBillErrorCode();
                    Object[] errorCodeParams = {headOrgDyc.getString("name"), entryWarehouseDyc.getString("name")};
                    String tip = CommonUtils.getCodeErrorMessage(errorCode.getERROR_WAREHOUSESET_NOTEXIT(), errorCodeParams);
                    addErrorMessage(dataEntity, tip);
                    continue;
                }
                //未初始化不能单据
                if ("B".equals(warehouseSetting.getString("initstatus"))) {
                    // Only the initstatus value "B" is rejected here; any other value passes.
                    InvBillErrorCode errorCode = new InvBillErrorCode();
                    Object[] errorCodeParams = {headOrgDyc.getString("name"), entryWarehouseDyc.getString("name")};
                    String tip = CommonUtils.getCodeErrorMessage(errorCode.getERROR_WAREHOUSE_INIT(), errorCodeParams);
                    addErrorMessage(dataEntity, tip);
                }
            }
        }
    }


}
