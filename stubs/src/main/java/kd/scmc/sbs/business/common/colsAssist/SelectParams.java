/*
 * Stand-in for the supply-chain base application's parameters of the field-picking page: the
 * tree it shows, as JSON.
 */
package kd.scmc.sbs.business.common.colsAssist;

public class SelectParams {

    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
