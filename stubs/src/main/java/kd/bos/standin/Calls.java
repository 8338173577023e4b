/*
 * Part of the host stand-in: the launcher's "call" kind, which plays another program calling a
 * project class (a service, an upgrade service, a task or a helper). It finds the public method by
 * name and argument count, converts each JSON argument to the parameter's type, calls it in one
 * transaction (undone when it throws) and returns what the launcher prints (a returned object not
 * stored by its fields). A screen a method
 * works on is {"view": entity, "id": id} (a bill screen over the stored bill, the same one for
 * the same bill within a call), an F7 event {"f7": field, "row": n}, an object made by the caller
 * {"new": class, "args": [...]}; an instance method's target may be given first as such an object.
 * Screens and F7 events are printed after the call (bill, messages, locked and hidden fields;
 * the filters set).
 */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

public final class Calls {

    /** Map<String, Object>: a JSON object where the parameter takes any value. */
    private static final Type MAP_TYPE = new TypeReference<Map<String, Object>>() { }.getType();

    /** The screens and F7 events the arguments of the current call opened, to print after it. */
    private static final Map<String, Object> OPENED = new LinkedHashMap<>();

    private Calls() {
    }

    /** Calls className.methodName with the JSON arguments: the returned value or error, changed and calls. */
    public static Map<String, Object> call(String className, String methodName, List<String> jsonArgs) {
        Operations.clear();
        Services.clear();
        OPENED.clear();
        List<Object> values = new ArrayList<>();
        for (String arg : jsonArgs) {
            values.add(JSON.parse(arg, Feature.OrderedField));
        }
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
        Method method = null;
        Object[] params = null;
        Object given = null;
        for (Method candidate : type.getMethods()) {
            boolean first = !values.isEmpty() && values.get(0) instanceof JSONObject
                && className.equals(((JSONObject) values.get(0)).get("new")) && !Modifier.isStatic(candidate.getModifiers());
            List<Object> rest = first ? values.subList(1, values.size()) : values;
            if (candidate.getName().equals(methodName) && candidate.getParameterCount() == rest.size()) {
                try {
                    given = first ? convert(values.get(0), type) : null;
                    params = convertAll(candidate, rest);
                    method = candidate;
                    break;
                } catch (RuntimeException e) {
                    // an overload whose parameter types do not take these arguments
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " taking " + values + " in " + className);
        }
        Map<String, String> before = Launcher.snapshot();
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("call", type.getSimpleName() + "." + methodName);
        DataStore.beginTransaction();
        try {
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                : given != null ? given : type.getDeclaredConstructor().newInstance();
            Object result = method.invoke(target, params);
            DataStore.commit();
            printed.put("result", DataStore.toJson(isPlain(result) ? unsaved(result) : JSON.toJSON(result)));
            List<Object> rows = new ArrayList<>();
            for (Object param : params) {
                if (param instanceof DynamicObject) {
                    rows.add(DataStore.billToJson((DynamicObject) param));
                } else if (param instanceof Map) {
                    // a map the method fills in (such as filters by key): its values as text
                    Map<Object, Object> filled = new LinkedHashMap<>();
                    ((Map<?, ?>) param).forEach((k, v) -> filled.put(k, isPlain(v) ? v : String.valueOf(v)));
                    rows.add(DataStore.toJson(filled));
                }
            }
            if (!rows.isEmpty()) {
                printed.put("arguments", rows);
            }
            OPENED.forEach((key, opened) -> printed.put(key, printOpened(opened)));
        } catch (InvocationTargetException e) {
            DataStore.rollback();
            Throwable cause = e.getCause();
            printed.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } catch (ReflectiveOperationException e) {
            DataStore.rollback();
            throw new IllegalArgumentException("cannot call " + className + "." + methodName, e);
        }
        Launcher.putChanged(printed, before, Launcher.snapshot());
        return printed;
    }

    /** Whether the launcher prints the value as it is: else it is a bean, printed by its getters. */
    private static boolean isPlain(Object value) {
        return value == null || value instanceof Map || value instanceof Collection || value instanceof Number
                || value instanceof CharSequence || value instanceof Boolean || value instanceof Date
                || value instanceof DynamicObject || value.getClass().isArray() || value.getClass().isEnum();
    }

    /** A returned object that is not stored (one the method made) as its fields, also as an item of an array or collection. */
    private static Object unsaved(Object result) {
        if (result instanceof Object[] || result instanceof Collection && !(result instanceof DynamicObjectCollection)) {
            return (result instanceof Object[] ? Arrays.asList((Object[]) result) : (Collection<?>) result).stream()
                    .map(Calls::unsaved).collect(Collectors.toList());
        }
        if (!(result instanceof DynamicObject)) {
            return result;
        }
        DynamicObject object = (DynamicObject) result;
        return DataStore.find(object.getDynamicObjectType().getName(), object.getPkValue()) == null ? DataStore.billToJson(object) : object;
    }

    private static Object[] convertAll(Method method, List<Object> values) {
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = convert(values.get(i), types[i]);
        }
        return params;
    }

