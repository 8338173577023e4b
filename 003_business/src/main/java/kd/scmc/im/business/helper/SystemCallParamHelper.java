package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统间调用参数: switches of the integration with other applications, kept as rows of a
 * parameter entity by number, each enabled or not.
 */
public class SystemCallParamHelper {

    /**
     * Whether the switch with this number is on in the parameter entity.
     *
     * @param entity the parameter entity, such as sbs_intersystemcallconf
     * @param code the switch number, such as KC0003
     */
    public static boolean isEnable(String entity, String code) {
        // Both conditions must hold, so a missing number and a disabled number both give false.
        QFilter filter = new QFilter("number", "=", code).and(new QFilter("enable", "=", Boolean.TRUE));
        // Any one matching row is enough. With duplicate numbers, a single enabled row turns the
        // switch on.
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
