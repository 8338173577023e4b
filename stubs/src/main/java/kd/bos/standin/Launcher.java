/*
 * Part of the host stand-in: the launcher that plays the host. It loads a data file into the
 * store and runs one job, printing as JSON what a person would look at.
 *
 *   <data file> op <entity> <operation> <op plug-in or validator class>...
 *       runs the operation on the file's bills of <entity>; a validator class named here runs as
 *       one the host's metadata registers for that operation ("Class(a,b)" makes it with those
 *       texts, such as its field keys; a write-back plug-in named here runs in the write-back of
 *       the bills' links, see Converts.writeBack). Prints each message, the result
 *       and the bills as stored after the operation, and under "changed" the other objects (of its
 *       entity too) that it created, changed or deleted (and the rows of SQL tables, keyed by table). "--option NAME=VALUE" sets a variable of the operation's option; "--delrow ENTRY#SEQ" among the classes deletes that entry row of each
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
 *
 *   <data file> form <entity> <plug-in class>... [--pk ID] [--app APP] [action]...
 *       opens a bill screen (the bill with that id, or a new one; in application APP, else the
 *       entity's own) with the plug-ins, in the host's
 *       event order (initialize, registerListener, afterCreateNewData or afterLoadData,
 *       beforeBindData, afterBindData, entry grids' bind-data), then the actions in order:
 *       --param KEY=JSON (a custom parameter the opener passes, set before the events),
 *       --set FIELD[#ROW]=VALUE (a user's input: beforeFieldPostBack, then propertyChanged),
 *       --click KEY[#ROW] (beforeClick/click, the row of KEY's entry focused), --item KEY (beforeItemClick/itemClick),
 *       --do OPERATION (beforeDoOperation, the operation, afterDoOperation; deleteentry deletes the
 *       grid rows selected), --f7 FIELD[#ROW] (the F7 listeners; prints the filters and the ids they
 *       let through, of a multi-select field too), --import JSON (an imported row's source data:
 *       the bill plug-ins' beforeImportData; prints it after under "imported"), --answer Yes|No (confirmations shown), --return JSON (the
 *       last form shown closes with that data; a list closes with an array of the ids picked), --addrow ENTRY, --delrow ENTRY#ROW (rows from 0),
 *       --cache KEY=VALUE (an entry of the page cache, such as the field the user stands on),
 *       --bind ENTRY#FROM (the grid binds a page of its rows, those from FROM on),
 *       --selrows ENTRY#ROW[,ROW...] (the rows the user selects in the grid, or in a bill list such as
 *       "billlistap" among the rows it read),
 *       --closed CLASS#ACTION=JSON (a form opened with a close callback named by that class closes
 *       with that data; the host makes the class and calls it back),
 *       --progress KEY (one tick of a running progress bar: its listeners set the percent),
 *       --wait POOL (waits until the tasks the form handed to that thread pool have ended),
 *       --parent ENTITY#PK[#ENTRY#ROWS] (the form is opened from the screen of that stored bill,
 *       rows ROWS of its grid ENTRY selected; its page cache is printed as "parentCache").
 *       A plug-in that cancels preOpenForm keeps the form (or list) closed: then only
 *       {"opened": false, "message": ...} is printed. An exception a plug-in throws in an action (the
 *       business's or the platform's) is shown as an error and the next action runs. The bill lists read their rows after the events.
 *       Prints the bill, what the screen showed, the F7s, the fields locked and, under "controls",
 *       what labels, progress bars and grid cell styles show (and a bill list the plug-in
 *       refreshed, such as a dialog's "billlistap": its filters and the rows read), under "returned"
 *       the data the form returned to its parent, "closed" when it closed itself, and "changed"/"calls" as op does. A new bill starts
 *       with billstatus A, the context's org, the entity's default bos_billtype and today as biztime
 *       (numbers 0, booleans false: see BillModel); an operation shows the option variables set.
 *
 *   <data file> list <entity> <list plug-in class>... [--app APP] [--org ID] [--select ID]... [--item KEY] [--edit ID] [--f7 FIELD]
 *       [--answer Yes|No] [--return JSON] [--link FIELD#ID[#ENTRYID]] (a linked cell of that row clicked)
 *       [--search FIELD=VALUE] (the filter container searched with that value)
 *       opens a list screen: filter container (org drop-down from bos_org), setFilter, data
 *       provider and page data; prints the org items, the filters, the rows and what it showed
 *       ("--edit ID" opens that bill's form to edit; a plug-in that refuses it lists it as cancelled).
 *
 *   <data file> entryrowop <entity> <entry-row op plug-in class>... --pk ID --split ENTRY#ROW#COUNT
 *       opens the bill in a view and splits entry row ROW (from 0) into COUNT new rows below it,
 *       copies of it, as the host's split-row does; the plug-ins then share the quantities out
 *       (calQtyTypeFields); bill plug-ins named among them join the screen and hear the changes.
 *       Prints the entry after the split, or the error.
 *
 *   <data file> call <class> <method> [<JSON argument>...]
 *       calls a static or instance method of a project class (a service, upgrade service, task or
 *       helper that another program calls), each argument one JSON value converted to the
 *       parameter's type ({"ref": entity, "id": id} is that stored object, loaded; an array of them a
 *       DynamicObject[] or list). It runs in one transaction, undone when the call throws. Prints the
 *       returned value as JSON (an object not stored by its fields; or the error), and
 *       "changed"/"calls" as op does.
 *
 *   <data file> convert <source entity> <target entity> <convert plug-in class>... [--pk ID]...
 *       converts the source bills (those with the ids given, else all) into target bills as the
 *       host's push does: same-name fields, entries row by row with srcbillentity, srcbillid and
 *       srcbillentryid linking each row to its source row; then the plug-ins' afterConvert.
 *       Prints the target bills (unsaved), or the error (see Converts).
 *
 *   <data file> report <report form id> <report plug-in class>... [--filter KEY=JSON]... [--head "FIELD OP VALUE"]... [--sort TEXT]
 *       runs the report's data plug-in query with the filter items (a ref or an array of refs
 *       for base data), column-header filters and sort given; prints the columns and rows, or the
 *       error (see Reports). With report form plug-ins named, the report screen opens first (filter
 *       panel of the file's objects of the form id) and takes --set/--f7/--click/--return/--addrow/--delrow
 *       as form does (the row events fire); its verifyQuery and beforeQuery run before the query;
 *       --columns A,B,... are the list's columns (A:ENTITY a base-data column: the list's rows hold
 *       that entity's objects there), --rows ENTITY its rows when no data plug-in is named, --link FIELD#ROW a link click,
 *       --select ROW[,ROW] the list rows selected and --do OPERATION a toolbar operation (both after the query).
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

    private static final String NO_ROWS = ",?\"\\w+\":\\[\\]";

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
        if ("form".equals(args[0]) || "list".equals(args[0])) {
            return screen(args);
        }
        if ("entryrowop".equals(args[0])) {
            return EntryRowOps.split(args[1], Arrays.asList(args).subList(2, args.length));
        }
        if ("call".equals(args[0])) {
            return Calls.call(args[1], args[2], Arrays.asList(args).subList(3, args.length));
        }
        if ("report".equals(args[0])) {
            return Reports.report(args[1], Arrays.asList(args).subList(2, args.length));
        }
        if ("convert".equals(args[0])) {
            return Converts.convert(args[1], args[2], Arrays.asList(args).subList(3, args.length));
        }
        throw new IllegalArgumentException("unknown kind: " + args[0]);
    }

    /** The form and list kinds: a bill or list screen with its plug-ins (see Screens). */
    private static Map<String, Object> screen(String... args) {
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        return "form".equals(args[0]) ? Screens.form(args[1], rest) : Screens.list(args[1], rest);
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
            rowdatas.add(new ImportBillData(bill, start));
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
        OperateOption option = OperateOption.create();
        for (int at = classNames.indexOf("--option"); at >= 0; at = classNames.indexOf("--option")) {
            // --option NAME=VALUE: a variable of the operation's option, as the caller sets it.
            String[] variable = classNames.remove(at + 1).split("=", 2);
            classNames.remove(at);
            option.setVariableValue(variable[0], variable[1]);
        }
        Operations.register(entity, operation, classNames);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "*", null);
        if (delrow != null) {
            // --delrow ENTRY#SEQ: the user deleted that row of each bill before the operation.
            String[] row = delrow.split("#");
            for (DynamicObject bill : bills) {
                bill.getDynamicObjectCollection(row[0]).removeIf(r -> r.getInt("seq") == Integer.parseInt(row[1]));
            }
        }
        Map<String, String> before = snapshot();
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, bills, option);
        List<Object> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("billno", result.getBillNos().get(info.getPkValue()));
            message.put("level", String.valueOf(info.getLevel()));
            message.put("message", info.getMessage());
            messages.add(message);
        }
        List<Object> after = new ArrayList<>();
        Map<String, String> now = snapshot();
        for (DynamicObject bill : bills) {
            // the bill as stored after the operation (as passed in when it is not stored)
            DynamicObject stored = DataStore.find(entity, bill.getPkValue());
            after.add(DataStore.billToJson(stored == null ? bill : stored));
            before.remove(entity + "/" + bill.getPkValue());
            now.remove(entity + "/" + bill.getPkValue());
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("operation", operation);
        printed.put("success", result.isSuccess());
        printed.put("successPkIds", result.getSuccessPkIds());
        printed.put("messages", messages);
        printed.put("bills", after);
        putChanged(printed, before, now);
        return printed;
    }

    /** Puts under "changed" the objects and SQL rows that differ from the snapshot before, then the calls made. */
    static void putChanged(Map<String, Object> printed, Map<String, String> before, Map<String, String> now) {
        Map<String, List<Object>> changed = new LinkedHashMap<>();
        before.forEach((key, json) -> {
            if (!now.containsKey(key)) {
                changed.computeIfAbsent(key.split("/")[0], k -> new ArrayList<>()).add(Map.of("deleted", key.split("/", 2)[1]));
            }
        });
        now.forEach((key, json) -> {
            // an entry that a query first named reads as [] on objects that have no rows of it
            if (before.get(key) == null || !json.replaceAll(NO_ROWS, "").equals(before.get(key).replaceAll(NO_ROWS, ""))) {
                changed.computeIfAbsent(key.split("/")[0], k -> new ArrayList<>()).add(JSON.parseObject(json, Feature.OrderedField));
            }
        });
        if (!changed.isEmpty()) {
            printed.put("changed", changed);
        }
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
    }

    /** The stored objects, as JSON texts by "entity/pk". */
    static Map<String, String> snapshot() {
        Map<String, String> objects = new LinkedHashMap<>();
        for (String entity : DataStore.entities()) {
            DataStore.all(entity).forEach(o -> objects.put(entity + "/" + o.getPkValue(), JSON.toJSONString(DataStore.billToJson(o))));
        }
        objects.putAll(SqlStore.snapshot());
        return objects;
    }
}
