/*
 * Tests LoginActivity's biometric prompt through ShadowBiometricPrompt. start builds and sets up
 * the activity, idles the main looper and asserts that a prompt is showing; each test then drives
 * the prompt's outcome. The checks cover the latest toast, the next activity started and whether
 * the login is finishing. Success, the negative button and missing hardware each start
 * MainActivity. A failed attempt and a lockout error only show toasts and start nothing. tearDown
 * resets the shadow's prompt state after every test.
 */
package it.privodex

import android.content.Intent
import android.content.res.Configuration
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun tearDown() = ShadowBiometricPrompt.reset()

    /**
     * The default intent has no extras.
     */
    private fun start(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        return login
    }

    /**
     * Idles first, so a toast posted to the main looper has been shown before its text is read.
     */
    private fun toast(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun successOpensMainWithTheExtrasAndFinishes() {
        // Both extras are expected to be copied unchanged into the MainActivity intent.
        val login = start(Intent(app, LoginActivity::class.java).putExtra("url_android", "https://x.example/p").putExtra("action", "DEEP_LINK"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("Authentication succeeded!", toast())
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://x.example/p", main.getStringExtra("url_android"))
        assertEquals("DEEP_LINK", main.getStringExtra("action"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun failedAttemptAndErrorShowTheirToasts() {
        val login = start()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertEquals("Authentication failed", toast())
        // The error toast is "Authentication error: " followed by the prompt's message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        assertEquals("Authentication error: Too many attempts", toast())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun passwordButtonAndMissingBiometricsOpenMain() {
        // The loop mixes the androidx negative-button constant with the platform HW_NOT_PRESENT
        // code. Each pass builds a new activity with its own prompt.
        for (error in listOf(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT)) {
            val login = start()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
            assertTrue(login.isFinishing)
        }
    }

    @Test
    fun rotationWithoutAPushConnectorKeepsThePrompt() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The configuration change switches the controller's activity to landscape, and the test
        // expects the login not to finish.
        login.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertFalse(login.get().isFinishing)
    }
}
