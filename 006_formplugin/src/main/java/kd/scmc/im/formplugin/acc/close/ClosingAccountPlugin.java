/*
 * Runs a progress form that splits the selected rows into chunks, dispatches one realtime
 * scheduled task per chunk, and polls the scheduler on each progress-bar tick until every task has
 * ended. All state between ticks lives in the page cache as JSON: the selected rows, the
 * rows-per-task setting, the dispatched task ids, their JobFormInfo, the ended tasks and a started
 * flag. The first onProgress tick calls dispatchTask. Later ticks collect ended tasks and update
 * the counters and percent, and once all tasks have ended they merge the tasks' return data to the
 * parent and close. Confirming the cancel button instead closes the form and registers the tasks
 * for background monitoring.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Progress form that dispatches the closing account tasks and tracks their progress.
 */
public class ClosingAccountPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Custom-parameter and page-cache key that getTaskId reads a task id from.
	 */
	public static final String CACHEKEY_TASKID = "closeaccount_taskid";
    /**
     * Key of the progress bar control whose ticks drive onProgress.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Control key of the button that offers to move the closing into the background;
     * registerListener adds a click listener on it.
     */
    private static final String TO_BACKGROUND = "btncancel";
    /**
     * Callback id that ties the confirmation box opened in click to confirmToBackGround.
     */
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    /**
     * Page-cache key of the flag telling onProgress whether its first tick has already run.
     */
    private static final String CACHEKEY_ISSTART = "isstart";

    /**
     * Control keys of the two labels showing the total and completed row counts; KEY_COMPLETE is
     * also the key read from each task's data.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";

	private static Log log = LogFactory.getLog(ClosingAccountPlugin.class);

    private boolean canClose = false;
	
	/**
	 * Registers this plugin as the progress listener, so each bar tick calls onProgress.
	 */
	@Override
	public void initialize() {

        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
		
    }
	
	@Override
	public void registerListener(EventObject e) {
	    super.registerListener(e);
	    this.addClickListeners(new String[]{TO_BACKGROUND});
	}
	
    /**
     * Caches the selected rows and the rows-per-task setting before any tick, since dispatchTask
     * and dealProcessDetial read both from the page cache. A missing selectRows parameter becomes
     * an empty list, which leads dispatchTask to dispatch nothing and later ticks to return at
     * once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        List<Integer> selectRowList = customParams.get("selectRows")==null?new ArrayList<>(1):(List)customParams.get("selectRows");

        this.getView().getPageCache().put("selectRows", SerializationUtils.toJsonString(selectRowList));

        // number of rows handled by a single task
        DynamicObject acctTaskConf = BusinessDataServiceHelper.loadSingle("im_closeacct_taskconf",
                "execrowspertask", new QFilter("number", "=",
                        "im_closeacct_execrows").toArray());
        // Cached as a string; dispatchTask parses it back with Integer.parseInt, so the configured
        // value must print as a plain integer.
        Object execRowsPerTask = acctTaskConf.get("execrowspertask");
        this.getView().getPageCache().put("execrowspertask",execRowsPerTask.toString());
    }

    /**
     * Starts the bar. If start throws, the bar is set to 100 with a message, and the error
     * notification shows a business exception's own text or a generic message otherwise.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        try{
            progressBar.start();
        }catch (Throwable ex){
            progressBar.setPercent(100, ResManager.loadKDString("\u5f02\u5e38\u4e2d\u65ad", "ClosingAccountPlugin_0",
                    "scmc-im-formplugin", new Object[] {}));
            String errMsg = ex instanceof KDBizException ? ex.getMessage() :ResManager.loadKDString("\u5173\u8d26\u8fc7\u7a0b\u4e2d\u5931\u8d25\u3002", "ClosingAccountPlugin_1",
                    "scmc-im-formplugin", new Object[] {});
            this.getView().showErrorNotification(errMsg);

        }

        // When a task id is known, the bar resumes from the scheduler's progress, capped at 99 so
        // that a reported 100 shows as 99 and only onProgress finishing all tasks reaches 100.
        String taskId = this.getTaskId();
        if(StringUtils.isNotBlank(taskId)){
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if(progress >= 100){
                progress = 99;
            }
            progressBar.setPercent(progress);
        }

    }
	
    // task id from the show parameters, otherwise from the page cache
    private String getTaskId() {
        // containsKey is checked rather than the value, so a present key with a null value returns
        // null without falling back to the cache.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return this.getPageCache().get(CACHEKEY_TASKID);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the background button is handled; other control keys fall through the switch.
        String controlKey = ((Control)evt.getSource()).getKey();
        switch (controlKey){
            case TO_BACKGROUND:
                // The actual hand-over waits for the user's answer, which arrives in
                // confirmCallBack under CONFIRMED_TOBACKGROUND.
                this.getView().showConfirm(ResManager.loadKDString("\u60a8\u786e\u8ba4\u8981\u628a\u5173\u8d26\u8f6c\u4e3a\u540e\u53f0\u6267\u884c?", "ClosingAccountPlugin_2",
                                "scmc-im-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxEvent) {
        super.confirmCallBack(messageBoxEvent);
        String callBackId = messageBoxEvent.getCallBackId();
        switch (callBackId){
            case CONFIRMED_TOBACKGROUND:
                this.confirmToBackGround(messageBoxEvent);
                break;
        }
    }


    /**
     * Only a Yes result moves the work to the background; Cancel leaves the form and its polling
     * running.
     */
    private void  confirmToBackGround(MessageBoxClosedEvent messageBoxEvent){
        if (messageBoxEvent.getResult() == MessageBoxResult.Yes) {
            toBackground();
        }
    }

    // closes the form and hands the running tasks over to background monitoring
    private void toBackground() {
        // The view is closed first, and the page cache is still read afterwards; with no
        // dispatched task ids there is nothing to hand over.
        this.closeForm();
        String taskIdList = this.getView().getPageCache().get("taskIdList");
        if(taskIdList == null || StringUtils.isEmpty(taskIdList)){
            return ;
        }
        // Task ids and JobFormInfo come back from JSON, so each JobFormInfo arrives as a map and
        // must be rebuilt by getJobFormInfo.
        List<String> taskIds = (List)SerializationUtils.fromJsonString(taskIdList,List.class);
        String jobFormInfoStr = this.getView().getPageCache().get("jobFormInfo");
        Map<String,Object> jobFormInfoMap = (Map)SerializationUtils.fromJsonString(jobFormInfoStr,Map.class);
        for (String taskId : taskIds) {
            if (StringUtils.isBlank(taskId)) {
                continue;
            }
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // Tasks the client proxy already tracks are skipped, so a task is not registered
            // twice.
            if (TaskClientProxy.isExistTask(taskId)) {
                continue;
            }
            Object jobFormObj = jobFormInfoMap.get(taskId);
            JobFormInfo jobFormInfo = null;
            if(jobFormObj instanceof LinkedHashMap) {
                jobFormInfo = this.getJobFormInfo((LinkedHashMap) jobFormObj);
            }

            if(jobFormInfo == null){
                continue;
            }

            // Each remaining task gets a client-proxy entry and its own subscriber run on a thread
            // pool under a name that includes the task id.
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
                    taskId);
            ThreadPools.executeOnce("accttask-background-monitor" + taskId, subscriber);
        }
    }


    /**
     * Rebuilds a JobFormInfo from its cached JSON map. Only params, name and number are taken from
     * the cache; type, user, language, routing, task class, app and concurrency get the same fixed
     * values dispatchTask uses, and a timeout of 300 is added. Returns null when the map or its
     * jobInfo entry is missing, which makes toBackground skip that task.
     */
    private JobFormInfo getJobFormInfo(LinkedHashMap jobFormObj){
        if(jobFormObj == null || jobFormObj.get("jobInfo") == null){
            return null;
        }

        LinkedHashMap jobInfoMap = (LinkedHashMap) jobFormObj.get("jobInfo");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setParams((Map) jobInfoMap.get("params"));
        jobInfo.setName((String) jobInfoMap.get("name"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
        jobInfo.setTaskClassname("kd.scmc.im.formplugin.acc.close.CloseAccountTask");
        jobInfo.setAppId("im");
        jobInfo.setRunConcurrently(true);
        jobInfo.setNumber((String)jobInfoMap.get("number"));

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setTimeout(300);
        // Same callback class and action id as dispatchTask, so ClosingAcctCallBack handles the
        // task's end the same way.
        CloseCallBack closeCallBack = new CloseCallBack("kd.scmc.im.formplugin.acc.close.ClosingAcctCallBack",
                "taskclosecallback");
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * Marks the form closable, sets the progress page id of getTaskId's task to an empty string,
     * and closes the view; used both when all tasks end and when moving to the background.
     */
    private void closeForm() {
        this.canClose = true;
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }
	
    /**
     * Called on each bar tick. The started flag is read before it is set, so only the very first
     * tick with no cached task ids dispatches; afterwards an empty task list means nothing was
     * dispatched, and every tick returns at once.
     */
    public void onProgress(ProgressEvent e) {
        boolean start = this.isStart();
        this.setStart(true);

        String taskIdList = this.getView().getPageCache().get("taskIdList");
        List<String> taskIds ;
        if(taskIdList == null || StringUtils.isEmpty(taskIdList)){
            taskIds = new ArrayList<>(64);
        }else{
            taskIds = (List)SerializationUtils.fromJsonString(taskIdList,List.class);
        }

        // first tick: split the selected rows into tasks and dispatch them
        if (!start && taskIds.isEmpty()){
            dispatchTask( taskIds);
            log.info("\u5206\u53d1\u4efb\u52a1\uff1ataskId\u96c6\u5408={}",taskIds);
            return;
        }

        if (taskIds.isEmpty()){
            return;
        }

        // Ended tasks accumulate across ticks under taskInfoMap, keyed by task id, so each task is
        // queried only until it is seen ended.
        String completedTaskStr = this.getView().getPageCache().get("taskInfoMap");
        Map<String,Object> completedTaskInfoMap;
        if(completedTaskStr == null || StringUtils.isEmpty(completedTaskStr)){
            completedTaskInfoMap = new HashMap<>( 64);
        }else{
            completedTaskInfoMap = (Map)SerializationUtils.fromJsonString(completedTaskStr,Map.class);
        }

        // all tasks have ended: return the merged data to the parent and close
        if ( completedTaskInfoMap.keySet().containsAll(taskIds)){
            processReturnData(completedTaskInfoMap);
            e.setProgress(100);
            this.stopBar();
            this.closeForm();
            return ;
        }

        for(String taskId : taskIds){
            if (completedTaskInfoMap.containsKey(taskId)){
                continue;
            }
            // Only tasks not yet recorded are queried; an ended task is stored under its own id,
            // which containsAll compares with the dispatched ids.
            TaskInfo taskInfo =ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()){
                completedTaskInfoMap.put(taskInfo.getId(), taskInfo);
            }
        }

        // Saved before updating the counters, so the next tick starts from this tick's findings.
        this.getView().getPageCache().put("taskInfoMap",SerializationUtils.toJsonString(completedTaskInfoMap));
        dealProcessDetial(e,completedTaskInfoMap);
    }

    /**
     * Merges the "returndata" of all ended tasks and returns it to the parent view.
     * @param completedTaskInfoMap
     */
    private void processReturnData(Map<String,Object> completedTaskInfoMap){
        Map<String,Object> result = new HashMap<>(4);

        Map<String,Object> returnData = new HashMap<>( completedTaskInfoMap.size());

        for(Map.Entry<String,Object> taskInfoEntry : completedTaskInfoMap.entrySet()){
            Object taskInfoVal = taskInfoEntry.getValue();
            String strData = null;
            if (taskInfoVal instanceof TaskInfo){
                TaskInfo taskInfo = (TaskInfo)taskInfoVal;
                strData = taskInfo.getData();
            }else if (taskInfoVal instanceof LinkedHashMap){
                LinkedHashMap taskInfoMap = (LinkedHashMap)taskInfoVal;
                strData = taskInfoMap.get("data")==null?null:(String)taskInfoMap.get("data");
            }

            if( StringUtils.isBlank(strData)){
                continue;
            }

            Map<String,Object> taskData = (Map)SerializationUtils.fromJsonString(strData,Map.class);
            if(taskData.containsKey("returndata")){
                LinkedHashMap data = (LinkedHashMap)taskData.get("returndata");
                returnData.putAll(data);
            }
        }

        result.put("returndata",returnData);

        // The parent receives a map with a single returndata entry.
        this.getView().returnDataToParent(result);
    }

    /**
     * Sums the complete count each ended task reports in its data, shows it next to the total of
     * selected rows, and sets the bar to the completed share of the selection.
     */
    private void dealProcessDetial(ProgressEvent e,Map<String,Object> completedTaskInfoMap){
        // sum of completed rows reported by the ended tasks
        int completeCounter = 0;
        for(Map.Entry<String,Object> taskInfoEntry : completedTaskInfoMap.entrySet()){
            Object taskInfoVal = taskInfoEntry.getValue();
            String strData = null;
            if (taskInfoVal instanceof TaskInfo){
                TaskInfo taskInfo = (TaskInfo)taskInfoVal;
                strData = taskInfo.getData();
            }else if (taskInfoVal instanceof LinkedHashMap){
                LinkedHashMap taskInfoMap = (LinkedHashMap)taskInfoVal;
                strData = taskInfoMap.get("data")==null?null:(String)taskInfoMap.get("data");
            }

            if( StringUtils.isBlank(strData)){
                continue;
            }

            Map<String,Object> data = (Map)SerializationUtils.fromJsonString(strData,Map.class);
            if(data.containsKey(KEY_COMPLETE)){
                // The value is parsed from its string form, so it must print as a whole number.
                completeCounter += Integer.parseInt(String.valueOf(data.get(KEY_COMPLETE)));
            }
        }

        String selectRowsString = this.getView().getPageCache().get("selectRows");
        List<Integer> selectList = (List)SerializationUtils.fromJsonString(selectRowsString,List.class);

        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(selectList.size()));

        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(completeCounter));

        // stays below 100 until every task has ended
        int process = completeCounter * 100/selectList.size();
        if (process>= 100){
            process = 99;
        }

        e.setProgress(process);
    }
	/**
	 * Splits the selected rows into chunks of the configured size and dispatches one task per chunk.
	 * @param taskIds
	 */
    private void dispatchTask(List<String> taskIds){
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String selectRowsString = this.getView().getPageCache().get("selectRows");
        String execRowsPerTask = this.getView().getPageCache().get("execrowspertask");

        List<Integer> selectList = (List)SerializationUtils.fromJsonString(selectRowsString,List.class);

        int[] selectRows = Arrays.stream(selectList.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();

        int rowsLimitPerTask = Integer.parseInt(execRowsPerTask);

        Map<String,JobFormInfo> taskIdToJobFom = new HashMap<>( selectRows.length*2);

        int index = 0;
        // Chunks cover positions i up to i+rowsLimitPerTask, clipped to the end; e.g. 25 rows with
        // 10 per task give positions 0-9, 10-19 and 20-24, dispatched as SCMC_IM_ASYNC_CLOSEACCT_1
        // to _3.
        for ( int i = 0; i < selectRows.length; i += rowsLimitPerTask){
            index ++;

            Map<String,Object> params =new HashMap<>();
            int end = Math.min(i + rowsLimitPerTask, selectRows.length);
            int[] currentExecRows = Arrays.copyOfRange(selectRows, i, end);
            Map<String,Object> param = new HashMap(8);
            // Every task receives all of the form's custom parameters, with selectRows and
            // successRows both replaced by the JSON list of its own chunk.
            param.putAll(customParams);

            String selectRowStr=  SerializationUtils.toJsonString(Arrays.stream(currentExecRows).boxed().collect(Collectors.toList()));
            param.put("selectRows",selectRowStr);
            param.put("successRows",selectRowStr);
            params.put("customParams",param);

            JobInfo jobInfo = new JobInfo();
            jobInfo.setParams(params);

            // The job name depends on the itemKey parameter: one resource string for the
            // asynccloseaccountbtn key and another for any other value.
            if("asynccloseaccountbtn".equals(customParams.get("itemKey"))){
                jobInfo.setName(ResManager.loadKDString("\u5173\u8d26", "imCloseaccount_1",
                        "scmc-im-formplugin", new Object[] {}));
            }else{
                jobInfo.setName(ResManager.loadKDString("\u53cd\u5173\u8d26", "imCloseaccount_4",
                        "scmc-im-formplugin", new Object[] {}));
            }

            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
            jobInfo.setAppId("im");
            jobInfo.setTaskClassname("kd.scmc.im.formplugin.acc.close.CloseAccountTask");
            jobInfo.setRunConcurrently(true);
            jobInfo.setNumber("SCMC_IM_ASYNC_CLOSEACCT_"+index);

            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
            jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());

            CloseCallBack closeCallBack = new CloseCallBack("kd.scmc.im.formplugin.acc.close.ClosingAcctCallBack",
                    "taskclosecallback");
            jobFormInfo.setCloseCallBack(closeCallBack);

            // The task id returned by the scheduler is appended to the caller's list, which
            // onProgress then logs, and is mapped to its JobFormInfo for toBackground.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            taskIds.add(taskId);
            taskIdToJobFom.put(taskId,jobFormInfo);
        }
        // Both are cached once, after all dispatches; later ticks read taskIdList, and
        // toBackground reads both.
        this.getView().getPageCache().put("jobFormInfo",SerializationUtils.toJsonString(taskIdToJobFom));
        this.getView().getPageCache().put("taskIdList",SerializationUtils.toJsonString(taskIds));
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(selectList.size()));

        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText("0");
    }

    /**
     * Stops the progress bar once onProgress has seen all tasks end.
     */
    private void stopBar() {

        ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
        bar.stop();

    }

    /**
     * A missing or blank cache entry counts as not started.
     */
    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

}
