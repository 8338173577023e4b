/*
 * Part of the host stand-in: the launcher's screen kinds. "form" opens a bill screen (a FormView
 * over a BillModel) with the plug-ins named and plays the host's events in order, then the
 * actions given; "list" opens a list screen. Both print the model or list, and every message,
 * confirmation and form the screen showed.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public final class Screens {

    private static final List<String> FLAGS = List.of("--pk", "--set", "--click", "--item", "--do", "--f7", "--answer",
            "--return", "--addrow", "--delrow", "--select", "--search", "--org", "--app", "--param", "--cache", "--bind", "--selrows",
            "--progress", "--edit", "--closed", "--parent", "--wait");

    private Screens() {
    }

    /**
     * form &lt;entity&gt; &lt;plug-in class&gt;... [--pk ID] then actions in order: --set FIELD[#ROW]=VALUE,
     * --click KEY[#ROW], --item KEY, --do OPERATION, --f7 FIELD[#ROW], --answer Yes|No (the confirmations
     * shown), --return JSON (the last form shown closes with that data), --addrow ENTRY,
     * --delrow ENTRY#ROW (row from 0).
     */
    public static Map<String, Object> form(String entity, List<String> args) {
        Operations.clear();
        Services.clear();
        List<String> classes = classes(args);
        Map<String, String> before = Launcher.snapshot();
        BillModel model = new BillModel(entity);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        // --app APP: the application the screen opens in (else the entity's own).
        int app = args.indexOf("--app");
        parameter.setAppId(app >= 0 ? args.get(app + 1) : DataStore.type(entity).getAppId());
        for (int i = 0; i < args.size() - 1; i++) {
            if ("--param".equals(args.get(i))) {
                String[] param = args.get(++i).split("=", 2);
                parameter.getCustomParams().put(param[0], JSON.parse(param[1]));
            }
        }
        FormView view = new kd.bos.mvc.bill.BillView(entity, model, parameter);
        int parent = args.indexOf("--parent");
        if (parent >= 0) {
            view.setParentView(parentView(args.get(parent + 1)));
        }
        List<AbstractFormPlugin> plugins = plugins(classes, view);
        Map<String, Object> refused = preOpen(view, plugins, "form", entity);
        if (refused != null) {
            return refused;
        }
        EventObject event = new EventObject(view);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        int pk = args.indexOf("--pk");
        if (pk >= 0) {
            model.load(Values.parseText(args.get(pk + 1)) instanceof String s && s.matches("\\d+") ? Long.valueOf(s) : args.get(pk + 1));
            plugins.forEach(p -> p.afterLoadData(event));
        } else {
            parameter.setStatus(kd.bos.form.OperationStatus.ADDNEW);
            // The host raises the new data's event from the data model.
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
        bindGrids(view, model);
        view.refreshLists();
        List<Object> f7s = new ArrayList<>();
        List<Object> imported = new ArrayList<>();
        for (int i = 0; i < args.size() - 1; i++) {
            String flag = args.get(i);
            String value = args.get(i + 1);
            try {
            switch (flag) {
                case "--set" -> set(view, model, value);
                case "--click" -> click(view, value);
                case "--item" -> item(view, value);
                case "--do" -> view.invokeOperation(value);
                case "--f7" -> f7s.add(f7(view, model, value));
                case "--answer" -> answer(view, value);
                case "--return" -> closeShownForm(view, value);
                case "--closed" -> closedByClass(view, value);
                case "--addrow" -> model.createNewEntryRow(value);
                case "--delrow" -> deleteRow(view, model, value);
                case "--progress" -> ((kd.bos.form.control.ProgressBar) view.getControl(value)).tick();
                case "--wait" -> kd.bos.threads.ThreadPools.await(value);
                case "--cache" -> view.getPageCache().put(value.split("=", 2)[0], value.split("=", 2)[1]);
                case "--bind" -> bindPage(view, model, value);
                case "--selrows" -> selectRows(view, value);
                case "--import" -> {
                    // an imported row's source data: the bill plug-ins' beforeImportData, which may rewrite it
                    Map<String, Object> source = JSON.parseObject(value);
                    plugins.stream().filter(kd.bos.bill.AbstractBillPlugIn.class::isInstance).forEach(p -> ((kd.bos.bill.AbstractBillPlugIn) p)
                            .beforeImportData(new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(source)));
                    imported.add(source);
                }
                default -> {
                    continue;
                }
            }
            } catch (kd.bos.exception.KDBizException | kd.bos.exception.KDException bizError) {
                // the host shows a plug-in's business exception (or the platform's, such as an unknown service), the screen stays open
                view.showErrorNotification(bizError.getMessage());
            }
            i++;
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("form", entity);
        printed.put("bill", DataStore.billToJson(model.getDataEntity()));
        printed.put("shown", view.getShown());
        if (!f7s.isEmpty()) {
            printed.put("f7", f7s);
        }
        if (!imported.isEmpty()) {
            printed.put("imported", imported);
        }
        printed.put("locked", locked(view));
        if (!view.getVisible().isEmpty()) {
            printed.put("visible", view.getVisible());
        }
        if (!view.controlStates().isEmpty()) {
            printed.put("controls", view.controlStates());
        }
        Map<String, String> now = Launcher.snapshot();
        before.remove(entity + "/" + model.getDataEntity().getPkValue());
        now.remove(entity + "/" + model.getDataEntity().getPkValue());
        Launcher.putChanged(printed, before, now);
        if (view.getReturnedData() != null) {
            printed.put("returned", view.getReturnedData());
        }
        if (view.isClosed()) {
            printed.put("closed", true);
        }
        if (view.getParentView() != null) {
            printed.put("parentCache", view.getParentView().getPageCache().getAll());
        }
        return printed;
    }

    /** The screen of the stored bill ENTITY#PK that opens the form, rows ROWS (from 0, comma-separated) of its entry ENTRY selected. */
    private static FormView parentView(String spec) {
        String[] parts = spec.split("#");
        BillModel model = new BillModel(parts[0]);
        model.load(Long.valueOf(parts[1]));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(parts[0]);
        FormView parent = new kd.bos.mvc.bill.BillView(parts[0], model, parameter);
        if (parts.length > 3) {
            selectRows(parent, parts[2] + "#" + parts[3]);
        }
        return parent;
    }

    /** GRID#ROW[,ROW...]: the rows (from 0) the user selects in an entry grid, or in a bill list among the rows it read. */
    private static void selectRows(FormView view, String text) {
        String[] parts = text.split("#");
        int[] rows = java.util.Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray();
        if (view.getControl(parts[0]) instanceof BillList list) {
            list.clearSelection();
            java.util.Arrays.stream(rows).forEach(row -> list.getSelectedRows().add(new ListSelectedRow(list.getRows().get(row).getPkValue())));
        } else {
            ((EntryGrid) view.getControl(parts[0])).selectRows(rows);
        }
    }

    /**
     * list &lt;entity&gt; &lt;list plug-in class&gt;... [--app APP] [--org ID] then --select ID...,
     * --item KEY, --edit ID (opening that bill's form to edit), --answer Yes|No, --return JSON, --link
     * FIELD#ID[#ENTRYID] (a linked cell of that row clicked), --f7 FILTERFIELD, --search FIELD=VALUE
     * (the filter container searched with that value): the filter container (org drop-down of bos_org), the list's
     * filter and data provider, the page of bills shown.
     */
    public static Map<String, Object> list(String entity, List<String> args) {
        Operations.clear();
        Services.clear();
        BillModel model = new BillModel(entity);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        int app = args.indexOf("--app");
        parameter.setAppId(app >= 0 ? args.get(app + 1) : DataStore.type(entity).getAppId());
        FormView view = new FormView(entity, model, parameter);
        BillList billList = new BillList("billlistap", view, entity);
        view.putControl(billList);
        List<AbstractFormPlugin> plugins = plugins(classes(args), view);
        Map<String, Object> refused = preOpen(view, plugins, "list", entity);
        if (refused != null) {
            return refused;
        }
        EventObject event = new EventObject(view);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        FilterContainerInitEvent container = new FilterContainerInitEvent();
        List<CommonFilterColumn> orgColumns = new ArrayList<>();
        for (String name : List.of("org.name", "org.id", "org.number")) {
            // the org column under each name a list plug-in may ask for; the one given a default is the org filter
            CommonFilterColumn column = new CommonFilterColumn(name);
            for (DynamicObject org : DataStore.all("bos_org")) {
                column.getComboItems().add(new ComboItem(new LocaleString(org.getString("name")), String.valueOf(org.getPkValue())));
            }
            orgColumns.add(column);
        }
        container.getCommonFilterColumns().addAll(orgColumns);
        forLists(plugins, p -> p.filterContainerInit(new FilterContainerInitArgs(container)));
        CommonFilterColumn orgColumn = orgColumns.stream().filter(c -> c.getDefaultValue() != null).findFirst().orElse(orgColumns.get(0));
        int org = args.indexOf("--org");
        Object mainOrg = org >= 0 ? args.get(org + 1) : orgColumn.getDefaultValue();
        List<Long> mainOrgs = mainOrg == null ? new ArrayList<>() : new ArrayList<>(List.of(Long.valueOf(String.valueOf(mainOrg))));
        forLists(plugins, p -> p.setSelectedMainOrgIds(mainOrgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        forLists(plugins, p -> p.beforeCreateListDataProvider(providerArgs));
        SetFilterEvent filter = new SetFilterEvent(view);
        if (!mainOrgs.isEmpty()) {
            filter.getQFilters().add(new QFilter("org", "in", mainOrgs));
        }
        forLists(plugins, p -> p.setFilter(filter));
        plugins.forEach(p -> p.beforeBindData(event));
        List<Object> f7s = new ArrayList<>();
        List<String> cancelled = new ArrayList<>();
        for (int i = 0; i < args.size() - 1; i++) {
            String value = args.get(i + 1);
            switch (args.get(i)) {
                case "--select" -> {
                    ListSelectedRow selected = new ListSelectedRow(Long.valueOf(value));
                    DynamicObject bill = DataStore.find(entity, Long.valueOf(value));
                    selected.setBillNo(bill == null ? null : bill.getString("billno"));
                    Object billOrg = bill == null ? null : bill.get("org");
                    selected.setMainOrgId(billOrg instanceof DynamicObject ? ((DynamicObject) billOrg).getLong("id") : 0L);
                    billList.getSelectedRows().add(selected);
                }
                case "--search" -> {
                    // FIELD=VALUE: the user searches the filter container with that field's value
                    kd.bos.form.events.SearchClickEvent search = new kd.bos.form.events.SearchClickEvent();
                    String[] fieldValue = value.split("=", 2);
                    search.getFilterValues().put("customfilter", List.of(Map.of("FieldName", List.<Object>of(fieldValue[0]),
                            "Value", List.<Object>of(fieldValue[1]))));
                    forLists(plugins, p -> p.filterContainerSearchClick(new kd.bos.form.events.FilterContainerSearchClickArgs(search)));
                }
                case "--item" -> {
                    try {
                        if (!item(view, value)) {
                            cancelled.add(value);
                        }
                    } catch (kd.bos.exception.KDBizException bizError) {
                        // the host shows a plug-in's business exception and the click goes no further
                        view.showErrorNotification(bizError.getMessage());
                        cancelled.add(value);
                    }
                }
                case "--edit" -> {
                    // the user opens the bill of that row to edit it: beforeShowBill
                    kd.bos.base.BaseShowParameter shown = new kd.bos.base.BaseShowParameter();
                    shown.setPkId(Long.valueOf(value));
                    shown.setStatus(kd.bos.bill.OperationStatus.EDIT);
                    kd.bos.list.events.BeforeShowBillFormEvent edit = new kd.bos.list.events.BeforeShowBillFormEvent(view, shown);
                    forLists(plugins, p -> p.beforeShowBill(edit));
                    if (edit.isCancel()) {
                        cancelled.add("edit:" + value);
                    }
                }
                case "--do" -> listOperation(view, plugins, entity, billList, value);
                case "--answer" -> answer(view, value);
                case "--return" -> closeShownForm(view, value);
                case "--link" -> {
                    // FIELD#ID[#ENTRYID]: the user clicks that linked cell of the row of bill ID (entry row ENTRYID)
                    String[] link = value.split("#");
                    ListSelectedRow row = new ListSelectedRow(Long.valueOf(link[1]));
                    if (link.length > 2) {
                        row.setEntryPrimaryKeyValue(Long.valueOf(link[2]));
                    }
                    billList.getSelectedRows().clear();
                    billList.getSelectedRows().add(row);
                    kd.bos.form.events.HyperLinkClickArgs click = new kd.bos.form.events.HyperLinkClickArgs(
                            new kd.bos.form.events.HyperLinkClickEvent(billList, link[0], 0));
                    forLists(plugins, p -> p.billListHyperLinkClick(click));
                }
                case "--f7" -> {
                    BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(value);
                    forLists(plugins, p -> p.filterContainerBeforeF7Select(f7));
                    f7s.add(f7Print(value, -1, f7.isCancel(), f7.getCustomQFilters(),
                            "org.id".equals(value) ? "bos_org" : null));
                }
                default -> {
                    continue;
                }
            }
            i++;
        }
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.addAll(filter.getCustomQFilters());
        filters.addAll(filter.getBasedataCoreQFilters());
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        DynamicObjectCollection page = provider.getData(entity, filters, 0, 100);
        forLists(plugins, p -> p.beforePackageData(new BeforePackageDataEvent(page)));
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("list", entity);
        printed.put("orgItems", orgColumn.getComboItems().stream().map(ComboItem::getValue).toList());
        printed.put("defaultOrg", orgColumn.getDefaultValue());
        printed.put("filters", filters.stream().map(String::valueOf).toList());
        printed.put("orderBy", filter.getOrderBy());
        printed.put("rows", DataStore.toJson(page));
        printed.put("shown", view.getShown());
        if (!view.getVisible().isEmpty()) {
            printed.put("visible", view.getVisible());
        }
        if (!Services.calls().isEmpty()) {
            printed.put("calls", Services.calls());
        }
        if (!cancelled.isEmpty()) {
            printed.put("cancelled", cancelled);
        }
        if (!f7s.isEmpty()) {
            printed.put("f7", f7s);
        }
        return printed;
    }

    /**
     * --do OPERATION on a list: the list plug-ins' beforeDoOperation (any may cancel), then the
     * operation on the selected bills; the view records it with the option variables set.
     */
    private static void listOperation(FormView view, List<AbstractFormPlugin> plugins, String entity, BillList billList,
            String operationKey) {
        kd.bos.form.operate.FormOperate operate = new kd.bos.form.operate.FormOperate(operationKey, entity);
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(operate);
        forLists(plugins, p -> p.beforeDoOperation(before));
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("operation", operationKey);
        if (before.isCancel()) {
            done.put("cancelled", true);
        } else {
            List<DynamicObject> bills = new ArrayList<>();
            billList.getSelectedRows().forEach(row -> bills.add(DataStore.copy(DataStore.find(entity, row.getPrimaryKeyValue()))));
            kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper
                    .executeOperate(operationKey, entity, bills.toArray(new DynamicObject[0]), operate.getOption());
            done.put("success", result.isSuccess());
        }
        done.put("option", new LinkedHashMap<>(operate.getOption().getVariables()));
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("kind", "operation");
        shown.put("text", done);
        view.getShown().add(shown);
    }

    private static List<String> classes(List<String> args) {
        List<String> classes = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--")) {
                break;
            }
            classes.add(arg);
        }
        return classes;
    }

    static List<AbstractFormPlugin> plugins(List<String> classes, FormView view) {
        for (String name : classes) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + name, e);
            }
        }
        return view.getPlugins();
    }

    private static void forLists(List<AbstractFormPlugin> plugins, java.util.function.Consumer<AbstractListPlugin> call) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) plugin);
            }
        }
    }

    /** The entry grids that plug-ins listen to bind their rows. */
    private static void bindGrids(FormView view, BillModel model) {
        for (DynamicProperty property : model.getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            // a multi-select base-data field is a field, not a grid
            if (property.getEntryType() != null && !(view.getControl(property.getName()) instanceof kd.bos.form.field.MulBasedataEdit)) {
                EntryGrid grid = view.getControl(property.getName());
                List<RowDataEntity> rows = new ArrayList<>();
                DynamicObjectCollection entry = model.getEntryEntity(property.getName());
                for (int i = 0; i < entry.size(); i++) {
                    rows.add(new RowDataEntity(i, entry.get(i)));
                }
                for (EntryGridBindDataListener listener : grid.getDataBindListeners()) {
                    listener.entryGridBindData(new EntryGridBindDataEvent(grid, rows));
                }
            }
        }
    }

    /** ENTRY#FROM: the grid binds a page of its rows, those from FROM on (a user scrolling down). */
    private static void bindPage(FormView view, BillModel model, String text) {
        String[] parts = text.split("#");
        EntryGrid grid = view.getControl(parts[0]);
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entry = model.getEntryEntity(parts[0]);
        for (int i = Integer.parseInt(parts[1]); i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        for (EntryGridBindDataListener listener : grid.getDataBindListeners()) {
            listener.entryGridBindData(new EntryGridBindDataEvent(grid, rows));
        }
    }

    /** FIELD[#ROW] to {field, row}; the row (from 0) becomes the entry's focused row. */
    private static Object[] fieldRow(BillModel model, String text) {
        String[] parts = text.split("#", 2);
        int row = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        String entry = model.entryOf(parts[0]);
        if (row >= 0 && entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return new Object[] {parts[0], row};
    }

    /** A user's input: the plug-ins' beforeFieldPostBack, then the model's value (which fires propertyChanged). */
    static void set(FormView view, BillModel model, String assignment) {
        int eq = assignment.indexOf('=');
        Object[] fieldRow = fieldRow(model, assignment.substring(0, eq));
        Object value = parseValue(assignment.substring(eq + 1));
        BeforeFieldPostBackEvent before = new BeforeFieldPostBackEvent(view, (String) fieldRow[0], value, (int) fieldRow[1]);
        view.getPlugins().forEach(p -> p.beforeFieldPostBack(before));
        if (!before.isCancel()) {
            model.setValue((String) fieldRow[0], value, (int) fieldRow[1]);
        }
    }

    /** A typed value: JSON (number, true/false, null, {"ref": e, "id": i}, [ids] of a multi-select) or text (a date when date-shaped). */
    private static Object parseValue(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if ("null".equals(text)) {
            return null;
        }
        if (text.startsWith("[")) {
            // a multi-select field's ids: [100,200]
            return JSON.parseArray(text).stream().map(id -> id instanceof Number ? (Object) ((Number) id).longValue() : id).toArray();
        }
        if (text.startsWith("{")) {
            Map<?, ?> ref = JSON.parseObject(text);
            DynamicObject found = DataStore.find(String.valueOf(ref.get("ref")), ref.get("id"));
            return found != null ? found : ref.get("id");
        }
        return Values.parseText(text);
    }

    /** KEY[#ROW]: the control clicked, the row (from 0) of its entry focused first. */
    static void click(FormView view, String text) {
        Control control = view.getControl((String) fieldRow((BillModel) view.getModel(), text)[0]);
        BeforeClickEvent before = new BeforeClickEvent(control);
        new ArrayList<>(control.getClickListeners()).forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** A toolbar item: beforeItemClick on every plug-in, then, unless cancelled, itemClick. Returns whether it ran. */
    private static boolean item(FormView view, String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key, key);
        view.getPlugins().forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(view, key, key);
        view.getPlugins().forEach(p -> p.itemClick(click));
        return true;
    }

    /** An F7 field opened: its listeners narrow the selection list; prints the filters and the objects they let through. */
    static Object f7(FormView view, BillModel model, String text) {
        Object[] fieldRow = fieldRow(model, text);
        String field = (String) fieldRow[0];
        IDataEntityProperty property = model.getProperty(field);
        DynamicProperty typed = property instanceof DynamicProperty ? (DynamicProperty) property : null;
        if (typed != null && typed.getEntryType() != null && typed.getEntryType().getProperty("fbasedataid") != null) {
            // a multi-select field: its rows refer to the base data through fbasedataid
            typed = typed.getEntryType().getProperty("fbasedataid");
        }
        String base = typed == null ? null : typed.getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(base);
        Control control = view.getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, (int) fieldRow[1], parameter);
        // a field that is not base data has no F7 listeners
        for (BeforeF7SelectListener listener : control instanceof BasedataEdit ? new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())
                : List.<BeforeF7SelectListener>of()) {
            listener.beforeF7Select(event);
        }
        List<QFilter> filters = parameter.getListFilterParameter().allFilters();
        filters.addAll(event.getCustomQFilters());
        return f7Print(text, (int) fieldRow[1], event.isCancel(), filters, base);
    }

    private static Map<String, Object> f7Print(String field, int row, boolean cancelled, List<QFilter> filters, String base) {
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("field", field);
        printed.put("cancelled", cancelled);
        printed.put("filters", filters.stream().map(String::valueOf).toList());
        if (base != null && !cancelled) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject object : DataStore.select(base, filters.toArray(new QFilter[0]))) {
                ids.add(object.getPkValue());
            }
            printed.put("entity", base);
            printed.put("selectable", ids);
        }
        return printed;
    }

    /** Answers every confirmation shown so far (Yes or No), calling back the plug-ins that asked. */
    private static void answer(FormView view, String answer) {
        List<Object[]> pending = new ArrayList<>(view.getPendingConfirms());
        view.getPendingConfirms().clear();
        for (Object[] confirm : pending) {
            if (confirm[1] instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) confirm[1]).confirmCallBack(new MessageBoxClosedEvent((String) confirm[0],
                        MessageBoxResult.valueOf(answer), (String) confirm[2]));
            }
        }
    }

    /** The last form shown closes and returns the data (JSON) to the plug-in it calls back. */
    static void closeShownForm(FormView view, String json) {
        List<FormShowParameter> forms = view.getShownForms();
        CloseCallBack callBack = forms.isEmpty() ? null : forms.get(forms.size() - 1).getCloseCallBack();
        Object data = JSON.parse(json);
        if (!forms.isEmpty() && forms.get(forms.size() - 1) instanceof ListShowParameter && data instanceof List) {
            // A list closes with the rows picked: an array of their ids.
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ((List<?>) data).forEach(id -> rows.add(new ListSelectedRow(((Number) id).longValue())));
            data = rows;
        }
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, callBack.getActionId(), data));
        }
    }

    /**
     * A form this one opened with a close callback named by class closes (CLASS#ACTION=JSON): the
     * host makes the ICloseCallBack class and calls it with the action id and the data returned.
     */
    static void closedByClass(FormView view, String text) {
        String[] parts = text.split("=", 2);
        String[] callBack = parts[0].split("#", 2);
        try {
            ((kd.bos.form.ICloseCallBack) Class.forName(callBack[0]).getDeclaredConstructor().newInstance())
                    .closedCallBack(new ClosedCallBackEvent(view, callBack[1], JSON.parse(parts[1])));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no close callback class " + callBack[0], e);
        }
    }

    /** The plug-ins' preOpenForm: what is printed when one cancels the opening, else null. */
    static Map<String, Object> preOpen(FormView view, List<AbstractFormPlugin> plugins, String kind, String entity) {
        kd.bos.form.events.PreOpenFormEventArgs open = new kd.bos.form.events.PreOpenFormEventArgs(view.getFormShowParameter());
        plugins.forEach(p -> p.preOpenForm(open));
        if (!open.isCancel()) {
            return null;
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put(kind, entity);
        printed.put("opened", false);
        printed.put("message", open.getCancelMessage());
        return printed;
    }

    /** A user deleting a row: the plug-ins' beforeDeleteRow (any may cancel), then the model's delete. */
    static void deleteRow(FormView view, BillModel model, String text) {
        String[] parts = text.split("#");
        int[] rows = {Integer.parseInt(parts[1])};
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(model.getProperty(parts[0]), rows);
        view.getPlugins().forEach(p -> p.beforeDeleteRow(before));
        if (!before.isCancel()) {
            model.deleteEntryRows(parts[0], rows);
        }
    }

    private static Map<String, Boolean> locked(FormView view) {
        Map<String, Boolean> locked = new LinkedHashMap<>();
        view.sortedLocks().forEach((key, enabled) -> {
            if (!Boolean.TRUE.equals(enabled)) {
                locked.put(key, true);
            }
        });
        return locked;
    }
}
