/*
 * Stand-in for the cost-accounting application's common service, as its eventual-consistency
 * provider runs it (doExecute with the method name and arguments in the parameter). The one method
 * here releases the moving-average order locks that cost accounting holds on business bills: rows
 * of the store's cal_movelock (bizbillid) are deleted.
 */
package kd.bos.standin.service.fi.cal;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;

public class ICalCommonService {

    static final String LOCK = "cal_movelock";

    public Object doExecute(CommonParam param, Object lastReturn) {
        Object[] paras = (Object[]) param.get("paras");
        if ("releaseCalMoveLockByBizId".equals(param.get("methodName"))) {
            return releaseCalMoveLockByBizId((Collection<?>) paras[0]);
        }
        throw new IllegalArgumentException("no method " + param.get("methodName") + " in ICalCommonService");
    }

    /** Deletes the locks held on the bills; the number released. */
    public int releaseCalMoveLockByBizId(Collection<?> bizBillIds) {
        int released = 0;
        for (DynamicObject lock : DataStore.all(LOCK).toArray(new DynamicObject[0])) {
            if (bizBillIds.stream().anyMatch(id -> Values.compare(id, lock.get("bizbillid")) == 0)) {
                DataStore.delete(LOCK, lock.getPkValue());
                released++;
            }
        }
        return released;
    }
}
