/*
 * Handles the close callback of a finished closing-account task. It reads the task id from the
 * returned taskinfo JSON, queries the scheduler for the task's current data, and copies that
 * data's returndata into the view's model. The returndata maps a row index to field keys and
 * values, and each value is written with setValue on that row.
 */
package kd.scmc.im.formplugin.acc.close;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Writes the data returned by a finished closing account task back to the view's model.
 */
public class ClosingAcctCallBack implements ICloseCallBack {
	
	/**
	 * Returns without changes on missing return data, blank taskinfo, a null action id or any
	 * action id other than taskclosecallback.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		Object dataObj = e.getReturnData();
        if (dataObj == null) {
            return;
        }
        Map<String,String> returnData = (Map<String, String>) e.getReturnData();
        if(returnData.containsKey("taskinfo")){
            String str = returnData.get("taskinfo");
            if(StringUtils.isBlank(str)){
                return ;
            }
            TaskInfo taskInfo =  (TaskInfo)SerializationUtils.fromJsonString(str, TaskInfo.class);
            // The deserialized TaskInfo is used only for its id; the fresh query supplies the data
            // that is written back.
            taskInfo = ScheduleServiceHelper.queryTask(taskInfo.getId());
            Map<String,Object> taskCustData = this.getTaskCustData(taskInfo);
            String actionId = e.getActionId();
            if(actionId == null || returnData == null){
                return;
            }

            if ("taskclosecallback".equals(actionId)) {
                LinkedHashMap data = (LinkedHashMap)taskCustData.get("returndata");
                if (data == null){
                    return;
                }

                // row index -> (field key -> value)
                IDataModel model = e.getView().getModel();
                for(Object entry : data.entrySet()){
                    if(entry == null){
                        continue;
                    }

                    Map.Entry mapEntry = (Map.Entry)entry;
                    Object index = mapEntry.getKey();
                    LinkedHashMap value = (LinkedHashMap)mapEntry.getValue();
                    for(Object subEntry: value.entrySet()){
                        Map.Entry subMapEntry = (Map.Entry)subEntry;
                        Object key = subMapEntry.getKey();
                        Object value1 = subMapEntry.getValue();
                        // Row indexes arrive as map keys, so they are parsed from their string
                        // form.
                        model.setValue((String)key,value1,Integer.parseInt(index.toString()));
                    }
                }
            }

        }
	}

    /**
     * Blank task data yields an empty map, so the returndata lookup gives null and closedCallBack
     * returns.
     */
    private Map<String,Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map) SerializationUtils.fromJsonString(strData, Map.class);
    }

	
}
