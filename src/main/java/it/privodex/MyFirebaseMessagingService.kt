/*
 * Receives Firebase Cloud Messaging traffic for the app. Each incoming message is offered to
 * OptimoveBridge first. Only messages it declines become a local notification, whose tap opens
 * MainActivity with the url_android and action extras that MainActivity loads. New registration
 * tokens are forwarded to OptimoveBridge.
 */
package it.privodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.privodex.optimove.OptimoveBridge

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Holds the url of the most recent message that carried data; it is not reset for messages
     * without data.
     */
    var urlNotifica: String? = null
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // First, let Optimove handle the message if it's an Optimove message
        super.onMessageReceived(remoteMessage)
        val wasHandledByOptimove =
            OptimoveBridge.handleRemoteMessage(this, remoteMessage)
        Log.d("OPTIMOVE", "wasHandledByOptimove=" + wasHandledByOptimove)
        if (wasHandledByOptimove) {
            return
        }

        // Handle non-Optimove messages here
        Log.d("MyFirebaseService", "Regular Firebase message received")

        sendNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("MyFirebaseService", "New FCM token received")

        // Forward token to Optimove SDK
        OptimoveBridge.storeFcmToken(token)
    }


    private fun sendNotification(remoteMessage: RemoteMessage) {
        Log.e("Notifica", remoteMessage.data.toString())

        val intent = Intent(applicationContext, MainActivity::class.java)
        // A missing url_android or action is passed on as null.
        if (remoteMessage.data.values.isNotEmpty()) {
            urlNotifica = remoteMessage.data["url_android"]
            val action = remoteMessage.data["action"]

            intent.putExtra("url_android", urlNotifica)
            intent.putExtra("action", action)
            // SINGLE_TOP lets a MainActivity already on top receive the intent in onNewIntent,
            // which loads url_android.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Log.e("URL Notifica", "$urlNotifica")
        }

        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added only there.
        val pendingIntent: PendingIntent =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent across
                // notifications, so the newest extras replace the earlier ones.
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // On Android 8 and later this channel id must exist before notify; both branches below
        // create it.
        val notification = NotificationCompat.Builder(this,"push_notification01")
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    this.resources,
                    R.drawable.ic_notification2
                )
            )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(remoteMessage.notification?.body)
            .setContentTitle(remoteMessage.notification?.title)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        notification.setContentIntent(pendingIntent)
        val notificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Both branches create the same channel and post the same notification; the icon branch
        // only sets the same large icon a second time.
        if (remoteMessage.notification?.icon != null) {
            notification.setLargeIcon(
                BitmapFactory.decodeResource(
                    this.resources,
                    R.drawable.ic_notification2
                )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the channel for notification
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(
                    "push_notification01",
                    "push_notification", importance
                )
                // Creating a channel that already exists does not change its importance.
                notificationManager.createNotificationChannel(channel)
            }
            // Every notification uses id 0, so each new one replaces the one before it.
            notificationManager.notify(0, notification.build())
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the channel for notification
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(
                    "push_notification01",
                    "push_notification", importance
                )
                notificationManager.createNotificationChannel(channel)
            }
            notificationManager.notify(0, notification.build())
        }
    }
}
