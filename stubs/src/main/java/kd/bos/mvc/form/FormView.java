/*
 * Stand-in for the host platform's screen view: one bill's model, its controls (made on first use
 * by key: an entry's grid, a reference's F7 field, a date field, buttons and labels), its page
 * cache, the fields locked or hidden, and every message, confirmation and form it showed, kept in
 * order so that the launcher prints them. Operations run through the plug-ins' before/after events.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;

/**
 * Records what the platform would send to the client instead of showing it. Notifications,
 * messages, confirmations and opened forms go into lists in call order, and locks and visibility
 * go into maps. Controls are made on first request from a guess based on the key, the entity's
 * property and a sample value. On the platform, these come from the form's layout metadata and are
 * rendered on the client.
 */
public class FormView implements IFormView {

    private final String entityId;

    private final IDataModel model;

    private final FormShowParameter formShowParameter;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    /** The page cache, the one a PageCache opened on this view's page id reaches too. */
    private final IPageCache pageCache;

    private final List<Map<String, Object>> shown = new ArrayList<>();

    private final Map<String, Boolean> locks = new LinkedHashMap<>();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final List<Object[]> pendingConfirms = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private Object returnedData;

    private boolean closed;

    public FormView(String entityId, IDataModel model, FormShowParameter formShowParameter) {
        this.entityId = entityId;
        this.model = model;
        this.formShowParameter = formShowParameter;
        this.pageCache = new kd.bos.mvc.cache.PageCache(getPageId());
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model instanceof BillModel) {
            ((BillModel) model).addPlugin(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** What the screen showed, in order: messages, notifications, confirmations and forms. */
    public List<Map<String, Object>> getShown() {
        return shown;
    }

    /** The confirmations not yet answered: {callBackId, plug-in, custom value}. */
    public List<Object[]> getPendingConfirms() {
        return pendingConfirms;
    }

    /** The forms shown, latest last (their close call-backs are answered by the launcher's --return). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The fields locked (false) or unlocked (true), by key and, for entry fields, "#row". */
    public Map<String, Boolean> getLocks() {
        return locks;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return entityId + "-" + System.identityHashCode(this);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    private IFormView parentView;

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** The screen that opened this one (the launcher's --parent). */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The bill lists on the screen read their rows, as the host binds them once the form's events have run. */
    public void refreshLists() {
        controls.values().stream().filter(kd.bos.list.BillList.class::isInstance).forEach(list -> ((kd.bos.list.BillList) list).refresh());
    }

    /** Registers a control made elsewhere (a list's bill list). */
    public void putControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::makeControl);
    }

    /** The actions and local-storage values the screen sent to the client, in order. */
    private final List<Map<String, Object>> clientActions = new ArrayList<>();

    @Override
    public Object getService(Class<?> type) {
        if (type != kd.bos.form.IClientViewProxy.class) {
            return IFormView.super.getService(type);
        }
        return new kd.bos.form.IClientViewProxy() {
            @Override
            public void addAction(String action, Object param) {
                clientActions.add(Map.of("action", action, "param", param));
            }

            @Override
            public void setClientLocalStorage(String key, String value) {
                clientActions.add(Map.of("storage", key, "value", value));
            }
        };
    }

    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    private Control makeControl(String key) {
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        if (property != null && property.getEntryType() != null && model.getDataEntityType().getProperty(key) == null) {
            return new kd.bos.form.control.SubEntryGrid(key, this);
        }
        if (property != null && property.getEntryType() != null && property.getEntryType().getProperty("fbasedataid") != null) {
            return new kd.bos.form.field.MulBasedataEdit(key, this);
        }
        if (key.matches("(owner|keeper)typehead")) {
            return new kd.bos.form.field.ItemClassTypeEdit(key, this);
        }
        if (property != null && property.getEntryType() != null) {
            return new EntryGrid(key, this);
        }
        if (key.matches("(out)?(owner|keeper)")) {
            return new ItemClassEdit(key, this);
        }
        if (property == null && "billlistap".equals(key)) {
            return new kd.bos.list.BillList(key, this, null);
        }
        if (property != null && "bos_org".equals(property.getBaseEntityId()) && property.getEntryType() == null) {
            return new kd.bos.form.field.OrgEdit(key, this);
        }
        if (key.matches("auxpty\\d*")) {
            return new FlexEdit(key, this);
        }
        if (property == null && key.startsWith("progressbar")) {
            return new kd.bos.form.control.ProgressBar(key, this);
        }
        if (property == null && key.endsWith("filterap")) {
            return new kd.bos.form.container.Container(key, this);
        }
        if (property == null && (key.startsWith("filtergrid") || "commonfs".equals(key))) {
            return new kd.bos.form.control.FilterGrid(key, this);
        }
        if (property == null && key.startsWith("countdown")) {
            return new kd.bos.ext.form.control.CountDown(key, this);
        }
        if (property == null && key.matches("^(btn|bar|tb|advcon|seradvcon).*")) {
            return new Button(key, this);
        }
        if (property == null && (key.matches("^(lbl|label).*") || "operatorphone".equals(key) || key.endsWith("description")
                || isFormLabel(key))) {
            return new Label(key, this);
        }
        Object sample = sampleValue(key);
        if (sample instanceof Date) {
            return new DateEdit(key, this);
        }
        if (property != null && property.getBaseEntityId() == null && sample instanceof String) {
            return new kd.bos.form.field.ComboEdit(key, this);
        }
        if (property != null && property.getBaseEntityId() == null && sample != null) {
            return new TextEdit(key, this);
        }
        return new BasedataEdit(key, this);
    }

    /** Whether the form's bos_formmeta row lists the key among its "labels" (keys, comma-separated). */
    private boolean isFormLabel(String key) {
        return DataStore.select("bos_formmeta", new kd.bos.orm.query.QFilter("number", "=", entityId).toArray()).stream()
                .map(meta -> meta.getString("labels")).anyMatch(labels -> labels != null && List.of(labels.split(",")).contains(key));
    }

    /**
     * A value the field holds on the bill or its first entry row that carries it (for a bill that
     * holds none, such as a new one, on the stored bills of the entity).
     */
    private Object sampleValue(String key) {
        List<DynamicObject> bills = new java.util.ArrayList<>(List.of(model.getDataEntity()));
        bills.addAll(DataStore.all(entityId));
        for (DynamicObject bill : bills) {
            if (bill.getValues().get(key) != null) {
                return bill.getValues().get(key);
            }
            for (Object value : bill.getValues().values()) {
                if (value instanceof List) {
                    for (Object row : (List<?>) value) {
                        Object held = ((DynamicObject) row).getValues().get(key);
                        if (held != null) {
                            return held;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            locks.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            locks.put(rowIndex < 0 ? key : key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /**
     * Does nothing in this stub, whereas the platform pushes the model's current values to the
     * client screen.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub, whereas the platform refreshes this one field on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Does nothing in this stub, whereas the platform refreshes this field on the given entry row
     * on the client.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    private void record(String kind, Object text) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("kind", kind);
        item.put("text", text);
        shown.add(item);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    /**
     * The delay is ignored here. On the platform, it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    /**
     * The delay is ignored here. On the platform, it sets how long the notification stays on
     * screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        record("success", message);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formId", parameter.getFormId());
        form.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        form.put("customParams", parameter.getCustomParams());
        if (parameter.getPkId() != null) {
            form.put("pkId", parameter.getPkId());
        }
        if (parameter.getCloseCallBack() != null) {
            form.put("callBack", parameter.getCloseCallBack().getActionId());
        }
        if (parameter instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            form.put("billFormId", ((kd.bos.list.ListShowParameter) parameter).getBillFormId());
            form.put("filter", String.valueOf(((kd.bos.list.ListShowParameter) parameter).getListFilterParameter().getFilter()));
        }
        record("form", form);
        shownForms.add(parameter);
    }

    /**
     * Does nothing in this stub, whereas the platform shows a loading mask with the message until
     * hideLoading is called.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    /**
     * Does nothing in this stub, whereas the platform removes the loading mask opened by
     * showLoading.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("message", message);
        confirm.put("callBackId", callBack == null ? null : callBack.getCallBackId());
        if (detail != null && !detail.isEmpty()) {
            confirm.put("detail", detail);
        }
        record("confirm", confirm);
        if (callBack != null) {
            pendingConfirms.add(new Object[] {callBack.getCallBackId(), callBack.getPlugin(), customValue});
        }
    }

    /**
     * An operation as a toolbar runs it: the plug-ins' beforeDoOperation (any may cancel), the
     * operation on the bill through the stand-in's operation service (the bill is written back
     * from the store after it), then afterDoOperation with its result.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperate operate = new FormOperate(operationKey, entityId);
        option.getVariables().forEach(operate.getOption()::setVariableValue);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("cancelled", before.getCancelMessage() == null ? operationKey : operationKey + ": " + before.getCancelMessage());
            return null;
        }
        DynamicObject bill = model.getDataEntity();
        // a "donothing" operation (its bos_formmeta "operations" row) writes nothing: the screen keeps its values;
        // deleteentry deletes the rows selected in the entry grids on the screen alone, as the host does
        String type = kd.bos.standin.Operations.typeOf(entityId, operationKey);
        boolean deleteEntry = "deleteentry".equals(type);
        boolean doNothing = deleteEntry || "donothing".equals(type);
        OperationResult result = deleteEntry ? new OperationResult() : OperationServiceHelper.executeOperate(operationKey, entityId,
                new DynamicObject[] {bill}, operate.getOption());
        for (Control control : new ArrayList<>(controls.values())) {
            if (deleteEntry && control instanceof EntryGrid grid && grid.getSelectRows().length > 0) {
                model.deleteEntryRows(grid.getKey(), grid.getSelectRows());
                grid.selectRows(new int[0]);
            }
        }
        if (DataStore.find(entityId, bill.getPkValue()) != null && !"delete".equals(operationKey) && !doNothing) {
            model.load(bill.getPkValue());
        }
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("operation", operationKey);
        done.put("success", result.isSuccess());
        List<String> messages = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
        done.put("messages", messages);
        if (!operate.getOption().getVariables().isEmpty()) {
            done.put("option", new LinkedHashMap<>(operate.getOption().getVariables()));
        }
        record("operation", done);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    /** Closes the form as the host does: the plug-ins' beforeClosed first, and one that cancels keeps it open. */
    @Override
    public void close() {
        kd.bos.form.events.BeforeClosedEvent event = new kd.bos.form.events.BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(event);
        }
        closed = !event.isCancel();
    }

    /** The fields locked, sorted: key (and #row) to whether it is enabled. */
    public Map<String, Boolean> sortedLocks() {
        Map<String, Boolean> sorted = new LinkedHashMap<>();
        new TreeSet<>(locks.keySet()).forEach(key -> sorted.put(key, locks.get(key)));
        return sorted;
    }

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /**
     * What the controls show beyond the bill: label texts, progress bars, combo items, grid cell styles and
     * changed control metadata, by control key (none when nothing of this was set).
     */
    public Map<String, Object> controlStates() {
        Map<String, Object> states = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                states.put(key, ((Label) control).getText());
            } else if (control instanceof kd.bos.form.control.ProgressBar) {
                states.put(key, ((kd.bos.form.control.ProgressBar) control).state());
            } else if (control instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) control).getRows() != null) {
                kd.bos.list.BillList list = (kd.bos.list.BillList) control;
                states.put(key, Map.of("filters", list.getFilterParameter().allFilters().stream().map(kd.bos.orm.query.QFilter::toString).toList(),
                        "rows", list.getRows().stream().map(kd.bos.standin.DataStore::billToJson).toList()));
            } else if (control instanceof kd.bos.form.field.ComboEdit && !((kd.bos.form.field.ComboEdit) control).getComboItems().isEmpty()) {
                states.put(key, ((kd.bos.form.field.ComboEdit) control).getComboItems().stream().map(kd.bos.form.field.ComboItem::getValue).toList());
            } else if (control instanceof EntryGrid && !((EntryGrid) control).getCellStyles().isEmpty()) {
                states.put(key, ((EntryGrid) control).getCellStyles().stream().map(kd.bos.entity.report.CellStyle::toMap).toList());
            }
        });
        controlMetadata.forEach((key, metadata) -> states.put(key + ".metadata", metadata));
        return states;
    }
}
