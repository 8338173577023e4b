/*
 * Stand-in for the host platform's internationalisation service: the system time zone as a
 * bd_timezone-like object whose "number" is the zone id (ServiceFactory gives the stand-in's).
 */
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    DynamicObject getSysTimezone();
}
