/*
 * Stand-in for the host platform's data-entity serializer. Serialized objects here are the base64
 * of a JSON array of objects in the data file's form (entries arrays of rows, references
 * {"ref": entity, "id": id}, dates yyyy-MM-dd[ HH:mm:ss]); deserializing makes them objects of
 * the type given, a reference the stored object (or one with that id alone).
 */
package kd.bos.servicehelper.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.DataStore;

public class DynamicObjectSerializeUtil {

    /** The objects of the serialized text, of that type. */
    public static Object[] deserialize(String text, MainEntityType type) {
        return DataStore.readObjects(type, JSON.parseArray(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8),
                Feature.OrderedField)).toArray();
    }
}
