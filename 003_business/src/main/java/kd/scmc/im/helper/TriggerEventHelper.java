package kd.scmc.im.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * 单据操作事件触发: after an operation on inventory bills, fires the business event
 * "&lt;form id&gt;.&lt;operation&gt;" with the bill ids, so that its subscribers (write-off on audit,
 * transfer-order completion on transfer-in audit...) run.
 */
public class TriggerEventHelper {

    /**
     * Fires the operation's event for the bills; no bills, no event.
     *
     * @param bills the bills the operation ran on
     * @param op the operation key (audit, unaudit, submit, unsubmit)
     * @param formId the bills' entity number
     * @param option the operation's option; its variables go with the event
     */
    public void triggerEventByOp(DynamicObject[] bills, String op, String formId, OperateOption option) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> pkIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // The ids keep the bills' order.
            pkIds.add(bill.getPkValue());
        }
        JSONObject variables = new JSONObject();
        variables.put("businessPkIds", pkIds);
        variables.put("bizOperation", op);
        variables.put("bizEntityKey", formId);
        // Option variables go along only when there are some, so subscribers see no option key
        // rather than an empty one.
        if (option != null && !option.getVariables().isEmpty()) {
            variables.put("option", option.getVariables());
        }
        // Subscribers match on this exact "formId.op" name; a different form id or op key reaches
        // other subscriptions.
        EventServiceHelper.triggerEventSubscribe(formId + "." + op, variables.toJSONString());
    }
}
