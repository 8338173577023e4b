/*
 * Stand-in for the purchasing application's demand gather-path service. A path is a row of the
 * store's pm_reqgatherpath (org, material, demandkind, value): "value" names where the demand of
 * that org, material and kind is gathered ("true": bought by the org itself; another text: a
 * central purchasing org). The answer is JSON {"success": true, "data": [{"uniqueKey", "value"}]},
 * the value empty where no path is set.
 */
package kd.bos.standin.service.scmc.pm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ReqGatherPathService {

    /** The gather path of each parameter ({org, kind, material, uniqueKey}), as JSON text. */
    public String queryReqGatherPath(String paramJson) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object item : JSON.parseArray(paramJson)) {
            JSONObject param = (JSONObject) item;
            String value = "";
            for (DynamicObject path : DataStore.all("pm_reqgatherpath")) {
                if (Values.compare(path.get("org"), param.get("org")) == 0
                        && Values.compare(path.get("material"), param.get("material")) == 0
                        && (path.getString("demandkind") == null || path.getString("demandkind").equals(param.getString("kind")))) {
                    value = path.getString("value");
                }
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uniqueKey", param.getString("uniqueKey"));
            row.put("value", value);
            data.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("data", data);
        return JSON.toJSONString(answer);
    }
}
