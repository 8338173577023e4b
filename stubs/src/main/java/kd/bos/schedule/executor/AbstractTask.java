/*
 * Stand-in for the host platform's schedule task base: the host makes the task with a task id (a
 * new id of the store here) and calls execute; the task's feedback merges into its sch_task
 * object's custom data (JSON text "data"), which ScheduleServiceHelper reads.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.standin.DataStore;

public abstract class AbstractTask {

    protected String taskId = String.valueOf(DataStore.newId());

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    /** Merges the values into the task's custom data. */
    public void feedbackCustomdata(Map<String, Object> data) {
        ExecutorService.mergeTaskData(taskId, data);
    }
}
