package kd.scmc.im.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;

/**
 * 即时库存数据集帮助类: the stock on hand that the inventory warnings compare against.
 */
public class InvaccDataSetHelper {

    private InvaccDataSetHelper() {
    }

    /**
     * The available base quantity on hand per inventory org and material: the balance rows the
     * filter lets through, summed over their warehouses and other dimensions.
     *
     * @param filter the filter on the balance table
     * @return rows of org, material (ids) and avbbaseqty
     */
    public static DataSet queryInvAccs(QFilter filter) {
        DataSet balances = QueryServiceHelper.queryDataSet(InvaccDataSetHelper.class.getName(), InvAccConst.getBalTb(),
                "org, material, avbbaseqty", filter == null ? null : filter.toArray(), null);
        // Grouping sums over warehouses and other dimensions. For example, 5 and 3 of one material
        // in two warehouses of an org give one row of 8.
        return balances.groupBy(new String[] {"org", "material"}).sum("avbbaseqty").finish();
    }
}
