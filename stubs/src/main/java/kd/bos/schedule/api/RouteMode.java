/*
 * Stand-in for the host platform's routing of a job's tasks: sharding tasks may run side by side.
 */
package kd.bos.schedule.api;

public enum RouteMode {
    SHARDINGTASK
}
