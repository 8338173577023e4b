/*
 * Validates kit products on sales outbound bills at submit, only when the application parameter
 * KIT0001 is enabled. validate first runs cacheKitParam over all non-virtual bills to collect
 * complete-set kit parent product row IDs and their source bills. getKitCheckPidList then drops
 * parents whose delivery notice or return application rows are flagged for inspection, and the
 * remaining IDs are kept in kitCheckPidList. Each bill is then checked for a sales-order origin
 * and for filled parent product row IDs. Only if both hold does checkKit compare shipped child
 * quantities with the kit structure expanded by the sales service.
 */
package kd.scmc.im.validator.outbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 销售出库单套件提交校验逻辑
 * <p>1.套件业务必须由销售订单发起，且套件物料需携带父项产品行ID。</p>
 * <p>2.父项套件发货方式为成套时，校验子项未齐套不通过。</p>
 */
public class SalOutKitSubmitValidator extends AbstractValidator {

    /**
     * Parent product row IDs whose kit children must be complete. It is replaced in validate and
     * read by checkKit and getChildEntryBaseQty, so it must be set before the per-bill loop.
     */
    private List<Long> kitCheckPidList = new ArrayList<>(16);

    @SuppressWarnings("rawtypes")
	@Override
    public void validate() {

        boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
        if (!enableKitSale) {
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        //缓存套件相关信息
        List<Long> kitParentIds = new ArrayList<>(16);
        Map<String, List<Long>> inspectSrcBillMap = new HashMap<String, List<Long>>(16);
        this.cacheKitParam(extendedDataEntities, kitParentIds,inspectSrcBillMap);

        //筛选需要校验齐套的套件父项
        if (!kitParentIds.isEmpty()) this.kitCheckPidList = this.getKitCheckPidList(inspectSrcBillMap, kitParentIds);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 是否是虚拟单据
            boolean isVirtualBill = dataEntity.getBoolean("isvirtualbill");
            if(isVirtualBill){
                continue;
            }
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            String mainBillEntity = null;
            Set<String> rows = new HashSet<>(16);
            for (DynamicObject billEntry : billEntrys) {
                String productType = billEntry.getString("kitproducttype");
                // Parents and children are both examined here whatever their transfer model; the
                // origin entity kept is the one from the last kit row in the bill.
                boolean kitProduct = "kitparent".equals(productType) || "kitchild".equals(productType);
                if(kitProduct){
                    //校验mainBillEntity
                    long pid = billEntry.getLong("pid");
                    mainBillEntity = billEntry.getString("mainbillentity");
                    // A pid of 0 means the parent product row ID was not carried from upstream, so
                    // the row's seq is collected for the message.
                    if(pid == 0){
                        rows.add(billEntry.getString("seq"));
                    }
                }
            }

            // The checks are exclusive: a wrong origin is reported alone, missing pids are
            // reported only for sales-order kits, and the completeness check runs only when both
            // pass. A bill without kit rows leaves mainBillEntity null and the set empty, so it
            // goes straight to checkKit.
            if(mainBillEntity != null && !SM_SALORDER.equals(mainBillEntity)){
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("单据编号%1$s，套件业务必须由销售订单发起，请检查物料明细行数据。", "SalOutKitSubmitValidator_0", "scmc-im-opplugin", new Object[0]),
                        dataEntity.getString("billno")));
            }else if(!rows.isEmpty()){
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("单据编号%1$s，第%2$s行，套件物料的“父项产品行ID”字段不能为空，请配置转换规则从上游携带。", "SalOutKitSubmitValidator_1", "scmc-im-opplugin", new Object[0]),
                        dataEntity.getString("billno"),String.join(",",rows)));
            }else{
                checkKit(extendedDataEntity, billEntrys);
            }

        }

    }

    /**
     * 校验套件是否齐套
     */
    @SuppressWarnings("unchecked")
	private void checkKit(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection billEntrys) {

        if (this.kitCheckPidList.isEmpty()) {
            return;
        }
        String billNo = extendedDataEntity.getBillNo();
        String checkKitMsg = ResManager.loadKDString("单据编号%1$s，第%2$s行，父项物料套件发货方式为成套，但子项未齐套，请检查数量。", "SalOutKitSubmitValidator_2", "scmc-im-opplugin", new Object[0]);
        List<Map<String, Object>> parameters = new ArrayList<>(16);

        // Also fills parameters with one expansion request per complete-set parent under check; no
        // requests means nothing on this bill needs checking.
        Map<Long, Map<Long,BigDecimal>> childBaseQtyMap = this.getChildEntryBaseQty(billEntrys, parameters); //<pid,Map<mainbillentryid,baseqty>>
        if (parameters.isEmpty()) {
            return;
        }

        // The sales service expands each parent into its order child entries and returns JSON,
        // which is looked up below by the parent's source order entry ID.
        String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm",
                "SalService", "expandKitStructure", new Object[] { parameters });
        Map<Long, Map<String, Object>> result = (Map) JSON.parseObject(expandKitStructures, Map.class);

        for (DynamicObject billEntry : billEntrys) {
            String productType = billEntry.getString("kitproducttype");
            String transferModel = billEntry.getString("kittransfermodel");

            if ("kit".equals(transferModel) && "kitparent".equals(productType)) {
                long kitParentPid = billEntry.getLong("pid");
                if (!this.kitCheckPidList.contains(kitParentPid)) continue;
                long mainBillEntryId = billEntry.getLong("mainbillentryid");
                String seq = billEntry.getString("seq");

                Map<Long,BigDecimal> salOutChildBaseQtyMap = childBaseQtyMap.get(kitParentPid); //<mainbillentryid,baseqty>
                Map<String, Object> kitQtyPriceMap = result.get(mainBillEntryId); //<key,value>
                // A parent the service could not expand, or one with no child entries, is skipped
                // rather than reported.
                Object status = kitQtyPriceMap.get("status");
                if("FAIL".equals(status)){ //套件分录状态
                    continue;
                }

                Map<String,Map<String,Object>> childEntryQtyMap = (Map<String,Map<String,Object>>) kitQtyPriceMap.get("child"); //<childEntryId,<"baseQty">>
                if( null == childEntryQtyMap || childEntryQtyMap.isEmpty()){
                    continue;
                }

                // Only children the order marks as shipped from stock (storageOut true) count
                // towards the expected set.
                Set<String> childEntryIds = new HashSet<>(16);
                for (Entry<String, Map<String, Object>> childEntryQty : childEntryQtyMap.entrySet()) {
                    String childEntryId = childEntryQty.getKey();
                    Map<String,Object> childQtyMap = childEntryQty.getValue();
                    Object storageOut = childQtyMap.get("storageOut"); //套件子项是否出库(Boolean)
                    if(Boolean.TRUE.equals(storageOut)){
                        childEntryIds.add(childEntryId);
                    }
                }
                Set<Long> salOutChildEntry = salOutChildBaseQtyMap.keySet();
                // Different counts mean an expected child is missing from the bill or an extra one
                // is present; for example, two stock children expected but only one shipped child
                // entry gives an error at the parent's row.
                if(childEntryIds.size() != salOutChildEntry.size()){
                    this.addErrorMessage(extendedDataEntity, String.format(checkKitMsg, billNo, seq));
                    continue;
                }

                // Each child's summed quantity must equal the order's base quantity exactly;
                // compareTo makes 2.0 and 2.00 equal. The first mismatch reports once and stops
                // checking this parent.
                for (Entry<Long, BigDecimal> salOutChildBaseQtyEntry : salOutChildBaseQtyMap.entrySet()) {
                    Long mainChildBillEntryId = salOutChildBaseQtyEntry.getKey();
                    BigDecimal salOutChildBaseQty = salOutChildBaseQtyEntry.getValue();
                    Map<String, Object> childQtyMap = childEntryQtyMap.get(String.valueOf(mainChildBillEntryId));
                    BigDecimal salOrderBaseQty = (BigDecimal) childQtyMap.get("baseQty"); //销售订单子项基本数量
                    if(salOrderBaseQty.compareTo(salOutChildBaseQty) != 0){
                        this.addErrorMessage(extendedDataEntity, String.format(checkKitMsg, billNo, seq));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 汇总套件子项基本数量，并构建父项展开参数
     * @param billEntrys
     * @param parameters
     * @return <pid,Map<mainbillentryid,baseqty>>
     */
    private Map<Long, Map<Long, BigDecimal>> getChildEntryBaseQty(DynamicObjectCollection billEntrys, List<Map<String, Object>> parameters) {

        // Keyed by parent product row ID, then by source order child entry ID.
        Map<Long, Map<Long,BigDecimal>> childBaseQtyMap = new HashMap<>(16);
        for (DynamicObject billEntry : billEntrys) {
            String productType = billEntry.getString("kitproducttype");
            String transferModel = billEntry.getString("kittransfermodel");
            Long pid = billEntry.getLong("pid");
            // Only rows of a parent still under check are counted. The inner map is created on a
            // pid's first row, so the parent row also gets an entry, possibly empty.
            if(this.kitCheckPidList.contains(pid)){
                childBaseQtyMap.putIfAbsent(pid, new HashMap<>(16));
                Map<Long, BigDecimal> baseQtyMap = childBaseQtyMap.get(pid);
                long mainBillEntryId = billEntry.getLong("mainbillentryid");
                BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                if("kitchild".equals(productType) && "kit".equals(transferModel)){
                    BigDecimal qty = baseQtyMap.get(mainBillEntryId);
                    if(qty == null){
                        // Several outbound rows may ship the same order child entry, so quantities
                        // are summed; for example, rows of 1 and 3 against one entry give 4.
                        baseQtyMap.put(mainBillEntryId, baseQty);
                    }else{
                        baseQtyMap.put(mainBillEntryId, qty.add(baseQty));
                    }
                }else if("kit".equals(transferModel) && "kitparent".equals(productType)){
                    String mainBillEntity = billEntry.getString("mainbillentity");
                    Long mainBillId = billEntry.getLong("mainbillid");
                    Map<String,Object> parameter = new HashMap<>(4);
                    parameter.put("billEntity", mainBillEntity);
                    parameter.put("billId", mainBillId);
                    // The parent's pid is sent as the order entry ID to expand, together with the
                    // parent's base quantity.
                    parameter.put("billEntryId", pid);
                    parameter.put("baseQty", baseQty);
                    parameters.add(parameter);
                }
            }
        }

        return childBaseQtyMap;
    }

    /**
     * 缓存套件业务相关信息
     * @param extendedDataEntities
     * @param kitParentIds
     * @param inspectSrcBillMap
     */
    private void cacheKitParam(ExtendedDataEntity[] extendedDataEntities, List<Long> kitParentIds,
                               Map<String, List<Long>> inspectSrcBillMap) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 是否是虚拟单据
            boolean isVirtualBill = dataEntity.getBoolean("isvirtualbill");
            if(!isVirtualBill){
                DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    String productType = billEntry.getString("kitproducttype");
                    String transferModel = billEntry.getString("kittransfermodel");
                    // Only parents shipped as a complete set need the completeness check, so only
                    // they are collected.
                    if("kit".equals(transferModel) && "kitparent".equals(productType)){
                        long parentPid = billEntry.getLong("pid");
                        kitParentIds.add(parentPid);
                        String srcBillEntity = billEntry.getString("srcbillentity");
                        long srcBillId = billEntry.getLong("srcbillid");

                        // Source bill IDs are grouped per source entity so that inspection flags
                        // can be queried per entity.
                        inspectSrcBillMap.putIfAbsent(srcBillEntity, new ArrayList<>(16));
                        inspectSrcBillMap.get(srcBillEntity).add(srcBillId);
                    }
                }
            }
        }
    }


    /**
     * 查询是否需要校验套件子项齐套，来源发货通知单、退货申请单中需质检的套件父项不校验
     * @param inspectSrcBillMap
     * @param kitParentIds 套件父项产品行ID
     * @return 需要校验齐套的套件父项产品行ID
     */
    private List<Long> getKitCheckPidList(Map<String, List<Long>> inspectSrcBillMap, List<Long> kitParentIds){

        // Only delivery notices and return applications from the helper's output are queried;
        // parents from other source entities all stay under check.
        Map<String, List<Long>> reCheckInspectBillMap = KitManagementHelper.reCheckInspectBill(inspectSrcBillMap);

        for (Entry<String, List<Long>> inspectSrcEntry : reCheckInspectBillMap.entrySet()){
            String srcBillEntity = inspectSrcEntry.getKey();
            if(!SM_DELIVERNOTICE.equals(srcBillEntity) && !SM_RETURNAPPLY.equals(srcBillEntity)){
                continue;
            }
            List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();

            // Matches source rows of these bills that carry one of the collected pids and have the
            // inspection flag set.
            QFilter qFilter = new QFilter("id", "in", inspectSrcBillIds).and("billentry.pid", "in", kitParentIds).and("billentry.isinspect", "=", IS_INSPECT);
            try (DataSet noCheckKitData = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillEntity,"billentry.pid, billentry.isinspect",qFilter.toArray(), null)) {
                for (Row noCheckKitRow : noCheckKitData) {
                    Long noCheckPid = noCheckKitRow.getLong("billentry.pid");
                    // Removes the pid from the caller's list in place, so the returned list is the
                    // same object that was passed in.
                    kitParentIds.remove(noCheckPid);
                }
            }
        }
        return kitParentIds;
    }

    /**
     * Value of the isinspect flag that marks a source row for inspection; the other constants are
     * entity keys compared with the origin and source entity fields.
     */
    private static final String IS_INSPECT = "1";
    private static final String SM_DELIVERNOTICE = "sm_delivernotice";
    private static final String SM_RETURNAPPLY = "sm_returnapply";
    private static final String SM_SALORDER = "sm_salorder";

}
