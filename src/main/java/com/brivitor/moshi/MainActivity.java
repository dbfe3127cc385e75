/*
 * Hosts the game in one WebView that fills the screen: it enables JavaScript, exposes a JsBridge
 * under the name JsBridge, loads the bundled index.html, and sets gameLoaded once a page finishes,
 * which isGameLoaded reports to other threads.
 */
package com.brivitor.moshi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 入口：WebView 装载游戏页，并注册 JsBridge。 */
public class MainActivity extends Activity {

    /** 游戏页 onPageFinished 后为 true；JsBridge.showMsg 据此选 window.toast 或原生 toast。 */
    private volatile boolean gameLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        JsBridge bridge = new JsBridge(this, webView);
        // Must come before loadUrl, because a WebView exposes added interfaces only to pages
        // loaded afterwards.
        webView.addJavascriptInterface(bridge, "JsBridge");
        bridge.afterInit();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                gameLoaded = true;
            }
        });
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    public boolean isGameLoaded() {
        return gameLoaded;
    }
}
