/*
 * Stand-in for the supply-chain base application's serial-number service that an audit registers
 * on its eventual-consistency session: the parameter names the bill type, the operation and the
 * bills, and the bills' serial relations take the operation's status (see SNBillOperateService).
 */
package kd.bos.standin.service.scmc.sbs;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.kdtx.common.CommonParam;

public class SerialNumberAuditECService {

    public Object doExecute(CommonParam param, Object lastReturn) {
        return new SNBillOperateService().operate((String) param.get("billtype"), (String) param.get("operate"),
                new ArrayList<Object>((Collection<?>) param.get("billIds")));
    }
}
