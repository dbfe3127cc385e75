/*
 * Base for the bridge tests: before each test it clears the stub's cached TapTap account, starts
 * MainActivity through its lifecycle and takes the WebView and its registered JsBridge. Helpers
 * run the main looper, read the last evaluated script, wait for a request's callback and click
 * dialog buttons.
 */
package com.brivitor.moshi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as the app does and takes the bridge from its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected WebView webView;
    protected JsBridge bridge;

    @Before
    public void startApp() {
        // The cached account is static, so a sign-in from an earlier test would otherwise carry
        // over.
        TapTapLogin.logout();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The script the bridge last evaluated in the page, once the main thread has run. */
    protected String js() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits, running the main thread, until the bridge fires reqId; returns its payload. */
    protected JSONObject fired(int reqId) throws Exception {
        String head = "window.__tapCb&&window.__tapCb.fire(" + reqId + ",";
        // Polls for up to 20 s; only the last evaluated script is checked, so each request must be
        // awaited before the next script replaces it.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            String js = js();
            // Drops the prefix and the closing parenthesis: fire(7,{}) yields {}.
            if (js != null && js.startsWith(head)) return new JSONObject(js.substring(head.length(), js.length() - 1));
        }
        throw new AssertionError("request " + reqId + " not fired; last script: " + js());
    }

    /** Clicks a button of the sign-in dialog (AlertDialog.BUTTON_POSITIVE signs in). */
    protected static void clickDialog(int which) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }
}
