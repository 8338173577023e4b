package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.scmc.im.consts.InvBalanceConst;

/**
 * 动态库存数据源: the bills that update the inventory balance with the fields their org and
 * warehouse dimensions are read from.
 */
public class DymAccDataSourceHelper {

    /** Bills that move stock out of a second warehouse (field outwarehouse on their rows). */
    private static final Set<String> OUT_WAREHOUSE_BILLS = Set.of("im_transdirbill", "im_locationtransfer");

    /**
     * One mapping per balance bill (sorted by entity number): org from the header's org and
     * warehouse from the rows' warehouse; with {@code withOutWarehouse} the transfer bills also get
     * a mapping for the warehouse they take stock out of.
     */
    public static List<DymAccDSMappingBill> getUpdateBillFromDymAccDS(boolean withOutWarehouse) {
        List<DymAccDSMappingBill> bills = new ArrayList<>();
        // The TreeSet sorts by entity number and drops repeated entries.
        for (String bill : new TreeSet<>(InvBalanceConst.getBalBillList())) {
            bills.add(new DymAccDSMappingBill(bill, Map.of("org", "org", "warehouse", "billentry.warehouse")));
            if (withOutWarehouse && OUT_WAREHOUSE_BILLS.contains(bill)) {
                // Transfer bills thus get two mappings, one per warehouse field; Map.of maps
                // cannot be modified.
                bills.add(new DymAccDSMappingBill(bill, Map.of("org", "org", "warehouse", "billentry.outwarehouse")));
            }
        }
        return bills;
    }
}
