/*
 * Stand-in for the host platform's builder of field trees: the entity as the root and one child
 * node per property of its type (a reference's node id is the property name).
 */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(type.getName(), type.getName());
        for (DynamicProperty property : type.getProperties()) {
            root.getChildren().add(new TreeNode(property.getName(), property.getName()));
        }
        return root;
    }
}
