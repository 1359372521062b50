/*
 * Runs the web platform inside a WebView and links it to push messages and biometric login.
 * onCreate sets up the WebView, reports any push that opened the activity, shows the loader and
 * requests the remote config. Only when that config arrives does applyConfig choose the start
 * page, show maintenance, update or info notices, and load the page. The stored config then
 * decides which links leave the WebView and whether web data is wiped on destroy. Biometric
 * outcomes arrive through the three callback overrides, which post to the biometry server and hand
 * a PostCallResponse to a page callback through WebAppInterface.
 */
package it.privodex

import android.app.AlertDialog
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import ie.nordavex.extremepush.PushConnector
import ie.nordavex.extremepush.api.model.Message
import it.privodex.databinding.MainActivityBinding
import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.security.BiometryHelper
import it.privodex.security.SharedPrefUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicReference

private var isRedirected: Boolean = false

/**
 * These are package-level values shared by every class in this package. handlePushMessage declares
 * a local named message, which hides this one inside that method.
 */
var message: String = ""
var btsocket: BluetoothSocket? = null
var outputStream: OutputStream? = null

/** The push message extra, under the two spellings SplashActivity accepts. */
private const val PUSH_EXTRA = "ie.nordavex.extremepush.GCMIntenService.extras_push_message"
private const val PUSH_EXTRA_T = "ie.nordavex.extremepush.GCMIntentService.extras_push_message"

/**
 * Hosts the web platform: fetches the app config from `{baseUrl}getUrl`, loads the page with the
 * JavaScript bridge "Android", and answers biometric outcomes against the biometry server.
 */
class MainActivity : FragmentActivity(), BiometryHelper.AuthenticationCallback {

    /** The stored-preference key of the user a biometric token belongs to. */
    val CHIAVE_USER = "username"
    /**
     * Built in onCreate with this activity as both the context and the receiver of the three
     * authentication callbacks below.
     */
    var biometryHelper: BiometryHelper? = null
    var loggedUser: User? = null
    lateinit var binding: MainActivityBinding

    /**
     * Computed on first use from the activity's localClassName through MainActivityTAGClosure.
     */
    private val TAG: String by lazy { MainActivityTAGClosure(this) }
    /**
     * One client per activity serves the config request and every biometry post.
     */
    private val httpClient = OkHttpClient()
    private val gson = Gson()
    /**
     * Stays null until a parsed config arrives. While it is null, every link stays in the WebView
     * and onDestroy keeps cookies and storage.
     */
    private var config: ResponseGetUrl? = null

    // The JVM system properties of the same names override the build values.
    private val baseUrl: String get() = System.getProperty("baseUrl") ?: BuildConfig.baseUrl
    private val baseUrlBiometry: String get() = System.getProperty("baseUrlBiometry") ?: BuildConfig.baseUrlBiometry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The build value is a string, so only the exact text true enables the printer hook.
        if (BuildConfig.printerSupport == "true") {
            PrinterSupport.init(this)
        }
        biometryHelper = BiometryHelper(this, this)

        binding.webContainer.settings.javaScriptEnabled = true
        binding.webContainer.settings.domStorageEnabled = true
        // The page calls into this bridge. Results of biometric flows reach page callbacks through
        // new WebAppInterface instances created in the methods below.
        binding.webContainer.addJavascriptInterface(WebAppInterface(this), "Android")
        binding.webContainer.webViewClient = object : WebViewClient() {
            // The request variant delegates here by default, so this covers every API level.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A link leaves the WebView only when it starts with a configured prefix. With
                // prefix tel:, a link tel:123 opens in another app through ACTION_VIEW. When the
                // config or its list is null, the test yields null rather than true, so the
                // WebView loads the link itself.
                if (config?.urlExternalOpen?.any { url.startsWith(it) } != true) {
                    return false
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Each finished page load hides the loader that onCreate or onNewIntent showed.
                showLoader(false)
            }
        }

