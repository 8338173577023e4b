/*
 * Stand-in for the host platform's business-event service: firing an event hands its number and
 * variables (JSON) to the event's subscribers. Here the event is recorded like a call to another
 * application (printed under "calls"), as bos.workflow.eventService triggerEventSubscribe.
 */
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Services;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Services.invoke("bos", "workflow", "eventService", "triggerEventSubscribe", eventNumber, JSON.parse(variables));
    }
}
