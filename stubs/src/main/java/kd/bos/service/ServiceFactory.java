/*
 * Stand-in for the host platform's service factory: gives the stand-in's implementation of a
 * host service interface. The application log (ILogService) is written to the store as
 * "bos_applog" objects (bizobjid, bizappid, userid, optime, opname, opdescription). The system
 * time zone (IInteService) is the store's bd_timezone row flagged "issystem", else the JVM's zone.
 */
package kd.bos.service;

import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.standin.DataStore;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast((ILogService) ServiceFactory::writeLog);
        }
        if (type == IInteService.class) {
            return type.cast((IInteService) ServiceFactory::sysTimezone);
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }

    private static DynamicObject sysTimezone() {
        for (DynamicObject zone : DataStore.all("bd_timezone")) {
            if (zone.getBoolean("issystem")) {
                return zone;
            }
        }
        DynamicObject zone = new DynamicObject(DataStore.type("bd_timezone"));
        zone.set("number", TimeZone.getDefault().getID());
        return zone;
    }

    private static void writeLog(AppLogInfo log) {
        DynamicObject row = new DynamicObject(DataStore.type("bos_applog"));
        row.set("bizobjid", log.getBizObjID());
        row.set("bizappid", log.getBizAppID());
        row.set("userid", log.getUserID());
        row.set("optime", log.getOpTime());
        row.set("opname", log.getOpName());
        row.set("opdescription", log.getOpDescription());
        DataStore.save(row);
    }
}
