/*
 * Drives MainActivity under Robolectric against a local PlatformServer whose config JSON each test
 * shapes before calling launch(). It covers what the activity does with the config and how the
 * WebAppInterface bridge answers data and biometric calls. setUp installs FakeAndroidKeyStore,
 * starts the server and points both baseUrl properties at it, and tearDown undoes all of this and
 * resets the biometric shadows. Results arrive after the triggering call returns, so helpers poll
 * with waitFor while idling the main looper. Bridge answers are read back as the last JavaScript
 * the WebView evaluated, in the form callback({"codiceEsito":n, "data":...}).
 */
package it.privodex

import android.app.AlertDialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import it.privodex.security.SharedPrefUtils
import it.privodex.stubs.FakeAndroidKeyStore
import it.privodex.stubs.PlatformServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is lateinit because the server is only started in setUp, and config() reads its url.
     */
    private lateinit var server: PlatformServer
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        // The fake key store is installed before any activity exists, because the bridge tests
        // store values through SharedPrefUtils.
        FakeAndroidKeyStore.install()
        server = PlatformServer.start()
        // Every test starts from config(). Tests that need more replace server.config before
        // launch(), because the config is only asserted on after launch.
        server.config = config()
        System.setProperty("baseUrl", server.url())
        // Both properties name the same server, so config requests and biometric token calls
        // (issueToken, tokenOf) share one stub and its state.
        System.setProperty("baseUrlBiometry", server.url())
    }

    @After
    fun tearDown() {
        System.clearProperty("baseUrl")
        System.clearProperty("baseUrlBiometry")
        ShadowBiometricPrompt.reset()
        ShadowBiometricManager.reset()
        server.shutdown()
    }

    /**
     * This is the smallest working config: app_name becomes the title, url is the page that gets
     * loaded (server.url() + "home"), and serviceAvailable true avoids the maintenance screen.
     */
    private fun config() = JSONObject()
        .put("properties", JSONObject().put("app_name", "Privodex").put("url", server.url() + "home"))
        .put("maintenance", JSONObject().put("serviceAvailable", true))

    /**
     * Polls for up to 10 s. Each round idles the main looper so posted callbacks run, then sleeps
     * 10 ms so background threads can progress. On timeout it returns without failing, and the
     * caller's assertion reports the failure.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits for either end state: a URL was loaded, or the serviceNotAvaiable view is shown. A
     * launch that reaches neither costs the full 10 s.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { loaded(activity) != null || activity.binding.serviceNotAvaiable.visibility == View.VISIBLE }
        return activity
    }

    /**
     * The value stays null until the activity calls loadUrl, which is how the tests check that no
     * page was loaded.
     */
    private fun loaded(a: MainActivity) = shadowOf(a.binding.webContainer).lastLoadedUrl

    /**
     * Only the latest evaluated script is kept, so each bridge call must be awaited before the
     * next one overwrites it.
     */
    private fun js(a: MainActivity) = shadowOf(a.binding.webContainer).lastEvaluatedJavascript

    /**
     * The assertion after waitFor makes a timeout print the actual script, not just fail silently.
     */
    private fun awaitJs(a: MainActivity, expected: String) {
        waitFor { js(a) == "javascript: $expected" }
        assertEquals("javascript: $expected", js(a))
    }

    @Test
    fun launchShowsTheConfiguredPageWithTheBridge() {
        // infoAvailable true with an infoMessage makes the activity show that message as a toast
        // at launch.
        server.config = config().put("info", JSONObject().put("infoAvailable", true).put("infoMessage", "New games"))
        val a = launch()
        val web = shadowOf(a.binding.webContainer)
        assertEquals(server.url() + "home", web.lastLoadedUrl)
        assertEquals("Privodex", a.binding.titleBackground.text.toString())
        assertEquals("New games", ShadowToast.getTextOfLatestToast())
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(a.binding.webContainer.settings.javaScriptEnabled)
        // The shadow WebView loads nothing, so the loader stays visible until onPageFinished is
        // called by hand on the registered client.
        assertEquals(View.VISIBLE, a.binding.loader.visibility)
        web.webViewClient.onPageFinished(a.binding.webContainer, web.lastLoadedUrl)
        assertEquals(View.GONE, a.binding.loader.visibility)
    }

    @Test
    fun maintenanceShowsItsMessageInsteadOfThePage() {
        server.config = config().put("maintenance", JSONObject().put("serviceAvailable", false).put("maintenanceMessage", "Back at 6"))
        // launch() returns here through its serviceNotAvaiable condition, because no URL is ever
        // loaded.
        val a = launch()
        assertEquals(View.VISIBLE, a.binding.serviceNotAvaiable.visibility)
        assertEquals("Back at 6", a.binding.caption.text.toString())
        assertEquals(View.GONE, a.binding.loader.visibility)
        assertNull(loaded(a))
    }

    @Test
    fun unreachableConfigShowsTheErrorText() {
        // Shutting the server before launch makes the config request fail. The activity then shows
        // the service_error string in caption.
        server.shutdown()
        val a = launch()
        assertEquals(app.getString(R.string.service_error), a.binding.caption.text.toString())
        assertNull(loaded(a))
    }

    @Test
    fun mandatoryUpdateCannotBeDismissedAndOpensTheStore() {
        server.config = config().put("version", JSONObject().put("updateAvailable", true).put("mandatory", true)
            .put("updateTitle", "Update").put("updateMessage", "A new version").put("url", "https://store.example/app"))
        val a = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version", shadowOf(dialog).message.toString())
        // mandatory true makes the dialog non-cancelable, so only the positive button leaves it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the click's handler run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://store.example/app", opened.dataString)
    }

    @Test
    fun listedUrlsOpenOutside() {
        server.config = config().put("url_external_open", JSONArray().put("https://ext.example/"))
        val a = launch()
        val client = shadowOf(a.binding.webContainer).webViewClient
        // The String overload of shouldOverrideUrlLoading is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(a.binding.webContainer, server.url() + "next"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(a.binding.webContainer, "https://ext.example/promo"))
        assertEquals("https://ext.example/promo", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun deepLinkLoadsItsUrlAndANewIntentLoadsTheNextOne() {
        val intent = Intent(app, MainActivity::class.java).putExtra("url_android", server.url() + "promo").putExtra("action", "DEEP_LINK")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor { loaded(controller.get()) != null }
        assertEquals(server.url() + "promo", loaded(controller.get()))
        // newIntent delivers onNewIntent to the running activity. The next assertion has no
        // waitFor, so this second load must happen synchronously.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("url_android", server.url() + "news"))
        assertEquals(server.url() + "news", loaded(controller.get()))
    }

    @Test
    fun setDataSetFieldAndGetDataKeepTheObject() {
        val a = launch()
        val bridge = WebAppInterface(a)
        // setData replaces the stored object, setField adds one key to it, and getData returns it.
        // Each answer echoes the whole object, so after {"a":1} and field b = "x" it is
        // {"a":1,"b":"x"}.
        bridge.setData("""{"callback":"cb","data":{"a":1}}""")
        awaitJs(a, """cb({"codiceEsito":0, "data":{"a":1}})""")
        bridge.setField("""{"callback":"cb","field":"b","data":"x"}""")
        awaitJs(a, """cb({"codiceEsito":0, "data":{"a":1,"b":"x"}})""")
        bridge.getData("""{"callback":"got"}""")
        awaitJs(a, """got({"codiceEsito":0, "data":{"a":1,"b":"x"}})""")
    }

    @Test
    fun checkAndRemoveBiometricToken() {
        val a = launch()
        val bridge = WebAppInterface(a)
        // With nothing stored the check answers -1. After a CHIAVE_USER name and a face_id_token
        // are stored, it answers 0.
        bridge.checkBiometricToken("""{"callback":"cb"}""")
        awaitJs(a, """cb({"codiceEsito":-1, "data":""})""")
        SharedPrefUtils.put(a, a.CHIAVE_USER, "mario")
        SharedPrefUtils.put(a, "face_id_token", "t1")
        bridge.checkBiometricToken("""{"callback":"cb"}""")
        awaitJs(a, """cb({"codiceEsito":0, "data":""})""")
        bridge.removeBiometricToken("""{"callback":"rm"}""")
        awaitJs(a, """rm({"codiceEsito":0, "data":""})""")
        assertFalse(SharedPrefUtils.hasKey(a, "face_id_token"))
    }

    @Test
    fun tokenCallsWithoutCallbackAnswerTheDefaultOnes() {
        val a = launch()
        WebAppInterface(a).checkBiometricToken("{}")
        awaitJs(a, """cg_checkBiometricTokenCallback({"codiceEsito":-1, "data":""})""")
        // Remove answers 0 even though no token was ever stored in this test.
        WebAppInterface(a).removeBiometricToken("{}")
        awaitJs(a, """cg_removeBiometricTokenCallback({"codiceEsito":0, "data":""})""")
    }

    @Test
    fun enrolmentStoresTheIssuedTokenAndReportsZero() {
        // The BiometricManager shadow is told it can authenticate, so enrolment goes on to the
        // prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val a = launch()
        WebAppInterface(a).manageBiometricScan("""{"username":"mario","callback":"cb"}""")
        // Enrolment first shows a dialog. Only after tv_btn_on is tapped and the looper idles does
        // a BiometricPrompt session exist for the shadow to authenticate.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.tv_btn_on).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitJs(a, """cb({"codiceEsito":0, "data":""})""")
        // The stored token must equal what the server issued for mario, and the username is saved
        // under CHIAVE_USER.
        assertEquals(server.tokenOf("mario"), SharedPrefUtils.get(a, "face_id_token"))
        assertEquals("mario", SharedPrefUtils.get(a, a.CHIAVE_USER))
    }

    @Test
    fun scanWithoutAHelperReportsMinusFour() {
        val a = launch()
        // With no biometryHelper, the bridge answers -4 without showing any dialog or prompt.
        a.biometryHelper = null
        WebAppInterface(a).manageBiometricScan("""{"username":"mario","callback":"cb"}""")
        awaitJs(a, """cb({"codiceEsito":-4, "data":""})""")
    }

    /**
     * Stores a user and token as enrolment would, starts runBiometricLogin, and idles so the
     * prompt session exists before the caller resolves it.
     */
    private fun login(a: MainActivity, token: String) {
        SharedPrefUtils.put(a, a.CHIAVE_USER, "mario")
        SharedPrefUtils.put(a, "face_id_token", token)
        WebAppInterface(a).runBiometricLogin("""{"callback":"cb"}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loginReportsTheServersData() {
        val a = launch()
        // The token is issued by the server first, so it is accepted and data carries the server's
        // answer for mario.
        login(a, server.issueToken("mario"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitJs(a, """cb({"codiceEsito":0, "data":"session-mario-1"})""")
    }

    @Test
    fun loginWithARejectedTokenReportsMinusOne() {
        val a = launch()
        // A token is issued for mario, but the stored one is "stale", so the server's refusal
        // comes back as -1.
        server.issueToken("mario")
        login(a, "stale")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitJs(a, """cb({"codiceEsito":-1, "data":""})""")
    }

    @Test
    fun promptErrorReportsMinusOne() {
        val a = launch()
        // The token "t1" was never issued, but the answer here comes from the prompt's lockout
        // error, not from the server.
        login(a, "t1")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        awaitJs(a, """cb({"codiceEsito":-1, "data":""})""")
    }
}
