/*
 * Stand-in for the report engine application's configuration of one report: its big-table
 * columns and its source blocks.
 */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

public class ReportConf {

    private final List<BigTableColConf> bigTableColConf = new ArrayList<>();

    private final List<SrcBlockConf> srcBlockConf = new ArrayList<>();

    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }
}
