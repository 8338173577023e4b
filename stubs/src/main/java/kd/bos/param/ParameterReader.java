/*
 * Stand-in for the host platform's reader of application parameters. The parameters are data:
 * rows of bos_appparameter, one per application, org view type and org, each carrying "app" (the
 * application id as the code names it), "viewtype", "org" (a reference) and the parameter values
 * as its other fields, e.g. {"id": 1, "app": "=9Q86DR2P+Q", "viewtype": "05",
 * "org": {"ref": "bos_org", "id": 100}, "fmeterialscope": "2"}.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ParameterReader {

    private static final List<String> ROW_KEYS = List.of("id", "app", "viewtype", "org");

    /**
     * The parameters of an application for each of the orgs that has a row, keyed by the org id
     * as text; an org without a row is left out.
     */
    public static Map<String, Map<String, Object>> loadBatchSystemParameterByOrg(Object route, String appId,
            String viewType, List<Long> orgIds, long acctBookId) {
        Map<String, Map<String, Object>> byOrg = new HashMap<>();
        for (DynamicObject row : DataStore.all("bos_appparameter")) {
            DynamicObject org = row.getDynamicObject("org");
            if (org == null || !appId.equals(row.getString("app")) || !viewType.equals(row.getString("viewtype"))
                    || orgIds.stream().noneMatch(orgId -> Values.compare(orgId, org.getPkValue()) == 0)) {
                continue;
            }
            Map<String, Object> parameters = new HashMap<>(row.getValues());
            parameters.keySet().removeAll(ROW_KEYS);
            byOrg.put(String.valueOf(org.getPkValue()), parameters);
        }
        return byOrg;
    }
}
