package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/* A page of the inbox, as the server answers getInboxList ({"messages":[<message>...]}) and as it is posted on the
   event bus */
public class EventsInboxListWrapper {

    /**
     * Has no initializer, so it stays null until something assigns it.
     */
    public ArrayList<Message> messages;
}
