/*
 * Stand-in for the host platform's schedule service: tasks are the store's sch_task objects (id,
 * data: the task's custom data as JSON text; status: running, completed or failed). A job
 * dispatched runs its task class at once, in the caller's thread.
 */
package kd.bos.servicehelper.schedule;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;

public class ScheduleServiceHelper {

    /**
     * The task with that id as it stands now; null when there is none. An ended task (completed
     * or failed) shows progress 100, a running one the progress in its data.
     */
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = DataStore.find("sch_task", Long.valueOf(taskId));
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setData(task.getString("data"));
        String status = task.getString("status");
        info.setTaskEnd("completed".equals(status) || "failed".equals(status));
        String data = info.getData();
        info.setProgress(info.isTaskEnd() ? 100
                : data == null || data.isEmpty() ? 0 : JSON.parseObject(data).getIntValue("progress"));
        return info;
    }

    /**
     * Makes the job's task class and runs it with the job's parameters in a new sch_task (the
     * task's feedback goes into its data); the task ends completed, or failed with the error when
     * it throws. Returns the task id.
     */
    public static String dispatch(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make task " + job.getTaskClassname(), e);
        }
        String taskId = task.getTaskId();
        setStatus(taskId, "running", null);
        try {
            task.execute(RequestContext.get(), job.getParams());
            setStatus(taskId, "completed", null);
        } catch (RuntimeException e) {
            setStatus(taskId, "failed", String.valueOf(e.getMessage()));
        }
        return taskId;
    }

    private static void setStatus(String taskId, String status, String error) {
        DynamicObject task = DataStore.find("sch_task", Long.valueOf(taskId));
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject("sch_task");
            task.set("id", Long.valueOf(taskId));
        }
        task.set("status", status);
        if (error != null) {
            task.set("error", error);
        }
        DataStore.save(task);
    }
}
