/*
 * Stand-in for the host platform's business event: what the event service hands a subscriber,
 * the event's id, its number and its variables (a JSON text). Made by the caller here, e.g. the
 * launcher's call kind {"new": "kd.bos.bec.model.KDBizEvent", "args": [1, "calMaterial", "{...}"]}.
 */
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;

    private final String eventNumber;

    private final String variables;

    public KDBizEvent(Long eventId, String eventNumber, String variables) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getVariables() {
        return variables;
    }
}
