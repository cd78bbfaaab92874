package com.weldeno.moduel.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldeno.utils.LogUtil;

/**
 * Shows the url of its intent (extra {@link #EXTRA_URL}) in a WebView. The SDK's pages are opened
 * in the device browser through {@link #openByBrowser}.
 */
public class WebActivity extends Activity {

    public static final String EXTRA_URL = "url";

    public static void openByBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.errorLog("no browser for " + url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
