/*
 * Stand-in for the host platform's job dispatcher. The task classes run in another application
 * (cost accounting) that the stand-in does not have, so a dispatched job is recorded among the
 * calls to other applications (service bos.schedule.JobClient, method dispatch) with what it
 * carries, and the launcher prints it.
 */
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Services;

public class JobClient {

    public static void dispatch(JobInfo job) {
        Map<String, Object> carried = new LinkedHashMap<>();
        carried.put("name", job.getName());
        carried.put("jobType", String.valueOf(job.getJobType()));
        carried.put("taskDefineId", job.getTaskDefineId());
        carried.put("appId", job.getAppId());
        carried.put("taskClassname", job.getTaskClassname());
        carried.put("params", job.getParams());
        Services.invoke("bos", "schedule", "JobClient", "dispatch", carried);
    }
}
