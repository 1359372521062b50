/*
 * The README's start command (not a test): launches the app under Robolectric from SplashActivity
 * against the platform server stand-in and the keystore stand-in, follows it to MainActivity and
 * prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package it.privodex.stubs

import android.os.Looper
import android.view.View
import it.privodex.MainActivity
import it.privodex.SplashActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val server = PlatformServer.start()
        server.config = JSONObject()
            .put("properties", JSONObject().put("app_name", "Privodex").put("url", server.url() + "home"))
            .put("maintenance", JSONObject().put("serviceAvailable", true))
        System.setProperty("baseUrl", server.url())
        System.setProperty("baseUrlBiometry", server.url())
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            val web = shadowOf(main.binding.webContainer)
            val deadline = System.currentTimeMillis() + 10_000
            while (web.lastLoadedUrl == null && main.binding.serviceNotAvaiable.visibility != View.VISIBLE &&
                System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            val url = web.lastLoadedUrl
            // The WebView does no networking under Robolectric: fetch the page and report it loaded.
            val page = url?.let { OkHttpClient().newCall(Request.Builder().url(it).build()).execute().use { r -> r.body?.string() } }
            if (url != null) web.webViewClient.onPageFinished(main.binding.webContainer, url)
            println("Main screen")
            println("  title bar : ${main.binding.titleBackground.text}")
            println("  loader    : ${if (main.binding.loader.visibility == View.VISIBLE) "shown" else "hidden"}")
            println("  service   : ${if (main.binding.serviceNotAvaiable.visibility == View.VISIBLE) "not available: " + main.binding.caption.text else "available"}")
            println("  page      : $url")
            println("  content   : ${page?.replace(Regex("<[^>]+>"), " ")?.replace(Regex("\\s+"), " ")?.trim()}")
            println("  JS bridge : Android -> ${web.getJavascriptInterface("Android")?.javaClass?.name}")
        } finally {
            System.clearProperty("baseUrl")
            System.clearProperty("baseUrlBiometry")
            server.shutdown()
        }
    }
}
