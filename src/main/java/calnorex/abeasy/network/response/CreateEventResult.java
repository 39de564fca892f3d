/*
 * CreateEvent response that adds the created event, read from the key event.
 */
package calnorex.abeasy.network.response;

import calnorex.abeasy.model.Event;

public class CreateEventResult extends BaseResult {
    private Event event;

    public Event getEvent() {
        return event;
    }
}
