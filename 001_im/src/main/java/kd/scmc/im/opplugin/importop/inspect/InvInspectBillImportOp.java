/*
 * Filters inspection-bill import rows before they are saved. save runs beforeImportBill, which
 * lets the base template process the rows first and then walks them with one iterator. Each bill
 * that fails a check is removed, and a failure is logged against its start index. A new bill (no
 * id) must carry business type number "430" and inventory scheme number "450". Each bill's entries
 * then have their materials checked for inspectability, through the inspection API when the
 * inter-system call switch is on, or through the material's enableinspect flag otherwise; one
 * failing entry drops the whole bill.
 */
package kd.scmc.im.opplugin.importop.inspect;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.opplugin.tpl.BillTplImportOp;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 质检单导入操作插件
 */
public class InvInspectBillImportOp extends BillTplImportOp {

    /**
     * 在执行保存操作前处理导入行数据，全部被剔除时不保存
     *
     * @param rowdatas
     *            有效导入行数据，可修改
     * @param logger
     *            操作日志记录器
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 数据处理
        beforeImportBill(rowdatas, logger);
        // Every row may have been removed by the checks; in that case the base save is skipped and
        // null is returned instead of an ApiResult.
        if (rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 在执行保存操作前处理导入行数据
     *
     * @param rowdatas
     *            有效导入行数据，可修改
     * @param logger
     *            操作日志记录器
     */
    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The template's own processing runs first, so the checks below see the rows as it leaves
        // them.
        super.beforeImportBill(rowdatas, logger);

