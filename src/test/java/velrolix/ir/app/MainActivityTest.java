/*
 * Checks which address MainActivity loads into its WebView, with and without a URL extra in the
 * starting intent.
 */
package velrolix.ir.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String loadedUrl(Intent intent) {
        // setup() runs onCreate through resume, so loadUrl has run before the shadow is read; a
        // null intent carries no extras, giving the home page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MediaWebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void showsTheShopOrTheGivenUrl() {
        assertEquals("https://shop.example", loadedUrl(null));
        Intent intent = new Intent().putExtra("URL", "https://shop.example/product/7");
        assertEquals("https://shop.example/product/7", loadedUrl(intent));
    }
}
