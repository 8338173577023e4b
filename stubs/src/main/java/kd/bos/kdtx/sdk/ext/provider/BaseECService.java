/*
 * Stand-in for the host platform's base of an eventual-consistency provider service: the
 * machinery (here ECServiceHelper or the launcher's call) runs execute, which hands the parameter
 * and the previous service's answer to the service's doExecute.
 */
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    /** Runs the service once on the parameter. */
    public DtxResponse execute(CommonParam param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
