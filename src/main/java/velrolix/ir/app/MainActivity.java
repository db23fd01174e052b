/*
 * Loads a web page into the layout's WebView with JavaScript on, using the launch intent's URL
 * extra or the shop's home page when that extra is absent.
 */
package velrolix.ir.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    /**
     * Public and mutable, so tests can point it at a local server.
     */
    public static String apiFirOnNewToken = "https://shop.example/api/onNewToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("URL");
        webView.loadUrl(url != null ? url : "https://shop.example");
    }
}