        // The page is not loaded here; applyConfig loads it once the config request returns.
        handlePushMessage(intent)
        showLoader(true)
        fetchConfig()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent, such as the one in applyConfig, see
        // the latest extras.
        setIntent(intent)
        handlePushMessage(intent)
        val urlAndroid = intent.getStringExtra("url_android")
        // Unlike applyConfig, this path loads url_android without requiring the DEEP_LINK action.
        if (!urlAndroid.isNullOrEmpty()) {
            showLoader(true)
            binding.webContainer.loadUrl(urlAndroid)
        }
    }

    override fun onDestroy() {
        if (config?.cleanSessionOnClose == true) {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
        super.onDestroy()
    }

    private fun handlePushMessage(intent: Intent) {
        // The extra is read under either key. A missing extra, or one that is not a Message, ends
        // the method without reporting anything.
        @Suppress("DEPRECATION")
        val message = (intent.getParcelableExtra<Parcelable>(PUSH_EXTRA)
            ?: intent.getParcelableExtra<Parcelable>(PUSH_EXTRA_T)) as? Message ?: return
        PushConnector.mPushConnector?.pushOpened("push", message, "open", null)
    }

    private fun showLoader(show: Boolean) {
        binding.loader.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showServiceNotAvailable(text: String?) {
        showLoader(false)
        binding.caption.text = text
        binding.serviceNotAvaiable.visibility = View.VISIBLE
    }

    private fun fetchConfig() {
        // baseUrl is joined as is, so it must already end with the separator that comes before
        // getUrl.
        val request = Request.Builder().url(baseUrl + "getUrl").build()
        // OkHttp runs both callbacks on its own thread, so every view change is posted with
        // runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "getUrl failed", e)
                runOnUiThread { showServiceNotAvailable(getString(R.string.service_error)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Parsing stays on the network thread because reading the body is blocking I/O. A
                // failed status or bad JSON yields null, which leads to the error screen.
                val parsed = parse(response, ResponseGetUrl::class.java)
                runOnUiThread {
                    if (parsed == null) showServiceNotAvailable(getString(R.string.service_error)) else applyConfig(parsed)
                }
            }
        })
    }

    private fun applyConfig(cfg: ResponseGetUrl) {
        // The config is stored before the maintenance check, so link routing and session cleanup
        // follow it even while the service is unavailable.
        config = cfg
        binding.titleBackground.text = cfg.properties.appName
        if (!cfg.maintenance.serviceAvailable) {
            showServiceNotAvailable(cfg.maintenance.maintenanceMessage)
            // Under maintenance the page is never loaded, and no update or info notice is shown.
            return
        }
        if (cfg.version.updateAvailable) {
            AlertDialog.Builder(this)
                .setTitle(cfg.version.updateTitle)
                .setMessage(cfg.version.updateMessage)
                .setCancelable(!cfg.version.mandatory)
                .setPositiveButton(R.string.update_button) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cfg.version.url)))
                }
                .show()
        }
        if (cfg.info.infoAvailable) {
            Toast.makeText(this, cfg.info.infoMessage, Toast.LENGTH_LONG).show()
        }
        val urlAndroid = intent.getStringExtra("url_android")
        // The push url is used only together with action DEEP_LINK. Action DEEP_LINK with
        // url_android x loads x, while a missing action or an empty url loads properties.url.
        val url = if (intent.getStringExtra("action") == "DEEP_LINK" && !urlAndroid.isNullOrEmpty()) urlAndroid else cfg.properties.url
        // A null start url loads an empty string.
        binding.webContainer.loadUrl(url ?: "")
    }

    override fun onAuthenticationSucceeded(
        result: BiometricPrompt.AuthenticationResult, user: User?, nomeCallback: String?, initBiomery: Boolean
    ) {
        // initBiomery true means enrolling a new token; false means logging in with the stored
        // one.
        if (initBiomery) {
            // Enrolling: the server issues a token for this user.
            val enrolled = user ?: return
            postBiometry("getBiometricToken", JSONObject().put("username", enrolled.username)) {
                // The result code starts at -1, and the closure sets it to 0 only after it stores
                // a token.
                MainActivityGetBiometricTokenClosure(enrolled, this, AtomicReference(-1), nomeCallback).invoke(it)
            }
        } else {
            // Login: the server checks the stored username and token.
            val body = JSONObject()
                .put("username", SharedPrefUtils.get(this, CHIAVE_USER))
                .put("face_id_token", SharedPrefUtils.get(this, "face_id_token"))
            postBiometry("checkToken", body) {
                // A null callback name becomes empty, and the closure then sends nothing to the
                // page.
                MainActivityCheckTokenClosure(nomeCallback ?: "", this).invoke(it)
            }
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence, nomeCallback: String?, initBiomery: Boolean) {
        Log.e(TAG, "biometric error $errorCode: $errString")
        // For any error this method receives, the page gets code -1 with empty data.
        WebAppInterface(this).setCallback(nomeCallback, PostCallResponse(-1, ""))
    }

    override fun onAuthenticationFailed(nomeCallback: String?, initBiomery: Boolean) {
        // One attempt did not match; the prompt stays open for another.
        Log.e(TAG, "biometric attempt failed")
    }

    /** The body of a successful [response] as a [type]; null for a failed or unparseable one. */
    private fun <T> parse(response: Response, type: Class<T>): T? {
        // use closes the response before parsing. A non-2xx status gives null text, and Gson
        // returns null for null input.
        val text = response.use { if (it.isSuccessful) it.body?.string() else null }
        return try {
            gson.fromJson(text, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    /** Posts [body] to `{baseUrlBiometry}{method}`; a failed call is delivered as an empty response. */
    private fun postBiometry(method: String, body: JSONObject, deliver: (CheckTokenResponse) -> Unit) {
        // Building the request throws IllegalArgumentException when the joined url is not http or
        // https, for example when baseUrlBiometry is empty. In that case the result is delivered
        // on the calling thread, without any network call.
        val request = try {
            Request.Builder().url(baseUrlBiometry + method)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "$method: no biometry server", e)
            deliver(CheckTokenResponse())
            return
        }
        // deliver is called once for each request, on the UI thread for network results.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "$method failed", e)
                runOnUiThread { deliver(CheckTokenResponse()) }
            }

            override fun onResponse(call: Call, response: Response) {
                val parsed = parse(response, CheckTokenResponse::class.java)
                // An unparseable reply is delivered in the same way as a failure, as an empty
                // CheckTokenResponse.
                runOnUiThread { deliver(parsed ?: CheckTokenResponse()) }
            }
        })
    }
}
