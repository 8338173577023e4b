/*
 * Stand-in for the host platform's option of a property tree: whether only stored (physical)
 * fields are listed.
 */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean onlyPhysicsField = true;

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
