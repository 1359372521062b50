package ie.nordavex.extremepush.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ie.nordavex.extremepush.PushConnector;

/**
 * A {@link BroadcastReceiver} that restores the push connector when a beacon {@link Intent} is received.
 */
public class XPBeaconReceiver extends BroadcastReceiver {

    /**
     * Restores the push connector on every broadcast; the intent's contents are not read.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PushConnector.Builder.restore(context);
    }
}
