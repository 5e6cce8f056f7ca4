/*
 * Empty overrides of both page callbacks with the exact descriptors that WebViewClassVisitor
 * matches, so each gets a report.
 */
package com.example.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Test input: a WebViewClient.
 */
public class PageClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }
}
