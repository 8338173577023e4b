/*
 * Stand-in for the report engine application's data handling. Here: a report's configuration is
 * the store's "srpt_reportconf" object whose "number" is the report form id: its entry "cols"
 * (col, caltype) and its entry "srcblocks" (srcentity, colmap: "repoCol:srcCol,...").
 */
package kd.bplat.scmc.report.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;

public class ReportDataHandle {

    /** The report's configuration; an empty one when the store has none. */
    public static ReportConf loadReportConf(String reportFormId) {
        ReportConf conf = new ReportConf();
        for (DynamicObject stored : DataStore.all("srpt_reportconf")) {
            if (!reportFormId.equals(stored.getString("number"))) {
                continue;
            }
            for (DynamicObject col : stored.getDynamicObjectCollection("cols")) {
                conf.getBigTableColConf().add(new BigTableColConf(col.getString("col"), col.getString("caltype")));
            }
            for (DynamicObject block : stored.getDynamicObjectCollection("srcblocks")) {
                Map<String, String> map = new LinkedHashMap<>();
                for (String pair : block.getString("colmap").split(",")) {
                    String[] cols = pair.split(":");
                    map.put(cols[0].trim(), cols[1].trim());
                }
                conf.getSrcBlockConf().add(new SrcBlockConf(block.getString("srcentity"), map));
            }
        }
        return conf;
    }
}
