/*
 * Checks SharedPrefUtils against Robolectric's SharedPreferences, with FakeAndroidKeyStore
 * installed before each test. Stored values must not appear as plain text in the PREFS_NAME file,
 * yet must read back unchanged. Values that were never stored, were removed, or are empty generic
 * objects read as null.
 */
package it.privodex.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.privodex.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPrefUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun valuesAreStoredEncryptedAndReadBack() {
        SharedPrefUtils.put(app, "face_id_token", "secret-token")
        SharedPrefUtils.saveGenericObject(app, """{"a":1}""")
        val raw = app.getSharedPreferences(SharedPrefUtils.PREFS_NAME, Context.MODE_PRIVATE).all
        // Every raw value is scanned for the plain token and for the quoted JSON key "a", so
        // storing either one unencrypted fails the test.
        assertFalse(raw.values.any { "secret-token" in it.toString() || "\"a\"" in it.toString() })
        assertTrue(SharedPrefUtils.hasKey(app, "face_id_token"))
        assertEquals("secret-token", SharedPrefUtils.get(app, "face_id_token"))
        assertEquals("""{"a":1}""", SharedPrefUtils.getGenericObject(app))
    }

    @Test
    fun neverStoredValueReadsAsNull() {
        assertFalse(SharedPrefUtils.hasKey(app, "face_id_token"))
        assertNull(SharedPrefUtils.get(app, "face_id_token"))
        assertNull(SharedPrefUtils.getGenericObject(app))
    }

    @Test
    fun removedKeyReadsAsNull() {
        SharedPrefUtils.put(app, "username", "mario")
        assertTrue(SharedPrefUtils.removeString(app, "username"))
        assertFalse(SharedPrefUtils.hasKey(app, "username"))
        assertNull(SharedPrefUtils.get(app, "username"))
    }

    @Test
    fun emptyGenericObjectReadsAsNull() {
        SharedPrefUtils.saveGenericObject(app, """{"a":1}""")
        // Saving "" after {"a":1} reads back as null, not as an empty string, so callers cannot
        // tell it from a value that was never saved.
        SharedPrefUtils.saveGenericObject(app, "")
        assertNull(SharedPrefUtils.getGenericObject(app))
    }
}
