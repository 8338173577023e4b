/*
 * Stand-in for the host platform's data-entity serializer. Serialized objects here are the base64
 * of a JSON array of objects in the data file's form (entries arrays of rows, references
 * {"ref": entity, "id": id}, dates yyyy-MM-dd[ HH:mm:ss]); deserializing makes them objects of
 * the type given, a reference the stored object (or one with that id alone).
 */
package kd.bos.servicehelper.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class DynamicObjectSerializeUtil {

    /** The objects of the serialized text, of that type. */
    public static Object[] deserialize(String text, MainEntityType type) {
        JSONArray items = JSON.parseArray(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8),
                Feature.OrderedField);
        Object[] objects = new Object[items.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = read(type, items.getJSONObject(i));
        }
        return objects;
    }

    private static DynamicObject read(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    object.getDynamicObjectCollection(field.getKey())
                            .add(read(object.getDynamicObjectCollection(field.getKey()).getDynamicObjectType(), (JSONObject) row));
                }
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                DynamicObject stored = DataStore.find(ref.getString("ref"), ref.getLong("id"));
                object.set(field.getKey(), stored != null ? stored : new DynamicObject(DataStore.type(ref.getString("ref")), ref.getLong("id")));
            } else {
                object.set(field.getKey(), value instanceof String ? Values.parseText((String) value)
                        : value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
        return object;
    }
}
