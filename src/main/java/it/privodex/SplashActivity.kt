/*
 * Shows the splash layout, then starts MainActivity and finishes itself, carrying over either a
 * push message or a deep-link URL from the launching intent. onCreate builds the outgoing intent
 * first and then picks a path: playSplashAnimation starts a circular reveal and arms a fallback
 * timer, otherwise a fixed one-second delay is used. Every path ends in goToMain, which the
 * isNavigatingToMain flag makes act only once, and which, like onDestroy, cancels the pending
 * fallback runnable.
 */
package it.privodex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.app.NotificationCompat

import ie.nordavex.extremepush.PushConnector
import ie.nordavex.extremepush.api.model.Message

import kotlin.math.hypot
import kotlin.math.min

class SplashActivity : Activity() {

    private val splashTimeOut: Long = 1000
    /**
     * Upper bound for the reveal path; the reveal itself takes about 3500 ms (1000 reveal, then
     * 2000 delay plus 500 fade, or 1000 plus 2500 without a foreground view).
     */
    private val splashVideoMaxMs: Long = 7000
    /**
     * Kept so goToMain and onDestroy can cancel the pending fallback posted by
     * playSplashAnimation.
     */
    private var navigationFallbackRunnable: Runnable? = null
    private var isNavigatingToMain = false
    /**
     * Bound to the main looper, so every delayed navigation runs on the UI thread.
     */
    val splashHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)

        // Pre-crea l'Intent per MainActivity
        val intentForMainActivity = Intent(this, MainActivity::class.java)
        val currentIntent = intent
        val pushExtraKeyWithoutT = "ie.nordavex.extremepush.GCMIntenService.extras_push_message"

        // Estrai il messaggio push, cercandolo sotto entrambe le chiavi possibili.
        if (currentIntent.hasExtra(pushExtraKeyWithoutT) ||
            currentIntent.hasExtra("ie.nordavex.extremepush.GCMIntentService.extras_push_message")) {
            
            // Prefers the key without the "t" when both are present; the message is later
            // forwarded under this same key.
            val pushExtraKey = if (currentIntent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message"))
                "ie.nordavex.extremepush.GCMIntenService.extras_push_message"
            else
                "ie.nordavex.extremepush.GCMIntentService.extras_push_message"
            
            // Su API 33+ usiamo la versione typed di getParcelableExtra.
            val message = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // If nothing parses under the chosen key, the other spelling is tried as well.
                currentIntent.getParcelableExtra(pushExtraKey, Message::class.java)
                    ?: currentIntent.getParcelableExtra(
                        if (pushExtraKey == pushExtraKeyWithoutT) "ie.nordavex.extremepush.GCMIntentService.extras_push_message" else pushExtraKeyWithoutT,
                        Message::class.java)
            } else {
                @Suppress("DEPRECATION")
                (currentIntent.getParcelableExtra<Parcelable>(pushExtraKey) as? Message)
                    ?: (currentIntent.getParcelableExtra<Parcelable>(
                        if (pushExtraKey == pushExtraKeyWithoutT) "ie.nordavex.extremepush.GCMIntentService.extras_push_message" else pushExtraKeyWithoutT) as? Message)
            }
            // When no Message is found under either key, MainActivity is started with no push
            // extra.
            if (message != null) {
                // Inoltra il messaggio push a MainActivity con la stessa chiave.
                intentForMainActivity.putExtra(pushExtraKey, message)
            }
        } else if (currentIntent.extras != null) {
            // Fallback: leggi i dati dal payload (per deep link o intenti personalizzati)
            val urlAndroid: String? = currentIntent.extras?.getString("url_android")
            val action: String? = currentIntent.extras?.getString("action")
            // Both extras are copied only for a "DEEP_LINK" action with a non-empty URL; any other
            // payload is dropped.
            if (action == "DEEP_LINK" && !urlAndroid.isNullOrEmpty()) {
                intentForMainActivity.putExtra("url_android", urlAndroid)
                intentForMainActivity.putExtra("action", action)
            }
        }

        // Animazione di reveal: ogni progetto decide se usarla o no.
        if (playSplashAnimation(intentForMainActivity)) {
            return
        }

        // Fallback: mostra lo splash per splashTimeOut millisecondi
        splashHandler.postDelayed({
            goToMain(intentForMainActivity)
        }, splashTimeOut)
    }

    private fun playSplashAnimation(intentForMainActivity: Intent): Boolean {
        // Il reveal è attivo solo per il flavor mylotteriesplay; questo build è "sportcash".
        if (!"sportcash".contains("mylotteriesplay")) return false

        // Views are looked up by name because a layout may not contain them; getIdentifier returns
        // 0 when the id does not exist.
        val revealViewId = resources.getIdentifier("splash_reveal", "id", packageName)
        if (revealViewId == 0) return false

        val activity = this
        val revealView: View = findViewById(revealViewId) ?: return false
        // Posting defers the work until after layout, so width and height are measured values
        // rather than 0.
        revealView.post {
            val cx = revealView.width / 2
            val cy = revealView.height / 2
            // For a 1080x1920 view, cx=540 and cy=960, so startRadius is 1080*0.38=410.4 and
            // finalRadius is hypot(540,960)≈1101.4 times 1.05≈1156.5, slightly past the corner.
            val startRadius = min(revealView.width, revealView.height) * 0.38f
            val finalRadius = hypot(
                cx.toDouble(),
                cy.toDouble()
            ).toFloat() * 1.05f

            revealView.visibility = View.VISIBLE

            val anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, startRadius, finalRadius)
            anim.duration = 1000L
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // When the reveal ends, the foreground fades out after a 2000 ms pause before
                    // navigating; without that view, a 2500 ms delay keeps the total time the
                    // same.
                    val foregroundId = activity.resources.getIdentifier(
                        "iv_splash_foreground", "id", activity.packageName
                    )
                    val foreground = if (foregroundId != 0) activity.findViewById<View>(foregroundId) else null
                    if (foreground != null) {
                        foreground.animate()
                            .alpha(0f)
                            .setStartDelay(2000)
                            .setDuration(500)
                            .withEndAction {
                                activity.goToMain(intentForMainActivity)
                            }
                            .start()
                    } else {
                        activity.splashHandler.postDelayed({
                            activity.goToMain(intentForMainActivity)
                        }, 2500)
                    }
                }
            })
            anim.start()
        }

        // Any earlier fallback is removed before a new one is stored, so at most one is pending.
        navigationFallbackRunnable?.let { splashHandler.removeCallbacks(it) }
        navigationFallbackRunnable = Runnable {
            activity.goToMain(intentForMainActivity)
        }
        // Fires only if the animation chain has not navigated within 7000 ms; goToMain then
        // cancels it, or ignores it if navigation already happened.
        splashHandler.postDelayed(navigationFallbackRunnable!!, splashVideoMaxMs)
        return true
    }

    fun goToMain(intentForMainActivity: Intent) {
        // Both the animation end and the fallback timer can call this method; the flag makes the
        // second call a no-op, since it is never reset.
        if (isNavigatingToMain) return
        isNavigatingToMain = true
        navigationFallbackRunnable?.let { splashHandler.removeCallbacks(it) }
        navigationFallbackRunnable = null
        startActivity(intentForMainActivity)
        finish()
    }

    private fun showTestNotification() {
        // The channel is created before notify on API 26+, because a notification posted to a
        // missing channel is not shown there.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Crea canale (obbligatorio su API 26+)
        val channelId = "test_icon_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                channelId,
                "Test Icona Push",
                NotificationManager.IMPORTANCE_HIGH
            )
            nm.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(
                BitmapFactory.decodeResource(resources, R.drawable.ic_notification2)
            )
            .setContentTitle("TEST ICONA MYLOTTERIESPLAY")
            .setContentText("Verifica che small icon e large icon siano corrette")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The fixed id 9999 means repeated calls replace the same notification instead of
        // stacking.
        nm.notify(9999, notification)
    }

    override fun onDestroy() {
        // Drops the pending fallback so it cannot start MainActivity after this activity is
        // destroyed.
        navigationFallbackRunnable?.let { splashHandler.removeCallbacks(it) }
        navigationFallbackRunnable = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The safe call skips the rotation hook when the static PushConnector instance is null.
        PushConnector.mPushConnector?.onRotation(this)
    }
}
