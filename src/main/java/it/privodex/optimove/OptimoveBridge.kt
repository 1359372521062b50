/*
 * Exposes push-message, FCM token, customer, screen and event entry points as an object whose
 * bodies do nothing, so callers compile and run without any tracking side effects.
 */
package it.privodex.optimove

import android.app.Application
import android.content.Context
import com.google.firebase.messaging.RemoteMessage

// All tracking calls are no-ops.
object OptimoveBridge {

    private const val TAG = "OPTIMOVE"

    fun initialize(application: Application) {}

    fun handleRemoteMessage(context: Context, remoteMessage: RemoteMessage): Boolean = false

    fun storeFcmToken(token: String) {}

    fun trackingCustomer(customerId: String, userEmail: String = "") {}

    fun trackingScreenVisit(currentScene: String, sceneCategory: String = "") {}

    fun reportEvent(params: Map<String, Any>, eventName: String) {}

    fun requestDeviceToken() {}
}
