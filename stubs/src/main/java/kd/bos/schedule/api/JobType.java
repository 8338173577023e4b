/*
 * Stand-in for the host platform's kinds of scheduled jobs: a realtime job runs at once in the
 * background.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
