/*
 * Stand-in for Crosswalk's XWalkView (org.xwalk.core is served by no registry, and a renderer is
 * not rebuilt). It is Android's WebView, which Robolectric shadows, with the members that the app
 * calls. It runs no script: each javascript: URL that it is asked to load is kept in scripts.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XWalkView extends WebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * The client hears onLoadFinished when the page has finished loading.
     */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }
        });
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Ignores the result here; Crosswalk passes it on to the view.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
