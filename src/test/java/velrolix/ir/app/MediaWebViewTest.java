/*
 * Checks how MediaWebView hands window visibility changes on to WebView. The RecordingWebView
 * shadow replaces WebView's own onWindowVisibilityChanged, so each value MediaWebView passes up
 * through super lands in a list instead of reaching the framework.
 */
package velrolix.ir.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaWebViewTest.RecordingWebView.class)
public class MediaWebViewTest {

    /** Records what reaches WebView's own onWindowVisibilityChanged. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One entry per call that reaches WebView, in call order.
         */
        final List<Integer> passedOn = new ArrayList<>();

        @Implementation
        protected void onWindowVisibilityChanged(int visibility) {
            passedOn.add(visibility);
        }
    }

    @Test
    public void hiddenWindowKeepsTheWebViewVisibleAndGoneIsNotPassedOn() {
        MediaWebView webView = new MediaWebView(RuntimeEnvironment.getApplication());
        webView.onWindowVisibilityChanged(View.INVISIBLE);
        webView.onWindowVisibilityChanged(View.GONE);

        RecordingWebView shadow = Shadow.extract(webView);
        // INVISIBLE is passed on as VISIBLE and GONE adds nothing, so the list holds a single
        // VISIBLE.
        assertEquals(Collections.singletonList(View.VISIBLE), shadow.passedOn);
    }
}
