/*
 * Stand-in for Crosswalk's XWalkResourceClient: hears that the view's page has finished loading.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
