/*
 * Tracks live and visible activities in two lists and turns per-activity lifecycle calls into
 * app-wide events for registered listeners. onCreate and onStart fire start or foreground only
 * when their list is empty before adding. onStop and onDestroy fire background or stop only when
 * their list is empty after removing. Each call must be paired with its counterpart for the same
 * activity, because the lists keep duplicates and remove deletes one occurrence.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ApplicationStateObserver {

    // Singleton
    private static ApplicationStateObserver instance = null;

    /**
     * Activities passed to onCreate and not yet to onDestroy.
     */
    private List<Activity> activities;
    /**
     * Activities passed to onStart and not yet to onStop. When A stops after B has started, the
     * list goes [A] to [A, B] to [B], so no background event fires.
     */
    private List<Activity> foregroundActivities;

    private List<ApplicationStateListener> listeners;

    private ApplicationStateObserver() {
        this.activities = new ArrayList<>();
        this.foregroundActivities = new ArrayList<>();
        this.listeners = new ArrayList<>();
    }

    public static ApplicationStateObserver getInstance() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new ApplicationStateObserver();
        }
        return instance;
    }

    /**
     * Adds the specified as a listener to application state changes events.
     *
     * @param listener to be notified of application state changes.
     */
    public void addListener(final ApplicationStateListener listener) {
        listeners.add(listener);
    }

    public void onCreate(final Activity activity) {
        if (this.activities.isEmpty()) {
            try {
                if (null != listeners) {
                    // Iterating over a copy lets a listener add listeners during its callback
                    // without disturbing this loop.
                    for (final ApplicationStateListener listener : new ArrayList<>(listeners)) {
                        if (listener != null) {
                            listener.onApplicationStart(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignore) {
            }
        }
        this.activities.add(activity);
    }

    public void onStart(final Activity activity) {
        if (this.foregroundActivities.isEmpty()) {
            try {
                if (null != listeners) {
                    for (final ApplicationStateListener listener : new ArrayList<>(listeners)) {
                        if (listener != null) {
                            listener.onApplicationForeground(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignore) {
            }
        }
        this.foregroundActivities.add(activity);
    }

    public void onStop(final Activity activity) {
        this.foregroundActivities.remove(activity);
        // Checked even when the activity was not in the list, so a stray onStop with nothing
        // visible fires background again.
        if (foregroundActivities.isEmpty()) {
            try {
                if (null != listeners) {
                    for (final ApplicationStateListener listener : new ArrayList<>(listeners)) {
                        if (listener != null) {
                            listener.onApplicationBackground(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignore) {
            }
        }
    }

    public void onDestroy(final Activity activity) {
        this.activities.remove(activity);
        if (this.activities.isEmpty()) {
            try {
                if (null != listeners) {
                    for (final ApplicationStateListener listener : new ArrayList<>(listeners)) {
                        if (listener != null) {
                            listener.onApplicationStop(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignore) {
            }

        }
    }

    /**
     * Interface definition for a callback to be invoked on specific events in application's lifecycle.
     */
    public interface ApplicationStateListener {

        /**
         * Fired when the first activity is created while none are tracked, before it is added.
         */
        void onApplicationStart(final Activity activity);

        void onApplicationForeground(final Activity activity);

        void onApplicationBackground(final Activity activity);

        void onApplicationStop(final Activity activity);
    }
}
