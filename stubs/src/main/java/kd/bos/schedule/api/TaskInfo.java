/*
 * Stand-in for the host platform's schedule task: its id and the custom data (JSON text) that the
 * running task reports, its progress (0-100) and whether it has ended.
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;

    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    private int progress;

    private boolean taskEnd;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
