/*
 * Part of the host stand-in: the launcher that plays the host. It loads a data file into the
 * store and runs one job, printing as JSON what a person would look at.
 *
 *   <data file> op <entity> <operation> <op plug-in or validator class>...
 *       runs the operation on the file's bills of <entity>; a validator class named here runs as
 *       one the host's metadata registers for that operation ("Class(a,b)" makes it with those
 *       texts, such as its field keys). Prints each message, the result
 *       and the bills after the operation, and under "changed" the objects of other entities that
 *       it wrote or deleted (and the rows of SQL tables, keyed by table). "--delrow ENTRY#SEQ" among the classes deletes that entry row of each
 *       bill first, as a user editing the bill would.
 *
 *   <data file> import <entity> <import plug-in class> <rows file> [<op plug-in or validator class>...]
 *       hands the bills of the rows file to the import plug-in as the host's import engine would,
 *       the classes after it registered for the entity's save. The rows file is
 *       {"template": {"<field>" or "<entry>.<field>": "<base-data entity>", ...}, "bills": [{...}, ...]}:
 *       each bill is the JSON of one bill, its entries arrays of rows (each row is a file row, its
 *       "rowNum" given when absent); a base-data field is {"number": ...} (or {"importprop": p, p: ...},
 *       or {"id": ...}), its entity named by the template or a "ref" key. Prints the plug-in's
 *       result, the import log and the saved bills.
 */
package kd.bos.standin;

import java.nio.file.Path;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data file> op <entity> <operation> <class>... | import <entity> <import plug-in> <rows file> [<class>...]");
            System.exit(2);
        }
        DataStore.load(Path.of(args[0]));
        System.out.println(JSON.toJSONString(run(Arrays.copyOfRange(args, 1, args.length)), SerializerFeature.PrettyFormat));
    }

    /** Runs one job on the loaded store and returns what it prints. */
    public static Map<String, Object> run(String... args) {
        if ("op".equals(args[0])) {
            return op(args[1], args[2], Arrays.asList(args).subList(3, args.length));
        }
        if ("import".equals(args[0])) {
            try {
                String rows = Files.readString(Path.of(args[3]), StandardCharsets.UTF_8);
                return importRows(args[1], args[2], rows, Arrays.asList(args).subList(4, args.length));
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + args[3], e);
            }
        }
        throw new IllegalArgumentException("unknown kind: " + args[0]);
    }

    /** The import kind on a rows file's text: the plug-in's result, the import log and the saved bills. */
    public static Map<String, Object> importRows(String entity, String pluginClass, String rowsText, List<String> classNames) {
        Operations.clear();
        Services.clear();
        Operations.register(entity, "save", classNames);
        JSONObject file = JSON.parseObject(rowsText, Feature.OrderedField);
        JSONObject template = file.getJSONObject("template");
        if (template != null) {
            for (String field : template.keySet()) {
                String[] path = field.split("\\.");
                DynamicObjectType type = path.length > 1 ? DataStore.type(entity).entryType(path[0]) : DataStore.type(entity);
                type.addProperty(path[path.length - 1], new DynamicObject(DataStore.type(template.getString(field))));
            }
        }
        List<ImportBillData> rowdatas = new ArrayList<>();
        int index = 1;
        for (Object item : file.getJSONArray("bills")) {
            JSONObject bill = (JSONObject) item;
            int start = index;
            for (Object value : bill.values()) {
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        ((JSONObject) row).putIfAbsent("rowNum", index++);
                    }
                }
            }
            index = Math.max(index, start + 1);
            rowdatas.add(new ImportBillData(bill, start, index - 1));
        }
        ImportPlugin plugin;
        try {
            plugin = (ImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + pluginClass, e);
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugin.importBills(entity, rowdatas, logger);
        List<Object> saved = new ArrayList<>();
        if (result != null && result.getData() instanceof List) {
            for (Object pk : (List<?>) result.getData()) {
                saved.add(DataStore.billToJson(DataStore.find(entity, pk)));
            }
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("success", result != null && result.getSuccess());
        printed.put("message", result == null ? null : result.getMessage());
        printed.put("log", logger.getLogs());
        printed.put("bills", saved);
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }

    private static Map<String, Object> op(String entity, String operation, List<String> args) {
        Operations.clear();
        Services.clear();
        List<String> classNames = new ArrayList<>(args);
        int flag = classNames.indexOf("--delrow");
        String delrow = flag < 0 ? null : classNames.remove(flag + 1);
        classNames.remove("--delrow");
        Operations.register(entity, operation, classNames);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "*", null);
        if (delrow != null) {
            // --delrow ENTRY#SEQ: the user deleted that row of each bill before the operation.
            String[] row = delrow.split("#");
            for (DynamicObject bill : bills) {
                bill.getDynamicObjectCollection(row[0]).removeIf(r -> r.getInt("seq") == Integer.parseInt(row[1]));
            }
        }
        Map<String, String> before = snapshot(entity);
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, bills, OperateOption.create());
        List<Object> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("billno", result.getBillNos().get(info.getPkValue()));
            message.put("level", String.valueOf(info.getLevel()));
            message.put("message", info.getMessage());
            messages.add(message);
        }
        List<Object> after = new ArrayList<>();
        for (DynamicObject bill : bills) {
            after.add(DataStore.billToJson(bill));
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("operation", operation);
        printed.put("success", result.isSuccess());
        printed.put("successPkIds", result.getSuccessPkIds());
        printed.put("messages", messages);
        printed.put("bills", after);
        Map<String, String> now = snapshot(entity);
        Map<String, List<Object>> changed = new LinkedHashMap<>();
        before.forEach((key, json) -> {
            if (!now.containsKey(key)) {
                changed.computeIfAbsent(key.split("/")[0], k -> new ArrayList<>()).add(Map.of("deleted", key.split("/", 2)[1]));
            }
        });
        now.forEach((key, json) -> {
            if (!json.equals(before.get(key))) {
                changed.computeIfAbsent(key.split("/")[0], k -> new ArrayList<>()).add(JSON.parseObject(json, Feature.OrderedField));
            }
        });
        if (!changed.isEmpty()) {
            printed.put("changed", changed);
        }
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }

    /** The stored objects of every entity but the one operated on, as JSON texts by "entity/pk". */
    private static Map<String, String> snapshot(String operated) {
        Map<String, String> objects = new LinkedHashMap<>();
        for (String entity : DataStore.entities()) {
            if (!entity.equals(operated)) {
                DataStore.all(entity).forEach(o -> objects.put(entity + "/" + o.getPkValue(), JSON.toJSONString(DataStore.billToJson(o))));
            }
        }
        objects.putAll(SqlStore.snapshot());
        return objects;
    }
}
