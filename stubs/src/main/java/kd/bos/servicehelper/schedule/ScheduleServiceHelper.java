/*
 * Stand-in for the host platform's schedule service: tasks are the store's sch_task objects (id,
 * data: the task's custom data as JSON text).
 */
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.DataStore;

public class ScheduleServiceHelper {

    /** The task with that id as it stands now; null when there is none. */
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = DataStore.find("sch_task", Long.valueOf(taskId));
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setData(task.getString("data"));
        return info;
    }
}
