/*
 * Stand-in for the host platform's client-side task tracker: the tasks handed to background
 * monitoring, with the view that handed each over and the progress page that shows it.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return VIEWS.containsKey(taskId);
    }

    /** Tracks the task; the view is the one its close callback writes to. */
    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        VIEWS.put(taskInfo.getId(), view);
    }

    /** The view that handed the task over; null when it is not tracked. */
    public static IFormView getView(String taskId) {
        return VIEWS.get(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId);
        }
    }
}
