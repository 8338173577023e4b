/*
 * Stand-in for the host platform's schedule executor: its task store is the store's sch_task
 * objects; a progress update merges progress, description and the values into a task's custom
 * data (JSON text "data").
 */
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ExecutorService getObjectFactory() {
        return this;
    }

    public ExecutorService getTaskDao() {
        return this;
    }

    /** Sets the task's progress (0-100) and its text and merges the values into its data. */
    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        Map<String, Object> values = new LinkedHashMap<>(data);
        values.put("progress", progress);
        values.put("desc", desc);
        mergeTaskData(taskId, values);
    }

    static synchronized void mergeTaskData(String taskId, Map<String, Object> values) {
        DynamicObject task = DataStore.find("sch_task", Long.valueOf(taskId));
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject("sch_task");
            task.set("id", Long.valueOf(taskId));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        String text = task.getString("data");
        if (text != null && !text.isEmpty()) {
            data.putAll(JSON.parseObject(text));
        }
        data.putAll(values);
        task.set("data", JSON.toJSONString(data));
        DataStore.save(task);
    }
}
