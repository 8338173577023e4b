/*
 * Stand-in for the report engine application's source block of a report: the entity it reads
 * and which source column each report column takes.
 */
package kd.bplat.scmc.report.conf;

import java.util.Map;

public class SrcBlockConf {

    private final String srcEntity;

    private final Map<String, String> repoColSrcColMap;

    public SrcBlockConf(String srcEntity, Map<String, String> repoColSrcColMap) {
        this.srcEntity = srcEntity;
        this.repoColSrcColMap = repoColSrcColMap;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    /** Report column to source column. */
    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }
}
