/*
 * Stand-in for the supply-chain base application's reading of what the field-picking page
 * returned: the nodes picked ({id, text}), from a JSON text or a list.
 */
package kd.scmc.sbs.common.util;

import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

public class ColsTreeUtil {

    /** The nodes picked, or null when the page closed without any. */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        if (data instanceof String && !((String) data).isEmpty()) {
            return JSON.parseArray((String) data);
        }
        if (data instanceof Collection) {
            return new JSONArray(new java.util.ArrayList<>((Collection<?>) data));
        }
        return null;
    }
}
