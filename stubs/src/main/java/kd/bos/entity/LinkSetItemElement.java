/*
 * Stand-in for the host platform's link-set item: which entity of a bill carries its links to the
 * source rows (the stand-in's links are the entry fields srcbillentity, srcbillid, srcbillentryid).
 */
package kd.bos.entity;

public class LinkSetItemElement {

    private final String parentEntityKey;

    public LinkSetItemElement(String parentEntityKey) {
        this.parentEntityKey = parentEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }
}
