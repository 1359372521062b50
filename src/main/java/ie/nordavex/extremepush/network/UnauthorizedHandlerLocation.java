/*
 * Extends UnauthorizedHandler with what a location or beacon call reported, for the
 * re-registration log line. Three public constructors cover a location with an action, a beacon,
 * and a location alone, and each funnels into one private constructor that leaves the unused
 * fields null. describe builds its text from whichever fields are set.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.beacons.BeaconData;

/**
 * UnauthorizedHandler for the location and beacon calls; it also knows what the call reported,
 * for the log.
 */
public class UnauthorizedHandlerLocation extends UnauthorizedHandler {

    private final String mName;
    private final String mAction;
    private final Location mLocation;
    private final BeaconData mBeacon;

    /**
     * The public constructors take their arguments in different orders; the private one fixes the
     * order as name, action, location, beacon.
     */
    public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, Location location, String action, String name) {
        this(context, handler, name, action, location, null);
    }

    public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, BeaconData beacon, String name) {
        this(context, handler, name, null, null, beacon);
    }

    public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, String name, Location location) {
        this(context, handler, name, null, location, null);
    }

    /**
     * All fields are final, so the description is fixed at construction.
     */
    private UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, String name, String action,
                                        Location location, BeaconData beacon) {
        super(context, handler);
        mName = name;
        mAction = action;
        mLocation = location;
        mBeacon = beacon;
    }

    @Override
    protected String describe() {
        // Only non-null parts are appended. For example, name "beaconHit" with beacon uuid U,
        // major 1 and minor 2 gives "beaconHit beacon U 1/2", and a location without an action
        // adds only " at lat,lng".
        StringBuilder description = new StringBuilder(mName);
        if (mAction != null) {
            description.append(" action ").append(mAction);
        }
        if (mLocation != null) {
            description.append(" at ").append(mLocation.getLatitude()).append(",").append(mLocation.getLongitude());
        }
        if (mBeacon != null) {
            description.append(" beacon ").append(mBeacon.uuid).append(" ").append(mBeacon.major).append("/").append(mBeacon.minor);
        }
        return description.toString();
    }
}
