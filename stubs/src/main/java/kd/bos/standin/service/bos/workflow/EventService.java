/*
 * Stand-in for the host platform's business-event service: an event ("<form id>.<operation>") goes
 * to the services that subscribe to it. The subscriptions are host metadata, here store rows of
 * evt_subscription: {"event": "im_transinbill.audit", "service": "<class of the project>"}; each
 * subscriber's handle(businessPkIds, bizOperation, bizEntityKey) gets the event's variables.
 */
package kd.bos.standin.service.bos.workflow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class EventService {

    /** Hands the event to its subscribers; returns how many there were. */
    public int triggerEventSubscribe(String eventNumber, Object variables) {
        Map<?, ?> values = variables instanceof Map ? (Map<?, ?>) variables : Map.of();
        List<Object> pkIds = new ArrayList<>(values.get("businessPkIds") instanceof List ? (List<?>) values.get("businessPkIds") : List.of());
        int count = 0;
        for (DynamicObject subscription : new ArrayList<>(DataStore.all("evt_subscription"))) {
            if (!eventNumber.equals(subscription.getString("event"))) {
                continue;
            }
            try {
                Class<?> type = Class.forName(subscription.getString("service"));
                Method handle = type.getMethod("handle", List.class, String.class, String.class);
                handle.invoke(type.getDeclaredConstructor().newInstance(), pkIds, values.get("bizOperation"), values.get("bizEntityKey"));
                count++;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot run subscriber " + subscription.getString("service"), e);
            }
        }
        return count;
    }
}
