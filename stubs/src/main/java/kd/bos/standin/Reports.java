/*
 * Part of the host stand-in: the report kind of the launcher. It plays the host's report screen:
 * the query parameter's filter is set from --filter KEY=VALUE (each value JSON: a number, text,
 * true/false, {"ref": entity, "id": id} for a stored object, an array of those for a multi-select),
 * the column-header filters from --head "FIELD OP VALUE", the user's sort from --sort; then the
 * report's data plug-in (AbstractReportListDataPlugin) runs its query and the rows are printed.
 *
 * With form plug-ins (AbstractReportFormPlugin) named, the report screen opens first: preOpenForm,
 * the panel's events (initialize, registerListener, afterCreateNewData, afterBindData) on a filter
 * panel whose fields are those of the file's objects of the report form id (its entries with as
 * many empty rows as the first of them has), then the user's
 * actions in order (--set FIELD[#ROW]=VALUE, --f7 FIELD[#ROW], --click KEY, --return JSON,
 * --addrow ENTRY, --delrow ENTRY#ROW as the form kind has them); "query" the filter from the
 * panel's fields (--filter items over them), verifyQuery (false stops) and beforeQuery, then the
 * data plug-in's query. The list's columns are --columns A,B,... (A:ENTITY a base-data column, its
 * ids that entity's objects in the list); its rows those of the query, or the stored objects of
 * --rows ENTITY when the project has no data plug-in (then printed as they are; the common filter
 * grid "commonfs" is over their entity). After the query, in order, --link FIELD#ROW clicks a linked cell and --do OPERATION
 * runs a toolbar operation on the rows --select ROW[,ROW] selected (from 0). Prints the filter, the
 * columns hidden, the captions of the columns with one (those the plug-ins add), what the screen
 * showed and the F7s.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public final class Reports {

    private static final Pattern HEAD = Pattern.compile("([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|(?i:not like|like|is not null|is null))\\s*(.*)");

    private Reports() {
    }

    /** Runs the report's query with the filter the arguments give; prints its columns and rows, or the error. */
    public static Map<String, Object> report(String formId, List<String> args) {
        ReportQueryParam param = new ReportQueryParam();
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if ("--filter".equals(arg)) {
                String item = args.get(++i);
                int eq = item.indexOf('=');
                param.getFilter().addFilterItem(item.substring(0, eq), value(item.substring(eq + 1)));
            } else if ("--head".equals(arg)) {
                Matcher m = HEAD.matcher(args.get(++i).trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("cannot read the head filter " + args.get(i));
                }
                Object value = DataSet.literal(m.group(3));
                param.getFilter().getHeadFilters().add(new QFilter(m.group(1), m.group(2).toLowerCase(), value == null ? m.group(3).trim() : value));
            } else if ("--sort".equals(arg)) {
                param.setSortInfo(args.get(++i));
            } else {
                classes.add(arg);
            }
        }
        if (named(classes).stream().anyMatch(Reports::isForm)) {
            return screen(formId, args, param, named(classes));
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("report", formId);
        try {
            for (String name : classes) {
                Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
                if (plugin instanceof AbstractReportListDataPlugin) {
                    DataSet rows = ((AbstractReportListDataPlugin) plugin).query(param, null);
                    printed.put("columns", rows.getRowMeta().getFieldNames());
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Row row : rows) {
                        Map<String, Object> one = new LinkedHashMap<>();
                        for (String field : rows.getRowMeta().getFieldNames()) {
                            one.put(field, row.get(field));
                        }
                        list.add(one);
                    }
                    printed.put("rows", list);
                }
            }
        } catch (Throwable e) {
            printed.put("error", String.valueOf(e));
        }
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }

    /** A --filter value: JSON read as the launcher's call kind reads it, other text as it is. */
    private static Object value(String text) {
        Object json;
        try {
            json = JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
        return json instanceof JSONArray ? Calls.convert(json, DynamicObjectCollection.class) : Calls.convert(json, Object.class);
    }

    private static final List<String> SCREEN_FLAGS = List.of("--set", "--f7", "--click", "--return", "--param", "--columns",
            "--rows", "--link", "--select", "--do", "--addrow", "--delrow");

    /** The class names among the arguments, the screen's flags and their values left out. */
    private static List<String> named(List<String> args) {
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            if (SCREEN_FLAGS.contains(args.get(i))) {
                i++;
            } else {
                classes.add(args.get(i));
            }
        }
        return classes;
    }

    private static boolean isForm(String name) {
        try {
            return AbstractReportFormPlugin.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        }
    }

    /** The report screen: the panel, the user's actions, the query through the form plug-ins. */
    private static Map<String, Object> screen(String formId, List<String> args, ReportQueryParam param, List<String> classes) {
        Operations.clear();
        Services.clear();
        BillModel model = new BillModel(formId);
        // the panel's entries start with as many empty rows as the file's panel has (its default rows)
        DataStore.all(formId).stream().findFirst().ifPresent(panel -> model.setDefaultRows(panel.getDynamicObjectType().getProperties()
                .stream().filter(p -> p.getEntryType() != null).map(IDataEntityProperty::getName)
                .collect(Collectors.toMap(entry -> entry, entry -> panel.getDynamicObjectCollection(entry).size()))));
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        ReportView view = new ReportView(formId, model, parameter);
        ReportList list = new ReportList("reportlistap", view);
        view.putControl(list);
        Map<String, String> baseData = new LinkedHashMap<>();
        for (int i = 0; i < args.size() - 1; i++) {
            if ("--param".equals(args.get(i))) {
                String[] one = args.get(++i).split("=", 2);
                parameter.getCustomParams().put(one[0], JSON.parse(one[1]));
            } else if ("--columns".equals(args.get(i))) {
                for (String key : args.get(++i).split(",")) {
                    ReportColumn column = new ReportColumn();
                    String[] keyEntity = key.trim().split(":");
                    column.setFieldKey(keyEntity[0]);
                    list.getColumns().add(column);
                    if (keyEntity.length > 1) {
                        baseData.put(keyEntity[0], keyEntity[1]);
                    }
                }
            } else if ("--rows".equals(args.get(i))) {
                // the common filter grid filters the list's rows: its entity is theirs
                ((kd.bos.form.control.FilterGrid) view.getControl("commonfs")).setEntityNumber(args.get(i + 1));
            }
        }
        List<String> dataClasses = classes.stream().filter(c -> !isForm(c)).collect(Collectors.toList());
        List<AbstractFormPlugin> plugins = Screens.plugins(classes.stream().filter(Reports::isForm).collect(Collectors.toList()), view);
        Map<String, Object> refused = Screens.preOpen(view, plugins, "report", formId);
        if (refused != null) {
            return refused;
        }
        EventObject event = new EventObject(view);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        parameter.setStatus(kd.bos.form.OperationStatus.ADDNEW);
        plugins.forEach(p -> p.afterCreateNewData(event));
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("report", formId);
        List<Object> f7s = new ArrayList<>();
        List<String[]> actions = new ArrayList<>();
        try {
            for (int i = 0; i < args.size() - 1; i++) {
                String value = args.get(i + 1);
                switch (args.get(i)) {
                    case "--set" -> Screens.set(view, model, value);
                    case "--f7" -> f7s.add(Screens.f7(view, model, value));
                    case "--click" -> Screens.click(view, value);
                    case "--return" -> Screens.closeShownForm(view, value);
                    case "--addrow" -> model.createNewEntryRow(value);
                    case "--delrow" -> Screens.deleteRow(view, model, value);
                    case "--rows" -> list.getRows().addAll(DataStore.all(value));
                    case "--link", "--do" -> actions.add(new String[] {args.get(i), value});
                    case "--select" -> list.getEntryState().setSelectedRows(java.util.Arrays.stream(value.split(","))
                            .mapToInt(Integer::parseInt).toArray());
                    default -> {
                        continue;
                    }
                }
                i++;
            }
            Map<String, Object> typed = new LinkedHashMap<>(param.getFilter().getValues());
            param.getFilter().getValues().clear();
            for (IDataEntityProperty property : model.getDataEntity().getDynamicObjectType().getProperties()) {
                if (!"id".equals(property.getName())) {
                    param.getFilter().addFilterItem(property.getName(), model.getValue(property.getName()));
                }
            }
            param.getFilter().getValues().putAll(typed);
            plugins.forEach(p -> ((AbstractReportFormPlugin) p).setQueryParam(param));
            boolean verified = true;
            for (AbstractFormPlugin plugin : plugins) {
                verified &= ((AbstractReportFormPlugin) plugin).verifyQuery(param);
            }
            printed.put("queried", verified);
            if (verified) {
                plugins.forEach(p -> ((AbstractReportFormPlugin) p).beforeQuery(param));
                for (String name : dataClasses) {
                    DataSet rows = ((AbstractReportListDataPlugin) Class.forName(name).getDeclaredConstructor().newInstance()).query(param, null);
                    // the list's rows: a base-data column's id is its object
                    for (DynamicObject row : kd.bos.orm.ORM.create().toPlainDynamicObjectCollection(rows)) {
                        baseData.forEach((field, entity) -> row.set(field, DataStore.find(entity, row.get(field))));
                        list.getRows().add(row);
                    }
                    printed.put("rows", rows(rows));
                }
                printed.put("filter", printable(param.getFilter().getValues()));
                if (!param.getCustomParam().isEmpty()) {
                    printed.put("customParam", printable(param.getCustomParam()));
                }
                printed.put("hidden", list.getColumns().stream().filter(AbstractReportColumn::isHide)
                        .map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList()));
                Map<String, Object> captions = new LinkedHashMap<>();
                list.getColumns().stream().filter(c -> c instanceof ReportColumn && ((ReportColumn) c).getCaption() != null)
                        .forEach(c -> captions.put(((ReportColumn) c).getFieldKey(), ((ReportColumn) c).getCaption().toString()));
                if (!captions.isEmpty()) {
                    printed.put("captions", captions);
                }
                if (dataClasses.isEmpty() && !list.getRows().isEmpty()) {
                    printed.put("rows", list.getRows().stream().map(DataStore::billToJson).collect(Collectors.toList()));
                }
                // a list set to select a row by default has its first row selected when the user selected none
                if (list.isDefaultSelectRow() && list.getEntryState().getSelectedRows().length == 0 && !list.getRows().isEmpty()) {
                    list.getEntryState().setSelectedRows(new int[] {0});
                }
                for (String[] action : actions) {
                    if ("--do".equals(action[0])) {
                        view.invokeOperation(action[1]);
                        continue;
                    }
                    String[] fieldRow = action[1].split("#");
                    HyperLinkClickEvent click = new HyperLinkClickEvent(list, fieldRow[0], Integer.parseInt(fieldRow[1]));
                    list.getEntryState().getState().put("fieldKey", fieldRow[0]);
                    list.getHyperClickListeners().forEach(l -> l.hyperLinkClick(click));
                }
                // the filter as the actions left it (a link may hand it on to the report it opens)
                printed.put("filter", printable(param.getFilter().getValues()));
            }
        } catch (Throwable e) {
            printed.put("error", String.valueOf(e));
        }
        printed.put("shown", view.getShown());
        if (!f7s.isEmpty()) {
            printed.put("f7", f7s);
        }
        if (!view.getLocks().isEmpty()) {
            printed.put("locked", view.sortedLocks());
        }
        if (!view.getVisible().isEmpty()) {
            printed.put("visible", view.getVisible());
        }
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        return printed;
    }

    private static List<Map<String, Object>> rows(DataSet rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> one = new LinkedHashMap<>();
            for (String field : rows.getRowMeta().getFieldNames()) {
                one.put(field, row.get(field));
            }
            list.add(one);
        }
        return list;
    }

    /** Filter items as printed: base data by id, dates as text, collections item by item. */
    private static Map<String, Object> printable(Map<String, Object> values) {
        Map<String, Object> printed = new LinkedHashMap<>();
        values.forEach((key, value) -> printed.put(key, printable(value)));
        return printed;
    }

    private static Object printable(Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).getDynamicObjectType().getProperty("fbasedataid") != null) {
            return printable(((DynamicObject) value).get("fbasedataid"));
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).stream().map(Reports::printable).collect(Collectors.toList());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), printable(v)));
            return map;
        }
        return value;
    }

    /** The report screen's view: the filter panel's form view, its list control under either case of its key. */
    static final class ReportView extends FormView implements IReportView {

        ReportView(String formId, BillModel model, ReportShowParameter parameter) {
            super(formId, model, parameter);
        }

        @Override
        public <T> T getControl(String key) {
            return super.getControl("REPORTLISTAP".equals(key) ? "reportlistap" : key);
        }
    }
}
