/*
 * Stand-in for the supply-chain base application's reservation helper: the available quantities
 * of inventory rows, each the stock less what is reserved of it.
 */
package kd.scmc.sbs.business.reservation;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

public class ReserveHelper {

    /** The available columns that a row carries, each with its stock and reserved columns. */
    private static final String[][] AVAILABLE = {
        {"avbbaseqty", "baseqty", "reservebaseqty"},
        {"avbbqty", "qty", "reserveqty"},
        {"avbbtndqty", "qty2nd", "reserveunit2ndqty"}};

    /** The rows with each available quantity set to stock less reserved (an empty reserve counts 0). */
    public static DataSet getAvbbaseqty(DataSet dataSet) {
        List<String> fields = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        String[] items = fields.toArray(new String[0]);
        for (String[] avb : AVAILABLE) {
            int at = fields.indexOf(avb[0]);
            if (at >= 0 && fields.contains(avb[1]) && fields.contains(avb[2])) {
                items[at] = String.format("%s - case when %s is null then 0 else %s end as %s", avb[1], avb[2], avb[2], avb[0]);
            }
        }
        return dataSet.select(items);
    }
}
