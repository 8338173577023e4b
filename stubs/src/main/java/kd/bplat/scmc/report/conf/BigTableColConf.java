/*
 * Stand-in for the report engine application's column of a report's big table: its key and its
 * calculation type ("A" a summary dimension, "B" a quantity summed).
 */
package kd.bplat.scmc.report.conf;

public class BigTableColConf {

    private final String col;

    private final String calType;

    public BigTableColConf(String col, String calType) {
        this.col = col;
        this.calType = calType;
    }

    public String getCol() {
        return col;
    }

    public String getCalType() {
        return calType;
    }
}
