/*
 * Stand-in for the host platform's set of bill ids a linked query opens a list with.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection {

    private final List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pkId) {
        pkIds.add(pkId);
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
