/*
 * Stand-in for the host platform's upward bill-link node: a bill and the nodes of the bills it was
 * made from.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {

    private final BFRowId rowId;

    private final List<BFRowLinkUpNode> sources;

    public BFRowLinkUpNode(BFRowId rowId, List<BFRowLinkUpNode> sources) {
        this.rowId = rowId;
        this.sources = sources;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The nodes of the bills this one was made from, by their row ids. */
    public java.util.Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        java.util.Map<BFRowId, BFRowLinkUpNode> nodes = new java.util.LinkedHashMap<>();
        sources.forEach(source -> nodes.put(source.getRowId(), source));
        return nodes;
    }

    /** Every node above this one: its sources, their sources, and so on. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode source : sources) {
            all.add(source);
            all.addAll(source.findAllSourceNodes());
        }
        return all;
    }
}
