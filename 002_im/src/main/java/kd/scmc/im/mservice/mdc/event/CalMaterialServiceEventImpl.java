/*
 * Handles a material-calculation business event. The inherited fields (order ID sets, mode type
 * and flags) are logged and passed to CalMaterialServiceOp, which runs the calculation. For an
 * audit whose iscloseorder is "1", or for any shut operation, it then publishes a closeMftOrder
 * event. That event carries a JSON payload with the entry IDs, the mode, the page, both flags and
 * appId "im".
 */
package kd.scmc.im.mservice.mdc.event;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.mservice.api.mdc.event.CalMaterialServiceEvent;

public class CalMaterialServiceEventImpl extends CalMaterialServiceEvent {
    private static final Log logger = LogFactory.getLog(CalMaterialServiceEventImpl.class);
    @Override
    public Object handleEvent(KDBizEvent e) {
        // The inherited fields logged and used below are read only after this call.
        super.handleEvent(e);
        logger.info("初始化参数：manuentryid:" + manuEntryidSet);
        logger.info("初始化参数：manuid:" + manuidSet);
        logger.info("初始化参数：modetype:" + modetype);
        logger.info("初始化参数：iscloseorder:" + iscloseorder);
        logger.info("初始化参数//手工关闭1  自动0：isautoflag:" + isautoflag);
        logger.info("初始化参数：isautocal:" + isautocal + "-----operate:" + operate);

        // isautocal is passed as the constructor's fourth argument, where only the value "0" turns
        // auto mode off.
        CalMaterialServiceOp calmaterialserviceop = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype,
                isautocal);
        calmaterialserviceop.invoke();
        // Operation names are compared ignoring case. For example, "AUDIT" with iscloseorder "1"
        // publishes, while "audit" with "0" does not. "shut" publishes whatever iscloseorder
        // holds. The calculation above has already run in every case.
        if(("audit".equalsIgnoreCase(operate) && "1".equals(iscloseorder)) || "shut".equalsIgnoreCase(operate)) {
            Map<String,Object> calparam = new HashMap<String,Object>(20);
            calparam.put("orderentryids",manuEntryidSet);
            calparam.put("modetype",modetype);
            calparam.put("pageId",pageId);
            calparam.put("iscloseorder",iscloseorder);
            calparam.put("isautoflag",isautoflag);
            calparam.put("appId", "im");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("closeMftOrder",jsonString);
        }
        // Returns the event's own ID, not any calculation result.
        return e.getEventId();
    }
}
