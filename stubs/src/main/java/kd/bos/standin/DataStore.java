/*
 * Part of the host stand-in: the one in-memory store, entity number -> primary key -> object,
 * seeded from a JSON data file, and the entity types that the file's objects define.
 *
 * The data file: {"context": {"userId": 1, "orgId": 100, ...}, "<entity>": [{"id": 1, ...}, ...]}.
 * An array of objects is an entry (its rows may carry "id"; "seq" is their place when absent).
 * A reference is {"ref": "<entity>", "id": <id>}. A text shaped yyyy-MM-dd[ HH:mm:ss] is a date.
 * {"int": n} is an integer field's value (an Integer, where other whole numbers are Long).
 * A key named after a table of the SQL schema (see SqlStore) fills that table instead.
 */
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    private static final Map<String, Map<Object, DynamicObject>> OBJECTS = new LinkedHashMap<>();

    private static long nextId = 1L;

    /** While an operation's transaction is open: each touched object's state before it, by entity/pk. */
    private static Map<String, Object[]> journal;

    /** How deep operations run inside each other; an inner one joins the outer transaction. */
    private static int depth;

    private DataStore() {
    }

    /** Empties the store and seeds it from a data file. */
    public static void load(Path file) throws IOException {
        loadJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Empties the store (and the application caches) and seeds it from a data file's text. */
    public static void loadJson(String text) {
        TYPES.clear();
        OBJECTS.clear();
        journal = null;
        depth = 0;
        nextId = 1L;
        kd.bos.entity.cache.AppCache.clearAll();
        JSONObject file = JSON.parseObject(text, Feature.OrderedField);
        JSONObject context = file.getJSONObject("context");
        RequestContext.get().setValues(context == null ? Map.of() : context);
        maxId(file);
        SqlStore.load(file);
        List<Object[]> references = new ArrayList<>();
        for (String entity : file.keySet()) {
            if (!"context".equals(entity) && !SqlStore.isTable(entity)) {
                for (Object item : file.getJSONArray(entity)) {
                    DynamicObject object = read(type(entity), (JSONObject) item, references);
                    OBJECTS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(object.getPkValue(), object);
                }
            }
        }
        resolve(references);
        for (DynamicObject meta : all("bos_entityobject")) {
            if (meta.get("fields") instanceof DynamicObjectCollection fields) {
                for (DynamicObject field : fields) {
                    type(meta.getString("number")).declareField(field.getString("field"), field.getString("items"), field.getBoolean("mustinput"));
                }
            }
        }
    }

    /**
     * Objects of the type from their data-file form (a JSON array of objects, as the file gives an
     * entity's), references resolved to the stored objects; none of them is stored.
     */
    public static List<DynamicObject> readObjects(DynamicObjectType type, JSONArray items) {
        List<Object[]> references = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (Object item : items) {
            objects.add(read(type, (JSONObject) item, references));
        }
        resolve(references);
        return objects;
    }

    /** Sets each reference read ({object, field, {"ref", "id"}}) to the stored object, or one with that id alone. */
    private static void resolve(List<Object[]> references) {
        for (Object[] reference : references) {
            JSONObject ref = (JSONObject) reference[2];
            String entity = ref.getString("ref");
            Object id = plain(ref.get("id"));
            DynamicObject target = find(entity, id);
            if (target == null) {
                target = new DynamicObject(type(entity));
                target.set("id", id);
            }
            ((DynamicObject) reference[0]).set((String) reference[1], target);
        }
    }

    private static void maxId(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.get("id") instanceof Number && !object.containsKey("ref")) {
                nextId = Math.max(nextId, object.getLongValue("id") + 1);
            }
            object.values().forEach(DataStore::maxId);
        } else if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(DataStore::maxId);
        }
    }

    private static DynamicObject read(DynamicObjectType type, JSONObject json, List<Object[]> references) {
        DynamicObject object = new DynamicObject(type);
        object.set("id", json.containsKey("id") ? plain(json.get("id")) : newId());
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            String name = field.getKey();
            if ("id".equals(name) || value == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = read(rows.getDynamicObjectType(), (JSONObject) row, references);
                    if (!((JSONObject) row).containsKey("seq")) {
                        entryRow.set("seq", (long) rows.size() + 1);
                    }
                    rows.add(entryRow);
                }
            } else if (value instanceof JSONObject && ((JSONObject) value).containsKey("int")) {
                // an integer field (the host's Integer, such as a percent): {"int": 60}
                object.set(name, ((JSONObject) value).getInteger("int"));
            } else if (value instanceof JSONObject && ((JSONObject) value).containsKey("ref")) {
                object.set(name, null);
                references.add(new Object[] {object, name, value});
            } else {
                object.set(name, value instanceof String ? Values.parseText((String) value) : plain(value));
            }
        }
        return object;
    }

    private static Object plain(Object value) {
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    public static long newId() {
        return nextId++;
    }

    /** An entity's type: a bill entity type here, which serves base data as a main entity type too. */
    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    /** The numbers of the entities that the store holds objects of. */
    public static java.util.Set<String> entities() {
        return OBJECTS.keySet();
    }

    /** The stored objects of an entity, as the store holds them. */
    public static Collection<DynamicObject> all(String entity) {
        return OBJECTS.getOrDefault(entity, Map.of()).values();
    }

    public static DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> objects = OBJECTS.getOrDefault(entity, Map.of());
        DynamicObject found = objects.get(pk);
        if (found == null && pk != null) {
            for (DynamicObject object : objects.values()) {
                if (Values.compare(object.getPkValue(), pk) == 0) {
                    return object;
                }
            }
        }
        return found;
    }

    /** The stored objects of an entity that every filter holds on. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : all(entity)) {
            if (QFilter.testAll(filters, object, null)) {
                found.add(object);
            }
        }
        return found;
    }

    /** Opens a transaction, or joins the open one: the writes until commit or rollback can be undone. */
    public static void beginTransaction() {
        if (depth++ == 0) {
            journal = new LinkedHashMap<>();
            SqlStore.begin();
        }
    }

    public static void commit() {
        if (--depth == 0) {
            journal = null;
            SqlStore.end(true);
        }
    }

    /** Undoes the writes since the outermost beginTransaction; an inner one leaves that to the outer. */
    public static void rollback() {
        if (--depth > 0) {
            return;
        }
        List<Object[]> touched = new ArrayList<>(journal.values());
        journal = null;
        SqlStore.end(false);
        for (Object[] before : touched) {
            delete((String) before[0], before[1]);
            if (before[2] != null) {
                save((DynamicObject) before[2]);
            }
        }
    }

    private static void remember(String entity, Object pk) {
        if (journal != null && !journal.containsKey(entity + "/" + pk)) {
            DynamicObject stored = find(entity, pk);
            journal.put(entity + "/" + pk, new Object[] {entity, pk, stored == null ? null : copy(stored)});
        }
    }

    /** Writes an object to the store: it and its entry rows get ids where they have none. */
    public static Object save(DynamicObject object) {
        giveIds(object);
        String entity = object.getDynamicObjectType().getName();
        remember(entity, object.getPkValue());
        Map<Object, DynamicObject> objects = OBJECTS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject stored = find(entity, object.getPkValue());
        if (stored == null) {
            objects.put(object.getPkValue(), copy(object));
        } else {
            DynamicObject copied = copy(object);
            stored.getValues().clear();
            copied.getValues().forEach(stored::set);
        }
        return object.getPkValue();
    }

    /** Gives an object that has no id, and its entry rows that have none, new ids. */
    public static void giveIds(DynamicObject object) {
        if (Values.compare(object.getPkValue(), 0L) == 0) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public static void delete(String entity, Object pk) {
        remember(entity, pk);
        DynamicObject stored = find(entity, pk);
        if (stored != null) {
            OBJECTS.get(entity).remove(stored.getPkValue());
        }
    }

    /** A copy of an object and its entry rows; the objects it refers to are shared. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = copy.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
            } else {
                copy.set(field.getKey(), value);
            }
        }
        return copy;
    }

    /** An object as the data file writes it: entries as arrays of rows, references as {"ref", "id", "number"}. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row.getValues()));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("ref", ref.getDynamicObjectType().getName());
            json.put("id", ref.getPkValue());
            if (ref.getValues().get("number") != null) {
                json.put("number", ref.getValues().get("number"));
            }
            return json;
        }
        if (value instanceof Object[]) {
            return toJson(Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(toJson(item)));
            return items;
        }
        if (value instanceof Map) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> json.put(String.valueOf(k), toJson(v)));
            return json;
        }
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        return value;
    }

    /** A bill or other top-level object as the data file writes it. */
    public static Object billToJson(DynamicObject object) {
        return toJson(object.getValues());
    }
}
