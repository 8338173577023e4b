package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体解析工具：由单据的实体类型构建字段树和字段全称。
 */
public class EntityParseHelper {

    private EntityParseHelper() {
    }

    /**
     * Builds the field tree of the parameter's bill: the bill's node holds its header fields and
     * one node per entry (sub-entries below their entry) holding that entry's fields. A node's id
     * is the field key as a relation field stores it (no entry prefix); a base-data field offers
     * its number and name below it unless only its root node is wanted. The primary key "id" is
     * offered only when asked for, and a non-empty list of show fields keeps only those fields.
     *
     * @param parameter the bill type and the build options
     * @return the bill's root node
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // The root's id is the bill's entity name and its text the bill's caption.
        TreeNode root = new TreeNode(mainType.getName(), mainType.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFieldNodes(root, mainType, parameter);
        return root;
    }

    private static void addFieldNodes(TreeNode node, DynamicObjectType type, BillTreeBuildParameter parameter) {
        // This runs for the bill and again for every entry node, so each of them gets its own "id"
        // node.
        if (parameter.isIncludePKField()) {
            node.addChild(new TreeNode("id", "id"));
        }
        List<?> showFields = parameter.getShowFields();
        for (DynamicProperty property : new ArrayList<>(type.getProperties())) {
            String key = property.getName();
            // An entry always gets its node, whatever the show fields say. Its fields then pass
            // the same show-field test below it.
            if (property.getEntryType() != null) {
                TreeNode entryNode = new TreeNode(key, property.getEntryType().getDisplayName().getLocaleValue());
                node.addChild(entryNode);
                addFieldNodes(entryNode, property.getEntryType(), parameter);
            } else if (!"id".equals(key) && (showFields.isEmpty() || showFields.contains(key))) {
                TreeNode fieldNode = new TreeNode(key, property.getDisplayName().getLocaleValue());
                node.addChild(fieldNode);
                if (property.getBaseEntityId() != null && !parameter.isBaseDataOnlyShowRootNode()) {
                    // Sub-node ids extend the key and their text extends the caption. For example,
                    // field "material" with caption "Material" gives "material.number" and
                    // "Material.number".
                    fieldNode.addChild(new TreeNode(key + ".number", fieldNode.getText() + ".number"));
                    fieldNode.addChild(new TreeNode(key + ".name", fieldNode.getText() + ".name"));
                }
            }
        }
    }

    /**
     * The full caption of a field key ("material.number"): the captions of the entries holding its
     * first part, outermost first, then the captions of its parts, joined with ".".
     *
     * @param mainType the bill type
     * @param fieldKey the field key, a base-data field's property path allowed
     * @return the caption, the key itself when the bill lacks the field
     */
    public static String buildPropFullCaption(MainEntityType mainType, String fieldKey) {
        // Only the first part is looked up on the bill; later parts are kept as written. For
        // example, "material.number" on an entry field gives "Entry.Material.number".
        String[] parts = fieldKey.split("\\.");
        // "id" never gets a caption; the key comes back as it is.
        IDataEntityProperty property = "id".equals(parts[0]) ? null : mainType.findProperty(parts[0]);
        if (property == null) {
            return fieldKey;
        }
        List<String> captions = new ArrayList<>();
        // The walk stops below the type that has no parent (the bill), so header fields get no
        // prefix. Inserting at 0 puts the outermost entry first.
        for (IDataEntityType parent = property.getParent(); parent != null && parent.getParent() != null;
                parent = parent.getParent()) {
            captions.add(0, parent.getDisplayName().getLocaleValue());
        }
        captions.add(property.getDisplayName().getLocaleValue());
        for (int i = 1; i < parts.length; i++) {
            captions.add(parts[i]);
        }
        return String.join(".", captions);
    }
}
