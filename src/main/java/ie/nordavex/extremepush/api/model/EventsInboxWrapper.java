package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/* The inbox, as the server answers getInbox ({"inbox":[<message>...],"badge":n}) and as it is posted on the event bus */
public class EventsInboxWrapper {

    /**
     * Has no initializer, so it stays null until something assigns it.
     */
    public ArrayList<Message> inbox;
    public int badge;
}