    /** A JSON value as the given parameter type; a {"ref", "id"} object is the stored object. */
    static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (value instanceof JSONObject && (((JSONObject) value).containsKey("view")
                || ((JSONObject) value).containsKey("f7") || ((JSONObject) value).containsKey("new"))) {
            Object made = make((JSONObject) value);
            if (!raw.isInstance(made)) {
                throw new IllegalArgumentException("cannot make " + raw + " of " + value);
            }
            return made;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("ref")) {
            JSONObject ref = (JSONObject) value;
            DynamicObject found = DataStore.find(ref.getString("ref"), ref.get("id"));
            if (found == null) {
                throw new IllegalArgumentException("no " + ref.getString("ref") + " " + ref.get("id") + " in the store");
            }
            Object object = DataStore.copy(found);
            if (!raw.isInstance(object)) {
                throw new IllegalArgumentException("a stored object for " + raw);
            }
            return object;
        }
        if (value instanceof JSONObject && raw == DynamicObject.class) {
            // a row that is not stored, such as an entry row: {"entity": type name, field: value...}
            JSONObject json = (JSONObject) value;
            DynamicObject row = new DynamicObject(DataStore.type(json.getString("entity") == null ? "row" : json.getString("entity")));
            json.forEach((k, v) -> {
                if (!"entity".equals(k)) {
                    row.set(k, convert(v, Object.class));
                }
            });
            return row;
        }
        if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            if (raw.isArray()) {
                Object array = Array.newInstance(raw.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(array, i, convert(items.get(i), raw.getComponentType()));
                }
                return array;
            }
            @SuppressWarnings("unchecked")
            Collection<Object> list = (Collection<Object>) (Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>()
                    : DynamicObjectCollection.class.isAssignableFrom(raw) ? new DynamicObjectCollection() : new ArrayList<>());
            for (Object item : items) {
                list.add(convert(item, itemType));
            }
            if (!raw.isInstance(list)) {
                throw new IllegalArgumentException("a list for " + raw);
            }
            return list;
        }
        if (value instanceof JSONObject && Map.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(convert(k, args[0]), convert(v, args[1])));
            return map;
        }
        if (raw == Object.class) {
            // {"int": n} is an Integer, as in a data file
            if (value instanceof JSONObject && ((JSONObject) value).size() == 1 && ((JSONObject) value).containsKey("int")) {
                return ((JSONObject) value).getInteger("int");
            }
            if (value instanceof JSONObject) {
                return convert(value, MAP_TYPE);
            }
            return value instanceof String ? Values.parseText((String) value) : value instanceof Integer ? Long.valueOf((Integer) value) : value;
        }
        if (raw == Date.class) {
            return Values.toDate(value);
        }
        if (raw == BigDecimal.class) {
            return Values.toDecimal(value);
        }
        if (raw == String.class && !(value instanceof String)) {
            throw new IllegalArgumentException("a text for " + raw);
        }
        Object converted = TypeUtils.castToJavaBean(value, raw);
        if (converted == null || !(raw.isPrimitive() || raw.isInstance(converted))) {
            throw new IllegalArgumentException("cannot make " + raw + " of " + value);
        }
        return converted;
    }

    /** A screen over a stored bill, an F7 event or a new object, as the JSON says. */
    private static Object make(JSONObject json) {
        if (json.containsKey("view")) {
            String key = "view " + json.getString("view") + " " + json.get("id");
            if (!OPENED.containsKey(key)) {
                BillModel model = new BillModel(json.getString("view"));
                model.load(json.get("id"));
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(json.getString("view"));
                OPENED.put(key, new FormView(json.getString("view"), model, parameter));
            }
            return OPENED.get(key);
        }
        if (json.containsKey("f7")) {
            int row = json.getIntValue("row");
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(json.getString("f7"), null, row, new ListShowParameter());
            OPENED.put("f7 " + json.getString("f7") + "#" + row, event);
            return event;
        }
        try {
            Class<?> type = Class.forName(json.getString("new"));
            JSONArray args = json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args");
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == args.size()) {
                    try {
                        Object[] converted = new Object[args.size()];
                        for (int i = 0; i < converted.length; i++) {
                            converted[i] = convert(args.get(i), constructor.getGenericParameterTypes()[i]);
                        }
                        return constructor.newInstance(converted);
                    } catch (IllegalArgumentException e) {
                        // a constructor whose parameter types do not take these arguments
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make " + json, e);
        }
        throw new IllegalArgumentException("no constructor for " + json);
    }

    /** A screen after the call: its bill, messages, locked and hidden fields; an F7 event: its filters. */
    private static Map<String, Object> printOpened(Object opened) {
        Map<String, Object> printed = new LinkedHashMap<>();
        if (opened instanceof FormView) {
            FormView view = (FormView) opened;
            printed.put("bill", DataStore.billToJson(view.getModel().getDataEntity()));
            printed.put("shown", view.getShown());
            List<String> locked = new ArrayList<>();
            view.sortedLocks().forEach((key, enabled) -> {
                if (!Boolean.TRUE.equals(enabled)) {
                    locked.add(key);
                }
            });
            printed.put("locked", locked);
            List<String> hidden = new ArrayList<>();
            view.getVisible().forEach((key, shown) -> {
                if (!Boolean.TRUE.equals(shown)) {
                    hidden.add(key);
                }
            });
            printed.put("hidden", hidden);
            return printed;
        }
        BeforeF7SelectEvent event = (BeforeF7SelectEvent) opened;
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        List<String> filters = new ArrayList<>();
        parameter.getListFilterParameter().allFilters().forEach(f -> filters.add(String.valueOf(f)));
        event.getCustomQFilters().forEach(f -> filters.add(String.valueOf(f)));
        printed.put("cancelled", event.isCancel());
        printed.put("filters", filters);
        printed.put("customParams", parameter.getCustomParams());
        return printed;
    }
}
