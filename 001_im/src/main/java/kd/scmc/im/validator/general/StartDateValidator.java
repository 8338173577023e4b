/*
 * Checks bill dates against warehouse start dates: ordinary rows must be on or after the start
 * date, and opening-balance rows must be before it. validate first gathers every org/warehouse
 * pair used by any entry, adding the out org and out warehouse where both fields exist, and the
 * sub-entry warehouse1 for assembly, disassembly and adjustment bills. Under an
 * "orgId,warehouseId" key it records which bill indexes use each pair. The pairs go to
 * WarehouseHelper for start-date records, and addUnInitMessage matches each record back to its
 * bills by the same key and compares the dates. Field keys default to org, warehouse, outorg and
 * outwarehouse and can be replaced through the constructor.
 */
package kd.scmc.im.validator.general;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 业务日期必须：
 * <ul>
 * <li>大于等于仓库的启用日期</li>
 * <li>期初单据的业务日期必须小于仓库的启用日期</li>
 * </ul>
 * 
 *
 */
public class StartDateValidator extends AbstractValidator {
    /**
     * Placeholders are filled in order with the date label, the bill date, the warehouse name and
     * the start date; used when a non-opening row falls before the start date.
     */
    private String getNotinitMsgFormat() {
        return ResManager.loadKDString("%1s日期[%2s]必须大于等于仓库[%3s]的启用日期[%4s]。",
            "StartDateValidator_0", "scmc-im-opplugin");
    }

    /**
     * Same placeholders; used when an opening-balance row falls on or after the start date.
     */
    private String getInitMsgFormat() {
        return ResManager.loadKDString("%1s日期[%2s]必须小于仓库[%3s]的启用日期[%4s]。",
            "StartDateValidator_1", "scmc-im-opplugin");
    }
    private String orgField = "org";
    private String warehouseField = "warehouse";
    private String outOrgField = "outorg";
    private String outWarehouseField = "outwarehouse";
    /**
     * When true, the org fields are read from each entry row instead of the bill header.
     */
    private boolean isOrgInEntry = false;

    public StartDateValidator() {
        super();
    }

