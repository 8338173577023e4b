package kd.scmc.im.opplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存单据导入模板: the rows of an import file are prepared once before the host's save makes and
 * saves their bills (beforeImportBill: base data cached, quantities and entry data initialised);
 * subclasses add their checks there and drop the bills that fail.
 */
public class BillTplImportOp extends ImportPlugin {

    /**
     * Entry field of an import bill: a list of row maps, each field a map of the imported values.
     */
    private static final String ENTRY = "billentry";

    /** 组织编码 -> 物料编码 -> 该组织的物料库存信息 */
    protected Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);

    /** 组织id -> 业务组编码 -> 业务员编码 -> 业务员(bd_operator) */
    private final Map<Long, Map<String, Map<String, DynamicObject>>> bizOperatorMap = new HashMap<>(16);

    /**
     * Org number to id, with 0 for a number no bos_org has. Each number is queried at most once
     * for the life of this instance.
     */
    private final Map<String, Long> orgNumberToId = new HashMap<>(16);

    /** Whether the rows of this batch are prepared; a subclass may prepare them itself in save. */
    private boolean prepared;

    /**
     * Both paths run the preparation exactly once per batch, whether or not a subclass called
     * beforeImportBill itself first.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Skips a second preparation when a subclass already ran beforeImportBill inside its own
        // save.
        if (!prepared) {
            beforeImportBill(rowdatas, logger);
        }
        // Reset before the host save, so the next batch is prepared again.
        prepared = false;
        return super.save(rowdatas, logger);
    }

    /**
     * Prepares the rows before they become bills: caches the base data, then initialises each
     * bill's quantities and each entry row.
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Set first, so a save reached afterwards does not prepare the same rows twice.
        prepared = true;
        // Must run before initEntryData, which reads materialDymOrgMap.
        cacheBaseData(rowdatas, logger);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            List<Map<String, Object>> listData = entries(data);
            initBill2Qty(data, listData, logger);
            for (Map<String, Object> row : listData) {
                initEntryData(data, row);
            }
        }
    }

    /**
     * Caches, per org of the bills, the org's material inventory info (bd_materialinventoryinfo of
     * that org, or of none) of the materials the entry rows name.
     */
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Material numbers are grouped per org so that each org costs one query, whatever the
        // number of bills.
        Map<String, Set<String>> orgToMaterials = new HashMap<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            String orgNum = number(data.get("org"));
            for (Map<String, Object> row : entries(data)) {
                String materialNum = number(row.get("material"));
                // Rows lacking an org or material number are not collected. Their material is left
                // as imported.
                if (orgNum != null && materialNum != null) {
                    orgToMaterials.computeIfAbsent(orgNum, k -> new HashSet<>()).add(materialNum);
                }
            }
        }
        for (Map.Entry<String, Set<String>> orgEntry : orgToMaterials.entrySet()) {
            // Takes infos created by the org or by no org at all.
            QFilter orgFilter = new QFilter("createorg.number", "=", orgEntry.getKey()).or("createorg", "is null", null);
            QFilter filter = new QFilter("masterid.number", "in", orgEntry.getValue()).and(orgFilter);
            Map<String, DynamicObject> materials = materialDymOrgMap.computeIfAbsent(orgEntry.getKey(), k -> new HashMap<>(16));
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid,createorg", filter.toArray())) {
                // Keyed by master number. When the org's info and an org-less info share a master,
                // the one loaded later replaces the other.
                materials.put(info.getString("masterid.number"), info);
            }
        }
    }

    /**
     * Initialises the quantities of one bill's entry rows: a row without a base quantity takes its
     * quantity as the base quantity.
     */
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        // A subclass may pass null; nothing is then initialised.
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData) {
            // A base quantity given in the file, even 0, is kept. Without qty too it becomes 0;
            // qty "5" gives 5. Non-numeric qty text throws NumberFormatException.
            if (entry.get("baseqty") == null) {
                entry.put("baseqty", convert2BigDecimal(entry.get("qty")));
            }
        }
    }

    /**
     * Initialises one entry row: its material becomes the material inventory info of the bill's
     * org, where one is cached.
     */
    protected void initEntryData(JSONObject data, Map<String, Object> row) {
        // A bill without an org number finds no map, and its rows are left unchanged.
        Map<String, DynamicObject> materials = materialDymOrgMap.get(number(data.get("org")));
        Object material = row.get("material");
        DynamicObject info = materials == null ? null : materials.get(number(material));
        if (info != null) {
            // info is non-null only when number(material) found a number, so material is a map
            // here.
            @SuppressWarnings("unchecked")
            Map<String, Object> materialMap = (Map<String, Object>) material;
            // The material now refers to the info's id, and its imported number stays in the map.
            materialMap.put("id", info.getPkValue());
        }
    }

    /**
     * Checks each bill's operator against its operator group (from the cache that
     * cacheBizOperatorData or cache4BizOperator filled for the bill's org): the operator must be a
     * valid member of the group given, or of some group of the org when none is given. A bill that
     * fails is logged and dropped; one that passes refers to the operator's member record and its
     * group.
     *
     * @param opKey the operator field, such as operator
     * @param groupKey the operator group field, such as operatorgroup
     * @param name the operator's label in the messages
     * @param groupName the group's label in the messages
     */
    @SuppressWarnings("unchecked")
    protected void update4BizOperator(List<ImportBillData> rowdatas, String opKey, String groupKey, ImportLogger logger,
            String name, String groupName) {
        // The iterator lets failing bills be removed during the loop, so rowdatas must be
        // modifiable.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            String operatorNum = importValue(data.get(opKey));
            // A bill naming no operator is not checked and keeps its group field as imported.
            if (operatorNum == null) {
                continue;
            }
            String groupNum = importValue(data.get(groupKey));
            // An org never cached gives no groups, so every operator named in its bills fails.
            Map<String, Map<String, DynamicObject>> groups = bizOperatorMap.getOrDefault(orgId(data), new HashMap<>());
            DynamicObject member = null;
            if (groupNum != null) {
                member = groups.getOrDefault(groupNum, new HashMap<>()).get(operatorNum);
            } else {
                // With no group given, the first group in map order holding the operator wins.
                // That order is not fixed when the operator is in several groups.
                for (Map<String, DynamicObject> operators : groups.values()) {
                    member = member == null ? operators.get(operatorNum) : member;
                }
            }
            if (member == null) {
                String msg = groupNum == null
                        ? String.format(ResManager.loadKDString("%1$s【%2$s】不属于该组织的任何%3$s，或已失效。", "BillTplImportOp_1", "scmc-im-opplugin"), name, operatorNum, groupName)
                        : String.format(ResManager.loadKDString("%1$s【%2$s】不属于%3$s【%4$s】，或已失效。", "BillTplImportOp_2", "scmc-im-opplugin"), name, operatorNum, groupName, groupNum);
                // The failure is logged at the bill's first row before the bill is dropped from
                // the batch.
                logger.log(rowdata.getStartIndex(), msg).fail();
                iterator.remove();
                continue;
            }
            ((Map<String, Object>) data.get(opKey)).put("id", member.getPkValue());
            Map<String, Object> group = (Map<String, Object>) data.get(groupKey);
            // A missing group field is created so that the operator's group can still be set.
            if (group == null) {
                group = new HashMap<>(4);
                data.put(groupKey, group);
            }
            group.put("id", member.get("operatorgrpid"));
        }
    }

    /**
     * Caches, per org of the bills, the operators named in the operator fields and the groups
     * named in the group fields.
     */
    protected void cacheBizOperatorData(List<ImportBillData> rowdatas, String[] opKeys, String[] groupKeys) {
        // Bills without an org are gathered under id 0.
        Map<Long, Set<Object>> orgToOperators = new HashMap<>(16);
        Map<Long, Set<Object>> orgToGroups = new HashMap<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Long orgId = orgId(data);
            // Both sets are made for every org, even empty ones, so the get below never returns
            // null.
            Set<Object> operators = orgToOperators.computeIfAbsent(orgId, k -> new HashSet<>());
            Set<Object> groups = orgToGroups.computeIfAbsent(orgId, k -> new HashSet<>());
            for (String opKey : opKeys) {
                addIfNotNull(operators, importValue(data.get(opKey)));
            }
            for (String groupKey : groupKeys) {
                addIfNotNull(groups, importValue(data.get(groupKey)));
            }
        }
        for (Map.Entry<Long, Set<Object>> orgEntry : orgToOperators.entrySet()) {
            cache4BizOperator(orgEntry.getValue(), orgToGroups.get(orgEntry.getKey()), orgEntry.getKey());
        }
    }

    /**
     * Caches for the org the valid members (bd_operator, not invalid) with these operator numbers
     * of the org's enabled operator groups (bd_operatorgroup created by the org); the groups named
     * are cached even when none of the operators belongs to them.
     */
    protected void cache4BizOperator(Set<Object> operatorNums, Set<Object> groupNums, Long orgId) {
        // groupNums must not be null.
        if (operatorNums.isEmpty() && groupNums.isEmpty()) {
            return;
        }
        // Created even when nothing matches, so update4BizOperator reports a missing member rather
        // than a missing org.
        Map<String, Map<String, DynamicObject>> groups = bizOperatorMap.computeIfAbsent(orgId, k -> new HashMap<>(16));
        QFilter groupFilter = new QFilter("createorg", "=", orgId).and("enable", "=", "1");
        Map<Long, String> groupIdToNumber = new HashMap<>(16);
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id,number", groupFilter.toArray())) {
            groupIdToNumber.put(group.getLong("id"), group.getString("number"));
            // Only the groups named get an entry, possibly empty. importValue yields strings, so
            // the number matches.
            if (groupNums.contains(group.getString("number"))) {
                groups.computeIfAbsent(group.getString("number"), k -> new HashMap<>(16));
            }
        }
        // Without operator numbers or enabled groups, no member query is made.
        if (operatorNums.isEmpty() || groupIdToNumber.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("operatornumber", "in", operatorNums).and("operatorgrpid", "in", groupIdToNumber.keySet())
                .and("invalid", "!=", Boolean.TRUE);
        for (DynamicObject member : BusinessDataServiceHelper.load("bd_operator", "id,operatornumber,operatorgrpid", filter.toArray())) {
            String groupNum = groupIdToNumber.get(member.getLong("operatorgrpid"));
            groups.computeIfAbsent(groupNum, k -> new HashMap<>(16)).put(member.getString("operatornumber"), member);
        }
    }

    /**
     * A quantity as imported, as a decimal: empty is zero.
     */
    protected BigDecimal convert2BigDecimal(Object value) {
        // Null, empty or blank input is 0.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // " 12.50 " gives 12.50. Non-numeric text throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    /** The org id of a bill's org, looked up by number once. */
    private Long orgId(JSONObject data) {
        String orgNum = number(data.get("org"));
        if (orgNum == null) {
            // No org number shares id 0 with an unknown number.
            return 0L;
        }
        return orgNumberToId.computeIfAbsent(orgNum, number -> {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", number).toArray());
            return org == null ? 0L : org.getLong("id");
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(JSONObject data) {
        Object rows = data.get(ENTRY);
        // A missing or non-list entry field gives a new empty list, so rows put into it are not
        // kept in data.
        return rows instanceof List ? (List<Map<String, Object>>) rows : new ArrayList<>();
    }

    /** The number of a base-data field, or null. */
    private static String number(Object field) {
        // Non-map fields and maps without a number give null.
        Object number = field instanceof Map ? ((Map<?, ?>) field).get("number") : null;
        return number == null ? null : number.toString();
    }

    /** The value of a base-data field by its import property (default number), or null. */
    private static String importValue(Object field) {
        if (!(field instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) field;
        // importprop names the key holding the value. {"number":"A01"} without importprop gives
        // "A01".
        Object value = map.get(map.get("importprop") == null ? "number" : map.get("importprop"));
        return value == null ? null : value.toString();
    }

    private static void addIfNotNull(Set<Object> values, Object value) {
        if (value != null) {
            values.add(value);
        }
    }
}
