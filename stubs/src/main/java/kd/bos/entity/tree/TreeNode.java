/*
 * Stand-in for the host platform's tree node: an id, a text, child nodes and whether it shows open.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;

    private String text;

    private boolean isOpened;

    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** The node above; not written to JSON, so a tree serializes without loops. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    private TreeNode parent;

    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public TreeNode getParent() {
        return parent;
    }

    /** Adds a child node below this one. */
    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
