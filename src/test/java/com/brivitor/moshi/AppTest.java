/*
 * Exercises the bridge's app-side calls on a Robolectric MainActivity: page-loaded state,
 * key-value saves and user files under the files directory, network time from local HTTP and SNTP
 * servers, clipboard reads from a background thread, toasts sent to the page or to Android, and
 * exiting. Asynchronous results are read through BridgeTest's fired and js, which run the main
 * looper while they wait.
 */
package com.brivitor.moshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class AppTest extends BridgeTest {

    @Test
    public void start() throws Exception {
        assertNotNull(bridge);
        assertTrue(bridge.isApp());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isGameLoaded());
        // Under Robolectric no page finishes on its own, so the test calls the registered client's
        // onPageFinished by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertTrue(activity.isGameLoaded());
    }

    @Test
    public void localSaves() throws Exception {
        assertTrue(bridge.saveData("a", "11"));
        assertTrue(bridge.saveData("b", "2"));
        assertTrue(bridge.saveData("a", "333"));
        assertEquals("333", bridge.loadData("a"));
        assertEquals("2", bridge.loadData("b"));
        // Only current values count: "333" replaced "11", so 3 + 1 = 4; after "a" is removed only
        // "2" is left, giving 1.
        assertEquals(4, bridge.usedBytes());
        File dir = new File(activity.getFilesDir(), "save");
        File backup = new File(dir, "a.sav.bak");
        // A hand-made backup checks that removeData also deletes the matching .sav.bak file.
        assertTrue(backup.createNewFile());
        assertTrue(bridge.removeData("a"));
        assertFalse(backup.exists());
        assertEquals("", bridge.loadData("a"));
        assertEquals(1, bridge.usedBytes());
        assertFalse(bridge.saveData("c", null));
        // Each of the three characters of "../" becomes an underscore, so the file stays inside
        // save and still loads under the original key.
        assertTrue(bridge.saveData("../x", "in"));
        assertTrue(new File(dir, "___x.sav").isFile());
        assertEquals("in", bridge.loadData("../x"));
    }

    @Test
    public void userFiles() {
        assertTrue(bridge.fsWrite("slot/1.txt", "one"));
        assertTrue(bridge.fsWrite("../up", "two"));
        assertEquals("one", bridge.fsRead("slot/1.txt"));
        assertEquals("two", bridge.fsRead("../up"));
        File usr = new File(activity.getFilesDir(), "usr");
        // Slashes become underscores and "../up" is stored as "x_.._up", so both files sit
        // directly in usr and nothing lands above it.
        assertEquals(Arrays.asList("slot_1.txt", "x_.._up"), Arrays.asList(usr.list()).stream().sorted().toList());
        assertFalse(new File(activity.getFilesDir(), "up").exists());
    }

    /**
     * Returns the private static array itself, so filling it changes where the bridge looks for
     * time.
     */
    private static String[] timeSources(String name) throws Exception {
        Field field = JsBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String[]) field.get(null);
    }

    @Test
    public void netTimeFromLocalSources() throws Exception {
        String[] urls = timeSources("HTTP_TIME_URLS");
        Arrays.fill(timeSources("NTP_HOSTS"), "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Length -1 sends no body; only the Date header the server adds is used.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        final AtomicInteger stratum = new AtomicInteger(1);
        final DatagramSocket sntp = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Answers every request until sntp is closed in finally, which makes receive throw
                // and ends the thread.
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                    sntp.receive(packet);
                    byte[] reply = new byte[48];
                    reply[0] = 0x24; // version 4, server mode
                    reply[1] = (byte) stratum.get();
                    long seconds = 1796083200L + 2208988800L; // 2026-12-01T00:00:00Z in NTP seconds
                    // Bytes 40 to 43 hold the transmit timestamp's seconds, big-endian; byte 44 is
                    // the top byte of its fraction.
                    for (int i = 0; i < 4; i++) reply[40 + i] = (byte) (seconds >>> (24 - 8 * i));
                    reply[44] = (byte) 0x80; // half a second
                    sntp.send(new DatagramPacket(reply, 48, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
        try {
            Arrays.fill(urls, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            long before = System.currentTimeMillis();
            bridge.netTime(1);
            JSONObject net = fired(1);
            // The server's Date header, in whole seconds
            assertEquals(0, net.getLong("ts") % 1000);
            // The Date header has whole-second precision, so the value may fall up to a second
            // before the start time.
            assertTrue(net.getLong("ts") > before - 1000 && net.getLong("ts") <= System.currentTimeMillis());
            assertEquals("net", net.getString("src"));

            // With every HTTP source on port 1 failing, the time must come from the SNTP reply.
            Arrays.fill(urls, "http://127.0.0.1:1/");
            bridge.netTime(2);
            long ts = fired(2).getLong("ts");
            // 1796083200 s plus the half second is 1796083200500 ms, the lower bound; the upper
            // bound allows two seconds more.
            assertTrue(String.valueOf(ts), ts >= 1796083200500L && ts < 1796083202500L);

            // A reply with stratum 0 is not used, and with HTTP still failing the request ends in
            // an error.
            stratum.set(0);
            bridge.netTime(3);
            assertEquals("net time unavailable", fired(3).getString("errMsg"));
        } finally {
            http.stop(0);
            sntp.close();
        }
    }

    @Test
    public void clipboard() throws Exception {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("t", "copied"));
        assertEquals("copied", clipboardFromBridgeThread());
        cm.clearPrimaryClip();
        assertEquals("", clipboardFromBridgeThread());
    }

    /** Calls getClipboardText from another thread, as the WebView does, while the main thread runs. */
    private String clipboardFromBridgeThread() throws Exception {
        FutureTask<String> call = new FutureTask<>(bridge::getClipboardText);
        new Thread(call).start();
        // Idling the main looper while waiting lets any work the bridge hands to the main thread
        // run, so the call can finish.
        while (!call.isDone()) {
            idle();
            Thread.sleep(5);
        }
        return call.get();
    }

    @Test
    public void messages() {
        bridge.toast("early");
        idle();
        assertEquals("early", ShadowToast.getTextOfLatestToast());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        // Once the page has loaded, the message goes to window.toast, and the page's answer
        // decides whether Android shows it too.
        bridge.toast("in game");
        assertTrue(js(), js().contains("window.toast(\"in game\")"));
        // "true" means the page showed it, so the count stays at the one toast from "early".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        bridge.toast("no page toast");
        idle();
        // "false" makes the bridge fall back to an Android toast with the same text.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        idle();
        assertEquals("no page toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitApp() {
        bridge.exitApp();
        idle();
        assertTrue(activity.isFinishing());
    }
}
