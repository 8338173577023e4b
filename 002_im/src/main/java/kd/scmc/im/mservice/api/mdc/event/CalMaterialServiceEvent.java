/*
 * Unpacks a business event's JSON variables into protected fields that callers or subclasses read
 * afterwards. The order and order-entry ids become string sets, the order mode defaults to an
 * empty string, the flag strings stay null when absent, and the event id is returned.
 */
package kd.scmc.im.mservice.api.mdc.event;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.KDBizEvent;

/**
 * 物料齐套计算业务事件：解析事件变量为订单、分录、订单模式等参数。
 */
public class CalMaterialServiceEvent {

    /** 订单id（变量 manuid）。 */
    protected Set<String> manuidSet = new HashSet<>(20);

    /** 订单分录id（变量 manuentryid）。 */
    protected Set<String> manuEntryidSet = new HashSet<>(20);

    /** 订单模式：1 生产，2 委外，7 维修（变量 modetype）。 */
    protected String modetype = "";

    /** 审核后是否关闭订单，"1" 关闭（变量 iscloseorder）。 */
    protected String iscloseorder;

    /** 手工关闭 1，自动 0（变量 isautoflag）。 */
    protected String isautoflag;

    /** 是否自动计算，"0" 为否（变量 isautocal）。 */
    protected String isautocal;

    /** 触发事件的操作（变量 operate）。 */
    protected String operate;

    /** 发起页面id（变量 pageId）。 */
    protected String pageId;

    /**
     * 解析事件变量到字段。
     * @param e 业务事件
     * @return 事件id
     */
    public Object handleEvent(KDBizEvent e) {
        // A null variables string yields an empty object, so every field is reset: both sets
        // become empty and the flags become null.
        JSONObject variables = e.getVariables() == null ? new JSONObject() : JSON.parseObject(e.getVariables());
        manuidSet = toSet(variables.getJSONArray("manuid"));
        manuEntryidSet = toSet(variables.getJSONArray("manuentryid"));
        modetype = variables.getString("modetype") == null ? "" : variables.getString("modetype");
        iscloseorder = variables.getString("iscloseorder");
        isautoflag = variables.getString("isautoflag");
        isautocal = variables.getString("isautocal");
        operate = variables.getString("operate");
        pageId = variables.getString("pageId");
        return e.getEventId();
    }

    private static Set<String> toSet(JSONArray ids) {
        Set<String> set = new HashSet<>(20);
        if (ids != null) {
            for (Object id : ids) {
                // String.valueOf lets numeric and text ids compare alike, so 123 and "123"
                // collapse to one entry; a null element becomes the text "null".
                set.add(String.valueOf(id));
            }
        }
        return set;
    }
}
