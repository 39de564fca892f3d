/*
 * Join-event response that adds the attendee Gson reads from the key attendee.
 */
package calnorex.abeasy.network.response;

import calnorex.abeasy.model.Attendee;

public class AttendeeByUserAndEventResult extends BaseResult {
    private Attendee attendee;

    public Attendee getAttendee() {
        return attendee;
    }
}