        // The iterator is passed down so that handleRow and handleMaterial can drop the current
        // bill in place with iterator.remove(), which a for-each loop over the list would not
        // allow.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            handleRow(logger, iterator);
        }
    }

    /**
     * 处理单行数据
     *
     * @param logger
     * @param iterator
     */
    private void handleRow(ImportLogger logger, Iterator<ImportBillData> iterator) {
        // Each call consumes exactly one element, and every path through handleRow and
        // handleMaterial calls remove() at most once after this next().
        ImportBillData rowData = iterator.next();

        // 行号
        int index = rowData.getStartIndex();

        JSONObject data = rowData.getData();
        JSONObject bizTypeJson = data.getJSONObject("biztype");
        // A missing biztype object leaves bizType null, which fails the "430" check below for new
        // bills.
        String bizType = bizTypeJson == null ? null : bizTypeJson.getString("number");

        // 库存事务
        JSONObject invSchemeJson = data.getJSONObject("invscheme");
        String invSchemeId = invSchemeJson == null ? null : invSchemeJson.getString("number");

        // Only new bills, with no id in the row data, are held to the type and scheme checks; rows
        // carrying an id go straight to the material check.
        if (data.getLong("id") == null) {
            if (!"430".equals(bizType)) {
                logger.log(index, ResManager.loadKDString("新增时，业务类型不是库存检验不能引入。", "InvInspectBillImportOp_1", "scmc-im-opplugin", new Object[0])).fail();
                iterator.remove();
                return;
            }
            if (!"450".equals(invSchemeId)) {
                logger.log(index, ResManager.loadKDString("新增时，库存事务不是物料库存请检不能引入。", "InvInspectBillImportOp_2", "scmc-im-opplugin", new Object[0])).fail();
                iterator.remove();
                return;
            }
        }

        // 校验物料是否可质检，不可质检数据剔除
        handleMaterial(logger, data, index, iterator);
    }

    /**
     * 校验物料是否可质检，不可质检数据剔除
     *
     * @param logger
     * @param data
     * @param index
     * @param iterator
     */
    private void handleMaterial(ImportLogger logger, JSONObject data, int index,
        Iterator<ImportBillData> iterator) {
        // numberSet is filled by checkBaseData with the numbers of inspectable materials;
        // inspectIndexs is replaced by the API result when that path runs.
        Set<String> numberSet = new HashSet<>();
        Set<Object> inspectIndexs = new HashSet<>();

        JSONObject bizTypeJson = data.getJSONObject("biztype");
        String bizType = bizTypeJson == null ? null : bizTypeJson.getString("number");

        List<Map<String, Object>> listData = (List<Map<String, Object>>)data.get("billentry");
        // A bill without billentry data is kept as is, with no material check.
        if (listData == null) {
            return;
        }

        boolean hasNoInSpect = false;

        // 质检API是否启用
        if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003")) {
            // The API path matches entries by the string form of their rowNum, which
            // checkInspectApi also sends as each request's id; an entry with a material but no
            // insporg, or whose material or org number is not found, is left out of the request.
            inspectIndexs = this.checkInspectApi(data, bizType);

            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>)row.get("material");

                if (material == null) {
                    continue;
                }

                String materialNum = (String)material.get("number");

                // The first entry whose rowNum string is not in the returned set logs one failure
                // and stops the scan; entries without a material are skipped.
                if (!inspectIndexs.contains(row.get("rowNum") + "")) {
                    logger.log(index, ResManager.loadKDString("该行{0}的物料不可质检，请检查物料质检信息。", "InvInspectBillImportOp_3", "scmc-im-opplugin", materialNum)).fail();
                    hasNoInSpect = true;
                    break;
                }
            }
        } else {
            // Fallback path: numberSet ends up holding only the material numbers whose bd_material
            // record has enableinspect set.
            this.checkBaseData(listData, numberSet);

            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>)row.get("material");

                if (material == null) {
                    continue;
                }

                String materialNum = (String)material.get("number");

                // An entry whose material number is null or empty was never queried, so it is not
                // in numberSet and fails here; e.g. entries A (inspectable) and B (not) give
                // numberSet {A}, so B logs the failure and the loop breaks.
                if (!numberSet.contains(materialNum)) {
                    logger.log(index, ResManager.loadKDString("该行{0}的物料不可质检。", "InvInspectBillImportOp_4", "scmc-im-opplugin", materialNum)).fail();
                    hasNoInSpect = true;
                    break;
                }
            }
        }

        // 本单有一行物料不可质检，则剔除整单
        if (hasNoInSpect) {
            // The whole bill is removed, not just the failing entry, and the break above means
            // only one failure is logged per bill.
            iterator.remove();
        }
    }

    /**
     * 查询物料可质检.
     *
     * @param listData
     * @param numberSet
     */
    private void checkBaseData(List<Map<String, Object>> listData, Set<String> numberSet) {
        List<String> numberList = new ArrayList<>();

        for (Map<String, Object> row : listData) {
            Map<String, Object> material = (Map<String, Object>)row.get("material");

            if (material == null) {
                continue;
            }

            String materialNum = (String)material.get("number");

            // 获取物料编码
            if (!StringUtils.isEmpty(materialNum)) {
                numberList.add(materialNum);
            }
        }

        // 根据物料编码获取物料
        DynamicObject[] invMaterials = this.getInvMaterialByNo(numberList);

        // Materials that are found but not inspectable, and numbers with no matching record, both
        // stay out of numberSet.
        if (invMaterials != null) {
            for (DynamicObject invMaterial : invMaterials) {
                // 判断 物料可质检
                boolean enableInspect = invMaterial.getBoolean("enableinspect");
                if (enableInspect) {
                    numberSet.add(invMaterial.getString("number"));
                }
            }
        }
    }

    /**
     * 质检方案API检验.
     *
     * @param data
     * @param bizType
     */
    private Set<Object> checkInspectApi(JSONObject data, String bizType) {
        List<Map<String, Object>> listData = (List<Map<String, Object>>)data.get("billentry");
        // Entries lacking a material or an insporg are ignored both when collecting numbers and
        // when building requests.
        List<Map<String, Object>> params = new ArrayList<>(listData.size());
        List<String> materialNos = new ArrayList<>(listData.size());
        List<String> inspOrgNos = new ArrayList<>(listData.size());

        listData.forEach(row -> {
            Map<String, Object> material = (Map<String, Object>)row.get("material");
            Map<String, Object> inspOrg = (Map<String, Object>)row.get("insporg");

            if (material == null || inspOrg == null) {
                return;
            }

            materialNos.add((String)material.get("number"));
            inspOrgNos.add((String)inspOrg.get("number"));
        });

        // With nothing to look up, an empty set is returned, so every entry with a material fails
        // in handleMaterial.
        if (CollectionUtils.isEmpty(materialNos) || CollectionUtils.isEmpty(inspOrgNos)) {
            return Collections.emptySet();
        }

        // 根据物料编码获取物料
        DynamicObject[] invMaterials = this.getInvMaterialByNo(materialNos);

        // 根据质检组织编码获取组织
        DynamicObject[] inspectOrgs = this.getInspectOrg(inspOrgNos);

        if (invMaterials == null || inspectOrgs == null) {
            return Collections.emptySet();
        }

        // Number-to-id maps turn each entry's material and org numbers into ids; entries whose
        // numbers were not found are skipped below.
        Map<String, Object> invMaterialMap = new HashMap<>(invMaterials.length);

        for (DynamicObject invMaterial : invMaterials) {
            invMaterialMap.put(invMaterial.getString("number"), invMaterial.getLong("id"));
        }

        Map<String, Object> inspectOrgMap = new HashMap<>(invMaterials.length);

        for (DynamicObject inspectOrg : inspectOrgs) {
            inspectOrgMap.put(inspectOrg.getString("number"), inspectOrg.getLong("id"));
        }

        // The business type number is converted to an id once and shared by every request entry.
        Long bizTypeId = InspectionHelper.getBizTypeId(bizType);
        String materialNo;
        String inspOrgNo;
        Object materialId;
        Object inspOrgId;

        for (Map<String, Object> row : listData) {
            Map<String, Object> material = (Map<String, Object>)row.get("material");

            Map<String, Object> inspOrg = (Map<String, Object>)row.get("insporg");

            if (material == null || inspOrg == null) {
                continue;
            }

            materialNo = (String)material.get("number");

            inspOrgNo = (String)inspOrg.get("number");

            materialId = invMaterialMap.get(materialNo);

            inspOrgId = inspectOrgMap.get(inspOrgNo);

            if (materialId == null || inspOrgId == null) {
                continue;
            }

            // Each request carries the material id, inspection org id, business type id and the
            // entry's rowNum as id, which is what handleMaterial later looks for in the returned
            // set.
            Map<String, Object> paramMap = new HashMap<>(4);

            paramMap.put("materialId", materialId);
            paramMap.put("inspectOrgId", inspOrgId);
            paramMap.put("bizType", bizTypeId);
            paramMap.put("id", row.get("rowNum"));
            params.add(paramMap);
        }

        // The API is only called when at least one entry resolved to both ids.
        if (CollectionUtils.isNotEmpty(params)) {
            return InspectionHelper.calInspectForApi(params);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * 根据物料编码获取物料
     *
     * @param materialNums
     * @return
     */
    private DynamicObject[] getInvMaterialByNo(List<String> materialNums) {
        // Loads only id, number and enableinspect, the fields read by checkBaseData and
        // checkInspectApi, for records matching any of the given numbers.
        QFilter qFilter = new QFilter("number", "in", materialNums);
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
            "id,number,enableinspect", qFilter.toArray());
        return materials;
    }

    /**
     * 根据组织编码获取组织
     *
     * @param orgNos
     * @return
     */
    private DynamicObject[] getInspectOrg(List<String> orgNos) {
        QFilter qFilter = new QFilter("number", "in", orgNos);
        // Loads only id and number of the matching bos_org records, which is all the org id map
        // needs.
        return BusinessDataServiceHelper.load("bos_org", "id,number", qFilter.toArray());
    }
}