    public StartDateValidator(String orgField, String warehouseField, String outOrgField, String outWarehouseField,
        boolean isOrgInEntry) {
        super();
        this.orgField = orgField;
        this.warehouseField = warehouseField;
        // Only the out fields fall back to their defaults when CommonUtils.isNull holds for the
        // argument; org and warehouse field keys take the arguments as given.
        this.outOrgField = CommonUtils.isNull(outOrgField) ? this.outOrgField : outOrgField;
        this.outWarehouseField = CommonUtils.isNull(outWarehouseField) ? this.outWarehouseField : outWarehouseField;
        this.isOrgInEntry = isOrgInEntry;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("StartDateValidator", "validate")) {
            if (CommonUtils.isNull(dataEntities)) {
                return;
            }
            // Filled as a side effect of getAllOrgWarehouseMap: "orgId,warehouseId" key mapped to
            // the set of dataEntities indexes that use that pair.
            HashMap<String, Set<Integer>> warehouseRowMap = new HashMap<>();
            // Map<orgId,Set<warehouseId>
            HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(warehouseRowMap);
            // Empty when no row has both an org and a warehouse, so there is nothing to look up or
            // check.
            if (orgWarehouseMap.isEmpty()) {
                return;
            }
            List<DynamicObject> startDateDyc = WarehouseHelper.getOrgWarehouseSetupTimeDyc(orgWarehouseMap);
            addUnInitMessage(warehouseRowMap, startDateDyc);
        }
    }

    /**
     * 获取所有单据的组织与仓库集合
     * 
     * @param warehouseRowMap
     * @return
     */
    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, Set<Integer>> warehouseRowMap) {
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(dataEntities.length);
        // 判断调出仓库
        boolean isCheckOutOrgWarehouse = isCheckOutOrgWarehouse();
        // Only these three entity keys also scan the afterentity sub-entries.
        boolean isTransBill = getEntityKey().equals("im_assembbill") || getEntityKey().equals("im_disassemblebill")
            || getEntityKey().equals("im_adjustbill");
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");

            for (DynamicObject item : entry) {
                DynamicObject orgSource = isOrgInEntry ? item : bill;
                getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                    orgSource.getDynamicObject(orgField), warehouseField);
                // 判断移库字段
                if (isCheckOutOrgWarehouse) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item,
                        orgSource.getDynamicObject(outOrgField), outWarehouseField);
                }

                // 组装、拆卸、调整单据还需校验子分录上的仓库
                if (isTransBill) {
                    DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
                    for (DynamicObject afterDyc : afterEntryDycs) {
                        // Sub-entry rows use the field key warehouse1 and always the main org
                        // field, never the out org.
                        getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, afterDyc,
                            orgSource.getDynamicObject(orgField), "warehouse1");
                    }
                }
            }
        }
        return orgWarehouseMap;
    }

    /**
     * 判断调出仓库字段
     * 
     * @return
     */
    private boolean isCheckOutOrgWarehouse() {
        boolean hasOutOrg = false;
        boolean hasOutWareHouse = false;
        // The out-field decision is made from the first bill's types and then applied to every
        // bill in the run.
        DynamicObjectCollection entryDyc = dataEntities[0].getDataEntity().getDynamicObjectCollection("billentry");

        if (isOrgInEntry && !CommonUtils.isNull(entryDyc)) {
            // 组织在分录上时，从分录判断调出组织字段
            hasOutOrg = entryDyc.getDynamicObjectType().getProperties().containsKey(outOrgField);
        } else {
            hasOutOrg = dataEntities[0].getDataEntity().getDynamicObjectType().getProperties().containsKey(outOrgField);
        }

        // Out checks are enabled only when the out-org property exists (on the entry or header,
        // depending on isOrgInEntry) and the entry type also has the out-warehouse property.
        if (hasOutOrg && !CommonUtils.isNull(entryDyc)) {
            hasOutWareHouse = entryDyc.getDynamicObjectType().getProperties().containsKey(outWarehouseField);
        }
        return hasOutOrg && hasOutWareHouse;
    }

    /**
     * 收集组织与仓库，以及组织仓库对应的单据下标
     * 
     * @param entity
     * @param orgWarehouseMap
     * @param warehouseRowMap
     * @param entry
     * @param org
     * @param warehouse
     */
    private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>> orgWarehouseMap,
        HashMap<String, Set<Integer>> warehouseRowMap, DynamicObject entry, DynamicObject org, String warehouse) {

        DynamicObject warehouseDyc = entry.getDynamicObject(warehouse);
        // A row lacking either an org or a warehouse adds nothing, so it is never date-checked.
        if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouseDyc)) {
            return;
        }
        orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k -> new HashSet<Long>());
        orgWarehouseMap.get(org.getPkValue()).add((Long)warehouseDyc.getPkValue());

        StringBuilder orgWarehouseBuilder = new StringBuilder();
        // Example: org 10 and warehouse 20 give "10,20"; addUnInitMessage rebuilds keys in the
        // same format from the returned records, so both formats must stay identical.
        orgWarehouseBuilder.append(org.getPkValue()).append(',').append(warehouseDyc.getPkValue());
        String orgWarehouseKey = orgWarehouseBuilder.toString();

        warehouseRowMap.computeIfAbsent(orgWarehouseKey, k -> new HashSet<Integer>());
        // A set of bill indexes, so a bill that uses the same pair on many rows is checked and
        // reported once for that pair.
        warehouseRowMap.get(orgWarehouseKey).add(entity.getDataEntityIndex());

    }

    /**
     * 组装message
     * 
     * @param warehouseRowMap
     * @param startDateDyc
     */
    private void addUnInitMessage(HashMap<String, Set<Integer>> warehouseRowMap, List<DynamicObject> startDateDyc) {
        // For im_initbill every row counts as opening; other entities that have an isinitbill
        // field decide bill by bill.
        boolean isInitBill = getEntityKey().equals("im_initbill");
        boolean includeInitBizBill =
            MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(getEntityKey()), "isinitbill");
        boolean bookDateBill =
            MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(getEntityKey()), "bookdate");

        String dateName = ResManager.loadKDString("业务", "StartDateValidator_2", "scmc-im-opplugin");
        for (DynamicObject item : startDateDyc) {
            StringBuilder orgWarehouseSbf = new StringBuilder();
            orgWarehouseSbf.append(item.getDynamicObject("org").getPkValue()).append(',')
                .append(item.getDynamicObject("warehouse").getPkValue());
            String orgWarehouseKey = orgWarehouseSbf.toString();
            // Each returned record is looked up by its rebuilt key, and the stored indexes point
            // back into dataEntities.
            for (Integer index : warehouseRowMap.get(orgWarehouseKey)) {
                DynamicObject dataEntity = dataEntities[index].getDataEntity();
                Date date = dataEntity.getDate("biztime");
                /** 若实体包含记账日期字段，则日期取记账日期 */
                if (bookDateBill) {
                    // 反审核、撤销提交以外的操作，先初始化记账日期
                    if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {
                        CloseDateHelper.initBookDate(entityKey, dataEntity);
                    }

                    date = dataEntity.getDate("bookdate");
                    dateName = ResManager.loadKDString("当前计算后记账", "StartDateValidator_4", "scmc-im-opplugin");
                }

                Date startDate = item.getDate("startdate");

                // 任意一个为空无需校验
                if (date == null || startDate == null) {
                    continue;
                }

                boolean isInitRow = isInitBill || (includeInitBizBill && dataEntity.getBoolean("isinitbill"));
                /*
                 * 1.非期初业务单录入时间不能小于仓库启用时间;
                 * 2.期初业务单录入时间不能大于等于仓库启用时间;
                 * 上面两种情况均单独报错
                 */
                // 非期初业务单
                boolean notInitBillCheck = !isInitRow && date.compareTo(startDate) < 0;
                // 期初业务单
                boolean initBillCheck = isInitRow && date.compareTo(startDate) >= 0;

                if (notInitBillCheck || initBillCheck) {
                    String orgName = item.getDynamicObject("org").getLocaleString("name").getLocaleValue();
                    String warehouseName = item.getDynamicObject("warehouse").getString("name");
                    // The message is attached at error level to the bill at that index, choosing
                    // the format that matches whichever check failed.
                    addMessage(dataEntities[index],
                        String.format(notInitBillCheck ? getNotinitMsgFormat() : getInitMsgFormat(), dateName,
                            DateUtils.getDateString(date), warehouseName, DateUtils.getDateString(startDate)),
                        ErrorLevel.Error);
                }

            }

        }

    }

}
