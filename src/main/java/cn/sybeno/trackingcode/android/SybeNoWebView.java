/*
 * Hidden WebView that loads the tracking request URLs and lets the returned page report its
 * result. It exposes itself to script as SybeNoTrackingCode, whose NCTrackingCallback forwards to
 * SybeNoLogic, and a load error clears the in-flight request flags so the worker can try again.
 */
package cn.sybeno.trackingcode.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SybeNoWebView extends WebView {
    private SybeNoLogic mLogic;

    public SybeNoWebView(Context context, SybeNoLogic logic) {
        super(context);
        init(context, logic);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context, SybeNoLogic logic) {
        mLogic = logic;
        setWebViewClient(mClient);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setBlockNetworkLoads(false);
        // Page script can call only the methods marked @JavascriptInterface, here
        // NCTrackingCallback.
        addJavascriptInterface(this, "SybeNoTrackingCode");
    }

    public WebViewClient mClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
            // The worker thread keeps running; only the request flags are cleared, so the queued
            // batch is sent again on a later poll.
            mLogic.resetRealRequst();
        }
    };

    @JavascriptInterface
    public void NCTrackingCallback(int statusCode, String sid, int expired) {

        mLogic.NCTrackingCallback(statusCode, sid, expired);
    }
}
