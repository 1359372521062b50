/*
 * Checks that SavedConfiguration stores values encrypted in the gcmlib_pref_encrypted preferences
 * and reads them back. Each test runs with FakeAndroidKeyStore installed and the static mPrefs
 * cleared both before and after, so SavedConfiguration opens its preferences anew. The test writes
 * a token and checks that neither the key name nor the value appears in plain text. It then clears
 * the cache so the read goes through a fresh open, and expects the token back and no value for an
 * ad id that was never set.
 */
package ie.nordavex.extremepush.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.privodex.stubs.FakeAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedConfigurationTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    // SavedConfiguration keeps the preferences of the first context in a static.
    private fun forgetCachedPrefs() =
        SavedConfiguration::class.java.getDeclaredField("mPrefs").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        forgetCachedPrefs()
    }

    @After
    fun tearDown() = forgetCachedPrefs()

    @Test
    fun valuesAreEncryptedOnDiskAndReadBack() {
        SavedConfiguration.setSavedToken(app, "fcm-token-1")
        // These are the raw stored entries, read without SavedConfiguration's decryption.
        val raw = app.getSharedPreferences("gcmlib_pref_encrypted", Context.MODE_PRIVATE).all
        assertTrue(raw.isNotEmpty())
        assertFalse(raw.keys.any { "SHARED_SAVED_TOKEN" in it })
        assertFalse(raw.values.any { "fcm-token-1" in it.toString() })
        // Clearing the cached prefs makes the next read reopen and decrypt what is on disk.
        forgetCachedPrefs()
        assertEquals("fcm-token-1", SavedConfiguration.getSavedToken(app))
        assertEquals("", SavedConfiguration.getSavedAdID(app))
    }
}
