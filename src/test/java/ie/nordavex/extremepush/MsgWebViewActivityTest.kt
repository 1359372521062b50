/*
 * Starts WebViewActivity with a URL extra and checks, through Robolectric's WebView shadow, that
 * this URL was the last one loaded.
 */
package ie.nordavex.extremepush

import android.content.Intent
import android.webkit.WebView
import ie.nordavex.extremepush.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MsgWebViewActivityTest {
    @Test
    fun showsTheUrlItIsStartedWith() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.EXTRA_URL, "https://offers.example/page")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // setContentView makes the WebView the only child of the content frame, so it sits at
        // index 0.
        val webView = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://offers.example/page", shadowOf(webView).lastLoadedUrl)
    }
}
