/*
 * Stand-in for the supply-chain base application's reservation helper: the available quantities
 * of inventory rows, each the stock less what is reserved of it (reservations are the
 * msmod_reserve_record rows naming the balance row by bal_obj and bal_id).
 */
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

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

    /** The balance table whose rows the reservations name. */
    private static final String BALANCE = "im_inv_realbalance";

    /**
     * The balance rows that hold on the filters, each with its id, its stock, what is reserved of
     * it (reserveqty, reservebaseqty, reserveunit2ndqty) and what is left (avbbqty, avbbaseqty,
     * avbbtndqty).
     */
    public static DataSet getInvaccAvbbaseqty(QFilter[] filters) {
        String[] stock = {"qty", "baseqty", "qty2nd"};
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject balance : DataStore.select(BALANCE, filters)) {
            BigDecimal[] reserved = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
            QFilter of = new QFilter("bal_obj", "=", BALANCE).and("bal_id", "=", balance.getPkValue());
            for (DynamicObject reserve : DataStore.select("msmod_reserve_record", of.toArray())) {
                for (int i = 0; i < stock.length; i++) {
                    reserved[i] = reserved[i].add(read(reserve, stock[i]));
                }
            }
            rows.add(new Object[] {balance.getPkValue(), read(balance, "qty"), read(balance, "baseqty"), read(balance, "qty2nd"),
                reserved[0], reserved[1], reserved[2], BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        }
        return getAvbbaseqty(new DataSet(List.of("id", "qty", "baseqty", "qty2nd", "reserveqty", "reservebaseqty",
                "reserveunit2ndqty", "avbbqty", "avbbaseqty", "avbbtndqty"), rows));
    }

    private static BigDecimal read(DynamicObject row, String field) {
        return row.containsProperty(field) && row.getBigDecimal(field) != null ? row.getBigDecimal(field) : BigDecimal.ZERO;
    }
}
