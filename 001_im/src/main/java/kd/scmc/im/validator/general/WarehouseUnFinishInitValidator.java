/*
 * Blocks stock operations on bills whose warehouses, paired with the relevant organization, have
 * not finished initialization. validate gathers every (org, warehouse) pair the bills touch into
 * two maps. One maps an org id to its warehouse ids and is passed to
 * WarehouseHelper.getAllUnInitWarehouse; the other maps "orgId,warehouseId" to the indexes of the
 * bills using that pair. For each setup record the helper returns, addUnInitMessage rebuilds the
 * same key and adds one error to each bill listed under it. The fields supplying the org and
 * warehouses depend on the constructor arguments and on entityKey, and some bill types get extra
 * warehouses checked.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.utils.CommonUtils;

// 不允许对未启用库存的仓库进行库存业务
// 未结束初始化的仓库，不能进行其他正常库存业务的操作
public class WarehouseUnFinishInitValidator extends AbstractValidator {

    /**
     * "库存组织[%1s]的仓库[%2s]未结束初始化，不允许进行库存业务。"
     */
    private String getMessageFormat() {
        // The two placeholders take the org name and warehouse name read from the returned setup
        // record.
        return ResManager.loadKDString("库存组织[%1s]的仓库[%2s]未结束初始化，不允许进行库存业务。",
                "WarehouseUnFinishInitValidator_0",
                "scmc-im-opplugin", new Object[0]);
    }

    // 校验使用哪一个字段作为库存组织,
    private String orgField = "org";
    // 校验使用哪一个字段作为仓库，
    private String warehouseField = "warehouse";
    // 系统默认是新增的库存组织要结束初始化，有些时候除了新增的库存组织还要传入调拨出库组织结束初始化
    private String outOrgField = "outorg";
    /**
     * Default entry field for the issuing-side warehouse; it also serves as the return warehouse
     * on purchase-in bills and the source warehouse on inspection bills, and the five-argument
     * constructor can replace it.
     */
    private String outWarehouseField = "outwarehouse";
    /**
     * Receiving-side warehouse field, with no constructor argument; read only for sales-out and
     * transfer-out bills.
     */
    private String inWarehouseField = "inwarehouse";

    /**
     * When true, org fields are read from each entry row instead of the bill header, both when
     * gathering pairs and in isCheckOutOrgWarehouse.
     */
    private boolean isOrgInEntry = false;

    /**
     * Keeps the default field names org, warehouse, outorg and outwarehouse, with orgs read from
     * the header.
     */
    public WarehouseUnFinishInitValidator() {}

    @Override
    public Set<String> preparePropertys() {
        // Adds fixed field names, independent of the constructor arguments; transit feeds
        // getTransOrgField, and the two quality warehouses are added only for inspection bills.
        Set<String> fields = super.preparePropertys();
        fields.add("org");
        fields.add("warehouse");
        fields.add("warehouse");
        fields.add("outorg");
        fields.add("outwarehouse");
        fields.add("transit");
        if ("im_invinspectbill".equals(entityKey)) {
            fields.add("qualifiedwarehouse");
            fields.add("unqualifiedwarehouse");
        }
        return fields;
    }

    // 除了默认的库存组织外还要校验出库组织是否结束
    public WarehouseUnFinishInitValidator(String orgField, String warehouseField, String outOrgField, String outWarehouseField, boolean isOrgInEntry) {
        // orgField and warehouseField are taken as passed, while an out-org or out-warehouse
        // argument that CommonUtils.isNull treats as empty keeps its default.
        this.orgField = orgField;
        this.warehouseField = warehouseField;
        this.outOrgField = CommonUtils.isNull(outOrgField) ? this.outOrgField : outOrgField;
        this.outWarehouseField= CommonUtils.isNull(outWarehouseField) ? this.outWarehouseField : outWarehouseField;
        this.isOrgInEntry = isOrgInEntry;
    }

    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseUnFinishInitValidator", "validate")) {
            // Returning here keeps later steps, including isCheckOutOrgWarehouse's read of the
            // first bill, from running on a batch CommonUtils.isNull treats as empty.
            if(CommonUtils.isNull(dataEntities)) {
                return;
            }
            HashMap<String, Set<Integer>> warehouseRowMap =  new HashMap<String, Set<Integer>>();
            HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(warehouseRowMap);
            // No bill yielded a pair, e.g. all were initial bills or lacked org and warehouse
            // values, so the helper query is skipped.
            if(orgWarehouseMap.isEmpty()) {
                return;
            }

            // Only the returned setup records are used; each must carry org and warehouse so
            // addUnInitMessage can rebuild its key.
            Map<Object, DynamicObject> resultMap = WarehouseHelper.getAllUnInitWarehouse(orgWarehouseMap);
            addUnInitMessage(warehouseRowMap, new ArrayList<>(resultMap.values()));
        }
    }

    // orgWarehouseMap 为获取到的所有组织下的仓库；
    // warehouseRowMap，获取到 组织,仓库 对应的单据索引下标；
    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, Set<Integer>> warehouseRowMap) {
        // 获取所有的组织与仓库信息
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<Long, Set<Long>>(dataEntities.length);

        // Decided once from the first bill's types, so every bill in the batch is treated the same
        // way.
        boolean isCheckOutOrgWarehouse = isCheckOutOrgWarehouse();
        // For assembly, disassembly and adjust bills, the after-entries' warehouse1 is also
        // checked under the same org.
        boolean isTransBill = getEntityKey().equals("im_assembbill") ||
                getEntityKey().equals("im_disassemblebill") ||
                getEntityKey().equals("im_adjustbill");
        // 期初的采购入库单/销售出库单不需要做未结束初始化校验
        boolean isInitTypeBill = getEntityKey().equals("im_purinbill") || getEntityKey().equals("im_saloutbill");
        for (ExtendedDataEntity entity:dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 是否期初单据
            if (isInitTypeBill) {
                // Initial purchase-in and sales-out bills contribute no pairs and so can never
                // receive this error.
                if (bill.getBoolean("isinitbill")) {
                    continue;
                }
            }
            // Computed per bill because it depends on that bill's transit value.
            String transOrgField = getTransOrgField(bill);
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            for ( DynamicObject item:entry ) {
                // With isOrgInEntry set, every org lookup below reads the row; otherwise it reads
                // the header.
                DynamicObject orgSource = isOrgInEntry?item:bill;

                // Main pair checked on every row: the configured org with the configured
                // warehouse; getAllOrgWarehouse ignores it when either value is empty.
                getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), warehouseField);
                if (isCheckOutOrgWarehouse) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(outOrgField), outWarehouseField);
                }

                // 组装拆卸单，调整单相同一个组织的目标仓库也要检查一下
                if (isTransBill) {
                    DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
                    for (DynamicObject afterDyc: afterEntryDycs) {
                        getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, afterDyc, orgSource.getDynamicObject(orgField), "warehouse1");
                    }
                }

                // 采购入库单都要检查退料仓库有没有结束初始化
                if ("im_purinbill".equals(entityKey)) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), outWarehouseField);
                }

                // 来料报检单需要校验来源仓库，合格仓，不合格仓是否结束初始化
                if ("im_invinspectbill".equals(entityKey)) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), outWarehouseField);
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), "qualifiedwarehouse");
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), "unqualifiedwarehouse");
                }
                // 销售出库单查调入仓库是否结束初始化
                if ("im_saloutbill".equals(entityKey)) {
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), inWarehouseField);
                }
                // 调拨出库单，校验调入仓库是否结束初始化
                if ("im_transoutbill".equals(entityKey)) {
                    // The in-warehouse pairs with inorg when transit is "B" and with org
                    // otherwise, as getTransOrgField chooses.
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(transOrgField), inWarehouseField);
                }
                // 调拨入库单，校验调出仓库是否结束初始化
                if ("im_transinbill".equals(entityKey)) {
                    // The out-warehouse pairs with outorg when transit is "A" and with org
                    // otherwise.
                    getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(transOrgField), outWarehouseField);
                }
            }
        }
        return orgWarehouseMap;
    }

    private String getTransOrgField(final DynamicObject bill) {
        // Stays empty for other entity keys; only the two transfer-bill branches read the result.
        String transOrgField = "";
        if ("im_transoutbill".equals(entityKey)) {
            String transSit = bill.getString("transit");
            // Any transit value other than "B", including null, falls back to org.
            if("B".equals(transSit)) {
                transOrgField = "inorg";
            } else {
                transOrgField = "org";
            }
        } else if ("im_transinbill".equals(entityKey)) {
            String transSit = bill.getString("transit");
            // On transfer-in bills, transit "A" selects outorg; anything else uses org.
            if("A".equals(transSit)) {
                transOrgField = "outorg";
            } else {
                transOrgField = "org";
            }
        }

        return transOrgField;
    }

    // 单据有出库组织字段且分录有出库仓库字段时，才检查出库组织的仓库
    private boolean isCheckOutOrgWarehouse() {
        boolean hasOutOrg = false;
        boolean hasOutWareHouse = false;
        // Only the first bill's data types are inspected, and the answer applies to the whole
        // batch.
        DynamicObjectCollection entryDyc = dataEntities[0].getDataEntity().getDynamicObjectCollection("billentry");
        // With entry-level orgs the out-org field is looked up among the entry properties,
        // otherwise among the header properties.
        if(isOrgInEntry && !CommonUtils.isNull(entryDyc)) {
            hasOutOrg = entryDyc.getDynamicObjectType().getProperties().containsKey(outOrgField);
        } else {
            hasOutOrg = dataEntities[0].getDataEntity().getDynamicObjectType().getProperties().containsKey(outOrgField);
        }

        if (hasOutOrg && !CommonUtils.isNull(entryDyc)) {
            hasOutWareHouse = entryDyc.getDynamicObjectType().getProperties().containsKey(outWarehouseField);
        }
        // Both fields must exist; e.g. an out-org on the header with no out-warehouse on the entry
        // gives false.
        return hasOutOrg && hasOutWareHouse;
    }

    private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>> orgWarehouseMap, HashMap<String, Set<Integer>> warehouseRowMap, DynamicObject entry
            , DynamicObject org, String warehouse) {
        DynamicObject warehouseDyc = entry.getDynamicObject(warehouse);
        // A row with no org or no warehouse in the given field adds no pair, so it is never
        // checked.
        if (CommonUtils.isNull(org) || CommonUtils.isNull(warehouseDyc)) {
            return;
        }
        // Primary keys are cast to Long, so they must hold Long values; the set keeps each
        // warehouse once per org.
        orgWarehouseMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashSet<Long>());
        orgWarehouseMap.get(org.getPkValue()).add((Long) warehouseDyc.getPkValue());

        StringBuilder orgWarehouseSbf = new StringBuilder();
        orgWarehouseSbf.append(org.getPkValue());
        orgWarehouseSbf.append(',');
        orgWarehouseSbf.append(warehouseDyc.getPkValue());
        String orgWarehouseKey = orgWarehouseSbf.toString();
        // Uses the same "orgId,warehouseId" format as addUnInitMessage; the set holds bill
        // indexes, so a bill using org 100 and warehouse 7 on three rows is stored once under
        // "100,7".
        warehouseRowMap.computeIfAbsent(orgWarehouseKey, k -> new HashSet<Integer>());
        warehouseRowMap.get(orgWarehouseKey).add(entity.getDataEntityIndex());
    }

    private void addUnInitMessage(HashMap<String, Set<Integer>> warehouseRowMap, List<DynamicObject> startDateDyc) {
        for (DynamicObject item : startDateDyc) {

            //startDateDyc 为未结束初始化的仓库设置
            String orgWarehouseKey = item.getDynamicObject("org").getPkValue() + "," + item.getDynamicObject("warehouse").getPkValue();
            // One error per bill that used the pair; e.g. bills 0 and 2 under "100,7" each get one
            // message, not one per row.
            for (Integer index: warehouseRowMap.get(orgWarehouseKey)) {
                String orgName = item.getDynamicObject("org").getLocaleString("name").getLocaleValue();
                String warehouseName = item.getDynamicObject("warehouse").getLocaleString("name").getLocaleValue();
                addMessage(dataEntities[index], String.format(getMessageFormat(), orgName, warehouseName), ErrorLevel.Error);
            }
        }
    }
}
