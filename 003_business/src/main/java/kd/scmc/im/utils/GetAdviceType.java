/*
 * Splits balance-advice entries into centralized purchase (F) and outsourced purchase (A).
 * buildCommonParam turns each open entry into a parameter map, and getAdviceType sends those maps
 * to the pm ReqGatherPathService and returns the ids of entries whose demand gathers elsewhere.
 * getAdviceType reads the org, kind, material and entryId keys, so its input is expected to come
 * from buildCommonParam. Every entry id not in the returned set counts as A.
 */
package kd.scmc.im.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 库存平衡建议单分录的建议类型：外购（A）或集采（F），由采购的需求汇总路径决定。
 */
public class GetAdviceType {

    /**
     * The class only holds static methods, so it has no instances.
     */
    private GetAdviceType() {
    }

    /**
     * 建议单分录的查询参数，每个未关闭、未作废的分录一个。
     *
     * @param entries 建议单分录
     * @param bizType 业务类型（需求类别 A 为 2，B 为 3，其余为 1）
     * @param billId  建议单 id
     * @param orgId   利库组织 id
     * @return 参数：billId、entryId、org、material、bizType、kind（需求类别 A/B，业务类型 1 时为空）
     */
    public static List<Map<String, Object>> buildCommonParam(List<DynamicObject> entries, String bizType,
            Object billId, Object orgId) {
        List<Map<String, Object>> params = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            // Entries closed or cancelled ("B"), or with no material, get no parameter, so they
            // can never appear in the F set.
            if ("B".equals(entry.getString("isclosed")) || "B".equals(entry.getString("iscancel"))) {
                continue;
            }
            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(8);
            param.put("billId", billId);
            param.put("entryId", entry.getPkValue());
            param.put("org", orgId);
            param.put("material", material.getPkValue());
            param.put("bizType", bizType);
            // bizType "2" gives kind "A", "3" gives "B", and any other value, such as "1", leaves
            // kind null.
            param.put("kind", "2".equals(bizType) ? "A" : ("3".equals(bizType) ? "B" : null));
            params.add(param);
        }
        return params;
    }

    /**
     * 需求汇总到集采组织的分录 id：汇总路径既不为空也不是 "true"（由本组织自行采购）的分录建议类型为集采（F），其余为外购（A）。
     *
     * @param params buildCommonParam 的参数
     * @return 集采分录 id
     */
    @SuppressWarnings("unchecked")
    public static Set<Object> getAdviceType(List<Map<String, Object>> params) {
        Set<Object> centerPurEntryIds = new HashSet<>();
        if (params == null || params.isEmpty()) {
            return centerPurEntryIds;
        }
        List<Map<String, Object>> gatherPathParams = new ArrayList<>(params.size());
        // The remote service keys its results by text, so each entry id is sent as a String
        // uniqueKey. This map turns that key back into the original id object, so the returned set
        // holds the same ids the caller passed. If two entries share an id, the last one's mapping
        // wins.
        Map<String, Object> entryIdByKey = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            Map<String, Object> gatherPathParam = new HashMap<>(4);
            gatherPathParam.put("org", param.get("org"));
            gatherPathParam.put("kind", param.get("kind"));
            gatherPathParam.put("material", param.get("material"));
            gatherPathParam.put("uniqueKey", String.valueOf(param.get("entryId")));
            entryIdByKey.put(String.valueOf(param.get("entryId")), param.get("entryId"));
            gatherPathParams.add(gatherPathParam);
        }
        String resultJson = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "ReqGatherPathService",
                "queryReqGatherPath", new Object[] { SerializationUtils.toJsonString(gatherPathParams) });
        // An empty reply, or one with success other than exactly true or with no data, yields an
        // empty set, so every entry falls back to A.
        if (StringUtils.isEmpty(resultJson)) {
            return centerPurEntryIds;
        }
        Map<String, Object> result = SerializationUtils.fromJsonString(resultJson, Map.class);
        if (!Boolean.TRUE.equals(result.get("success")) || result.get("data") == null) {
            return centerPurEntryIds;
        }
        for (Map<String, Object> gatherPath : (List<Map<String, Object>>) result.get("data")) {
            String value = (String) gatherPath.get("value");
            // Only a non-empty path other than "true" marks an entry as F; for example, "true" or
            // "" leaves it as A.
            if (!StringUtils.isEmpty(value) && !"true".equals(value)) {
                centerPurEntryIds.add(entryIdByKey.get(String.valueOf(gatherPath.get("uniqueKey"))));
            }
        }
        return centerPurEntryIds;
    }
}
