/*
 * A WebView that hands every window visibility other than GONE to the base class as VISIBLE.
 */
package velrolix.ir.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

class MediaWebView extends WebView {

    public MediaWebView(Context context) { super(context); }
    public MediaWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    public MediaWebView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // INVISIBLE is rewritten to VISIBLE, and GONE skips the super call entirely, so the base
        // WebView never hears of it.
        if (visibility != GONE)
            super.onWindowVisibilityChanged(VISIBLE);
    }
}
