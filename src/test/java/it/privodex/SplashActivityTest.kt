/*
 * Checks what SplashActivity forwards to MainActivity. next() starts the splash with the given
 * extras, asserts nothing is started at once, advances the main looper one second, and expects the
 * splash to be finishing with a MainActivity intent started, which it returns. A push Message is
 * passed on under the same key, and url_android and action are passed only for DEEP_LINK. A
 * configuration change alone does not finish the splash.
 */
package it.privodex

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ie.nordavex.extremepush.api.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun next(extras: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, extras.setClass(app, SplashActivity::class.java)).setup().get()
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // The forward must happen within one simulated second, or the next assertion fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
    }

    @Test
    fun forwardsThePushMessageUnderTheKeyItFound() {
        val key = "ie.nordavex.extremepush.GCMIntentService.extras_push_message"
        val main = next(Intent().putExtra(key, Message().apply { id = "42" }))
        assertEquals("42", main.getParcelableExtra(key, Message::class.java)!!.id)
    }

    @Test
    fun forwardsOnlyDeepLinks() {
        val main = next(Intent().putExtra("url_android", "https://x.example/p").putExtra("action", "DEEP_LINK"))
        assertEquals("https://x.example/p", main.getStringExtra("url_android"))
        assertEquals("DEEP_LINK", main.getStringExtra("action"))
        // With action OPEN, url_android is not passed on to MainActivity.
        assertFalse(next(Intent().putExtra("url_android", "https://x.example/p").putExtra("action", "OPEN")).hasExtra("url_android"))
    }

    @Test
    fun rotationWithoutAPushConnectorKeepsTheSplash() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertFalse(splash.get().isFinishing)
    }
}
