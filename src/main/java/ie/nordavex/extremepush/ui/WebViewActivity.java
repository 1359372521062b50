package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/* Shows the URL it is started with (extra EXTRA_URL) in a WebView */
public class WebViewActivity extends Activity {

    public static final String EXTRA_URL = "ie.nordavex.extremepush.ui.WebViewActivity.url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links stay in this WebView instead of opening a browser
        webView.setWebViewClient(new WebViewClient());
        // The WebView is the whole content view, which is how MsgWebViewActivityTest finds it as
        // the first child of android.R.id.content.
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
