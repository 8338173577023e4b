/*
 * Stand-in for the host platform's scheduled job: its name, kind, task definition, the task class
 * of an application that runs it and the parameters it gets; who runs it in which language, how
 * its tasks route, whether they may run side by side, and its number.
 */
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobInfo {

    private String name;

    private JobType jobType;

    private String taskDefineId;

    private String appId;

    private String taskClassname;

    private Map<String, Object> params = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private long runByUserId;

    private kd.bos.lang.Lang runByLang;

    private RouteMode routeMode;

    private boolean runConcurrently;

    private String number;

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(kd.bos.lang.Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setRouteMode(RouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
