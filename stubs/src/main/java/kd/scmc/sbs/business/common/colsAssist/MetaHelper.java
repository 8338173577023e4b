/*
 * Stand-in for the supply-chain base application's field tree of an entity: the entity's node
 * (id: entity number) with its header fields (id: field) and its entries (id: entry key) with
 * their fields (id: entry.field), each node {id, text, children}, as a strategy lets through.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.DataStore;

public class MetaHelper {

    private final IColsSelectStrategy strategy;

    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    /** The tree as JSON: a list holding the entity's node. */
    public String buildTree2JSON() {
        DynamicObjectType type = DataStore.type(entityNumber);
        Map<String, Object> root = node(entityNumber, type.getDisplayName().getLocaleValue());
        List<Object> children = children(root);
        for (DynamicProperty property : type.getProperties().toArray(new DynamicProperty[0])) {
            DynamicObjectType rowType = property.getEntryType();
            if (rowType == null) {
                if (strategy.acceptField(null, property)) {
                    children.add(node(property.getName(), property.getDisplayName().getLocaleValue()));
                }
                continue;
            }
            if (!strategy.acceptEntry(property.getName())) {
                continue;
            }
            Map<String, Object> entry = node(property.getName(), property.getDisplayName().getLocaleValue());
            for (DynamicProperty field : rowType.getProperties().toArray(new DynamicProperty[0])) {
                if (field.getEntryType() == null && strategy.acceptField(property.getName(), field)) {
                    children(entry).add(node(property.getName() + "." + field.getName(), field.getDisplayName().getLocaleValue()));
                }
            }
            children.add(entry);
        }
        List<Object> tree = new ArrayList<>();
        tree.add(root);
        return JSON.toJSONString(tree);
    }

    private static Map<String, Object> node(String id, String text) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        node.put("text", text);
        node.put("children", new ArrayList<>());
        return node;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> children(Map<String, Object> node) {
        return (List<Object>) node.get("children");
    }
}
