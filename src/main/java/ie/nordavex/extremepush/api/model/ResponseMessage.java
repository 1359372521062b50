package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/* The server's answer to events and location/beacon hits: {"messages":[<message>...]} */
public class ResponseMessage {

    /**
     * Starts empty rather than null.
     */
    public ArrayList<Message> messages = new ArrayList<>();

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
