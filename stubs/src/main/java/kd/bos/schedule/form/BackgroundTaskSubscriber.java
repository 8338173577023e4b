/*
 * Stand-in for the host platform's background monitor of a task: it waits (up to the job's
 * timeout) until the task has ended and then tells the job's close callback, on the view that
 * handed the task over (its parent when it has one), with the task as JSON under "taskinfo".
 */
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext context;

    private final JobFormInfo jobFormInfo;

    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(context);
        long until = System.currentTimeMillis() + jobFormInfo.getTimeout() * 1000L;
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        while (task != null && !task.isTaskEnd() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            task = ScheduleServiceHelper.queryTask(taskId);
        }
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (task == null || !task.isTaskEnd() || callBack == null || !(callBack.getPlugin() instanceof String)) {
            return;
        }
        IFormView view = TaskClientProxy.getView(taskId);
        if (view != null && view.getParentView() != null) {
            view = view.getParentView();
        }
        try {
            ICloseCallBack target = (ICloseCallBack) Class.forName((String) callBack.getPlugin())
                    .getDeclaredConstructor().newInstance();
            target.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(),
                    Map.of("taskinfo", SerializationUtils.toJsonString(task))));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
