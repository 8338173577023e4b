/*
 * Stand-in for the host platform's eventual-consistency switch: it is on when the data file's
 * context has "ecservice": true.
 */
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.context.RequestContext;
import kd.bos.standin.Values;

public class ECServiceSwitch {

    public static boolean isOpened() {
        return Values.toBoolean(RequestContext.get().getValue("ecservice"));
    }
}
