/*
 * Exposes native services to script running in the WebView: local save files, plain files under a
 * user directory, cloud archives, leaderboard scores, achievements, login, network time, the
 * clipboard and on-screen messages. The page calls the @JavascriptInterface methods, and
 * asynchronous results come back by evaluating script on the main thread. Most results go to
 * window.__tapCb.fire(reqId, json), keyed by the request id the caller supplied, while
 * achievements report to window.__achNativeCb instead. Cloud and leaderboard calls first pass
 * through ensureLogin, so a request may wait behind an interactive login before the SDK call runs.
 * Cloud uploads read, and downloads write, the same usr directory that fsWrite and fsRead use, and
 * both kinds of write replace the target through a temporary file.
 */
package com.brivitor.moshi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * web 侧桥（仅 App）。
 *
 *  [1.0 本地存档] saveData/loadData/removeData/usedBytes —— 文件存本机 filesDir/save，原子写。
 *  [用户文件]     fsWrite/fsRead —— filesDir/usr/ 下的相对路径文件，也是云存档的上传/下载落点。
 *  [2.0 云层]     cloudList/cloudCreate/cloudUpdate/cloudData/cloudDelete —— TapTap 云存档，
 *                 未登录时先拉起登录再执行请求。
 *  [排行榜]       lbSubmit/lbMyScore。
 *  [成就]         achReach/achGrow/achShow，结果经 window.__achNativeCb 回执。
 *  [网络时间]     netTime —— 先取 HTTPS 响应头 Date，再退到 SNTP。
 */
public class JsBridge {

    /** 早于 2020-01-01 的时间戳一律视为无效 */
    private static final long MIN_SANE_MS = 1577836800000L;
    /** NTP 纪元（1900）与 Unix 纪元（1970）相差的秒数 */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    private static final String TAG = "MSZ_TAP";
    /** 允许保留的 1.0 本地存档 key 字符：字母数字 / 下划线；其余替成下划线。 */
    private static final Pattern SAFE_KEY = Pattern.compile("[^A-Za-z0-9_]");
    /** 允许保留的相对路径字符：字母数字 / 下划线 / 点 / 短横；其余一律替成下划线（防逃逸） */
    private static final Pattern SAFE_REL = Pattern.compile("[^A-Za-z0-9_.\\-]");
    /**
     * SNTP hosts that netTime tries in this order, and only after every HTTPS source below has
     * failed.
     */
    private static final String[] NTP_HOSTS = {"ntp.aliyun.com", "ntp.tencent.com", "cn.pool.ntp.org", "ntp.ntsc.ac.cn"};
    /**
     * Only the Date response header of these URLs is used; the body is never read.
     */
    private static final String[] HTTP_TIME_URLS = {"https://tapsdk.tapapis.cn", "https://accounts.taptap.cn/authorize",
            "https://www.baidu.com", "https://www.qq.com"};

    /**
     * Used for the login UI, the files directory, clipboard access, native toasts and finishing
     * the screen.
     */
    private final Activity activity;
    private final WebView webView;                 // [回调通道] 原生 → JS
    /**
     * Main-looper handler; login UI, achievement SDK calls and every evaluateJavascript call are
     * posted through it, because bridge methods are invoked on a WebView background thread rather
     * than the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 成就回调注册成功后才为 true */
    private volatile boolean achReady = false;

    /** SDK 成就回调：成功/失败都经 fireAch 回执给 JS。 */
    private final TapAchievementCallback achCallback = new TapAchievementCallback() {
        @Override
        public void onAchievementSuccess(int code, TapTapAchievementResult result) {
            // The SDK may hand a null result, so the id falls back to "" and the logged step count
            // to 0.
            String id = (result != null) ? result.getAchievementId() : "";
            Log.i(TAG, "成就成功 code=" + code + " id=" + id + " steps="
                    + (result != null ? result.getCurrentSteps() : 0L));
            // On success the SDK code is passed on as the errno argument, with an empty message.
            fireAch(true, id, code, "");
        }

        @Override
        public void onAchievementFailure(String achievementId, int code, String message) {
            Log.e(TAG, "成就失败 id=" + achievementId + " code=" + code + " msg=" + message);
            // On failure the SDK's own id, code and message go straight to the page.
            fireAch(false, achievementId, code, message);
        }
    };

    /**
     * The constructor only stores references; afterInit must still be called before achievement
     * calls can get past the readiness check.
     */
    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** SDK 初始化后调用：关闭 SDK 自带的成就提示并注册成就回调。 */
    public void afterInit() {
        try {
            // A failure here is swallowed on its own, so that callback registration below still
            // runs.
            TapTapAchievement.setToastEnable(false);
        } catch (Exception ignore) {}
        try {
            TapTapAchievement.registerCallback(achCallback);
            // Set only after registerCallback returns without throwing; until then achReach,
            // achGrow and achShow answer 80000 and never reach the SDK.
            achReady = true;
            Log.i(TAG, "成就回执已注册");
        } catch (Exception e) {
            achReady = false;
            Log.e(TAG, "成就回执注册失败", e);
        }
    }

    // =========================================================
    // [回调通道] __tapCb
    // =========================================================

    private void fire(final int reqId, final JSONObject payload) {
        // The payload's JSON text is spliced in as a script object literal, and the && guard makes
        // the call do nothing when the page has not defined __tapCb. For example, reqId 7 with an
        // empty object yields window.__tapCb&&window.__tapCb.fire(7,{}).
        final String js = "window.__tapCb&&window.__tapCb.fire("
                + reqId + "," + payload.toString() + ")";
        // SDK and login callbacks can arrive on any thread, but evaluateJavascript must run on the
        // UI thread, so the call is always posted.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    private void fireErr(int reqId, int errno, String errMsg) {
        Log.e(TAG, "bridge 失败 reqId=" + reqId + " errno=" + errno + " msg=" + errMsg);
        try {
            JSONObject o = new JSONObject();
            // The __err flag is how the page tells a failure apart from a normal result object;
            // errno carries either the SDK code or one of this class's own codes.
            o.put("__err", 1);
            o.put("errno", errno);
            // String.valueOf turns a null message into the text "null" rather than dropping the
            // field.
            o.put("errMsg", String.valueOf(errMsg));
            fire(reqId, o);
        } catch (Exception ignore) {}
    }

    // =========================================================
    // 成就回执 __achNativeCb
    // =========================================================

    /** 把成就结果/拦截回执到 window.__achNativeCb。
     *  ok=1 成功；ok=0 失败，errno=原因码、errMsg=可读信息。id/errMsg 用 JSONObject.quote 转义。 */
    private void fireAch(final boolean ok, final String id, final int errno, final String errMsg) {
        // JSONObject.quote yields a quoted, escaped string literal. For example, ok true, id a1
        // and errno 0 give window.__achNativeCb&&window.__achNativeCb(1,"a1",0,"").
        final String js =
                "window.__achNativeCb&&window.__achNativeCb(" + (ok ? 1 : 0) + ","
                        + JSONObject.quote(id == null ? "" : id) + "," + errno + ","
                        + JSONObject.quote(errMsg == null ? "" : errMsg) + ")";
        main.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    // =========================================================
    // 成就
    // =========================================================

    /**
     * 解锁成就。成功/失败由 achCallback 回执；空 id、未初始化、未登录、异常则直接经 fireAch 回执失败。
     */
    @JavascriptInterface
    public void achReach(final String achievementId) {
        // A null or padded id is normalised first, so an id of only spaces becomes "" and fails
        // the empty check.
        final String id = (achievementId == null) ? "" : achievementId.trim();
        // The checks run on the main thread in a fixed order: arguments, then readiness, then
        // login. Because of this, an empty id gets 80100 even before the SDK is initialised.
        main.post(new Runnable() {
            @Override public void run() {
                // 空 id 不调 SDK，直接回执失败
                if (id.isEmpty()) { fireAch(false, id, 80100, "empty achievementId"); return; }
                if (!achReady) { fireAch(false, id, 80000, "sdk not initialized"); return; }
                // Only the cached account is checked; unlike the cloud calls, no login prompt is
                // opened here.
                if (TapTapLogin.peekCachedTapAccount() == null) {
                    fireAch(false, id, 80002, "login required"); return;
                }
                // A successful unlock sends no reply here; the outcome arrives later through
                // achCallback and fireAch.
                try { Log.i(TAG, "成就解锁 id=" + id); TapTapAchievement.unlock(id); }
                catch (Exception e) { Log.e(TAG, "成就解锁异常 id=" + id, e); fireAch(false, id, 80100, String.valueOf(e.getMessage())); }
            }
        });
    }

    /**
     * 渐进成就推进 steps 步。结果回执方式同 achReach；id 为空或 steps 不为正时回执 invalid args。
     */
    @JavascriptInterface
    public void achGrow(final String achievementId, final int steps) {
        final String id = (achievementId == null) ? "" : achievementId.trim();
        main.post(new Runnable() {
            @Override public void run() {
                // Zero or negative steps are rejected with the same code and message as an empty
                // id.
                if (id.isEmpty() || steps <= 0) { fireAch(false, id, 80100, "invalid args"); return; }
                if (!achReady) { fireAch(false, id, 80000, "sdk not initialized"); return; }
                if (TapTapLogin.peekCachedTapAccount() == null) {
                    fireAch(false, id, 80002, "login required"); return;
                }
                // As with unlock, the result of increment is reported only through achCallback.
                try { Log.i(TAG, "成就加步 id=" + id + " steps=" + steps); TapTapAchievement.increment(id, steps); }
                catch (Exception e) { Log.e(TAG, "成就加步异常 id=" + id, e); fireAch(false, id, 80100, String.valueOf(e.getMessage())); }
            }
        });
    }

    /** 展示成就界面。未初始化或异常时经 fireAch 回执失败。 */
    @JavascriptInterface
    public void achShow() {
        main.post(new Runnable() {
            @Override public void run() {
                // Unlike achReach and achGrow, no login check is made before showing the
                // achievement screen.
                if (!achReady) { fireAch(false, "", 80000, "sdk not initialized"); return; }
                // Nothing is sent on success; only a missing callback registration or an exception
                // produces a reply.
                try { TapTapAchievement.showAchievements(); }
                catch (Exception e) { fireAch(false, "", 80100, String.valueOf(e.getMessage())); }
            }
        });
    }

    // =========================================================
    // 登录 + 1.0 本地兜底存档
    // =========================================================

    /** 拉起 TapTap 登录。结果只通过 showMsg 提示，不返回给 JS；取消时不提示。 */
    @JavascriptInterface
    public void login() {
        // Posted to the main thread because login opens UI tied to the activity.
        main.post(new Runnable() {
            @Override
            public void run() {
                TapTapLogin.loginWithScopes(
                        activity,
                        new String[]{"public_profile"},
                        new TapTapCallback<TapTapAccount>() {
                            @Override
                            public void onSuccess(TapTapAccount account) {
                                // The outcome reaches the page only as a message, so script has to
                                // call loginState to learn the result.
                                showMsg("TapTap 登录成功");
                            }

                            @Override
                            public void onFail(TapTapException e) {
                                showMsg("TapTap 登录失败，请稍后重试");
                            }

                            // A cancelled login is silent: no message and no callback.
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
    }

    /** 当前是否已登录。已登录返回 OpenID，未登录返回空字符串。读本地缓存。 */
    @JavascriptInterface
    public String loginState() {
        // Synchronous and cache-only; this never triggers a login or a network request.
        TapTapAccount account = TapTapLogin.peekCachedTapAccount();
        if (account == null) return "";
        // An account whose OpenID is null is reported the same way as no account.
        return account.getOpenId() == null ? "" : account.getOpenId();
    }

    /** 退出登录。 */
    @JavascriptInterface
    public void logout() {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Logout runs first and the message is queued after it on the same thread.
                TapTapLogin.logout();
                showMsg("已退出登录");
            }
        });
    }

    /** 保存 1.0 本地存档；data 为 null 或写入失败返回 false。 */
    @JavascriptInterface
    public boolean saveData(String key, String data) {
        // A null value is refused before any disk access, while an empty string is still written
        // as an empty file.
        if (data == null) return false;
        // The key is sanitised into a file name first, so different keys that sanitise alike share
        // one file.
        return atomicWrite(saveFile(key), data);
    }

    /** 读取 1.0 本地存档；不存在或异常时返回 ""。 */
    @JavascriptInterface
    public String loadData(String key) {
        // A missing file and an empty save both come back as "".
        return readAll(saveFile(key));
    }

    /** 删除 1.0 本地存档及同名 .bak；返回主文件是否已不存在。 */
    @JavascriptInterface
    public boolean removeData(String key) {
        File file = saveFile(key);
        // True when the file was already absent or its delete succeeded.
        boolean removed = !file.exists() || file.delete();
        File backup = new File(file.getParentFile(), file.getName() + ".bak");
        // The result of deleting the backup is ignored and does not affect the return value.
        if (backup.exists()) backup.delete();
        return removed;
    }

    /** 本地 1.0 存档目录下所有文件的总字节数。 */
    @JavascriptInterface
    public long usedBytes() {
        long total = 0;
        File dir = saveDir();
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed, which counts as 0 bytes.
        if (files == null) return total;
        // Only regular files at the top level are summed, so any leftover .tmp files from
        // atomicWrite are counted too.
        for (File file : files) if (file.isFile()) total += file.length();
        return total;
    }

    /** 1.0 本地存档目录：filesDir/save，不存在则创建。 */
    private File saveDir() {
        File dir = new File(activity.getFilesDir(), "save");
        // The result of mkdirs is not checked; if it fails, later writes fail and return false.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 把任意业务 key 转成安全文件名，避免路径穿越。 */
    private File saveFile(String key) {
        // A null key becomes the text "null". For example, slot-1/a becomes slot_1_a.sav, because
        // both the dash and the slash are replaced.
        String safe = SAFE_KEY.matcher(String.valueOf(key)).replaceAll("_");
        return new File(saveDir(), safe + ".sav");
    }

    /** 原子写工具：先写同目录的 .tmp，再替换目标文件；写失败不毁旧档。 */
    private boolean atomicWrite(File dst, String content) {
        // The temporary file sits next to the target so that the rename stays within one
        // directory.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            // The stream is closed and nulled before the rename, so the finally block does not
            // close it a second time.
            fos.close();
            fos = null;
            // The old file is removed first; if that delete fails, false is returned and the old
            // file and the .tmp are both left in place.
            if (dst.exists() && !dst.delete()) return false;
            // The rename result becomes the method's result.
            return tmp.renameTo(dst);
        } catch (IOException e) {
            // An I/O error during the write touches only the .tmp file, so the target keeps its
            // previous contents.
            return false;
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException ignore) {}
        }
    }

    /** 读文件全部内容（UTF-8）为字符串；不存在/异常返回空串。 */
    private String readAll(File f) {
        // Directories and missing paths both yield "".
        if (!f.exists() || !f.isFile()) return "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // The buffer is sized from the file length at the moment it is opened.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full or end of file is reached.
            while (off < buf.length) {
                int r = fis.read(buf, off, buf.length - off);
                if (r < 0) break;
                off += r;
            }
            // Only the bytes actually read are decoded, so a file that shrank while being read
            // gives shorter text.
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignore) {}
        }
    }

    // =========================================================
    // 用户文件 fsWrite / fsRead（filesDir/usr/，原子写）
    // =========================================================

    /** rel 相对路径 → 物理文件（filesDir/usr/rel，防逃逸净化）。 */
    private File usrFile(String rel) {
        // The slash is replaced too, so every name lands directly in usr with no subdirectories.
        // For example, saves/slot 1.json becomes saves_slot_1.json.
        String safe = SAFE_REL.matcher(String.valueOf(rel)).replaceAll("_");
        // A name starting with dots gets a prefix, so .. becomes x_.. and ..a becomes x_..a.
        if (safe.startsWith("..") || safe.startsWith("/")) safe = "x_" + safe;
        File dir = new File(activity.getFilesDir(), "usr");
        // Created on demand, so fsRead of a fresh install returns "" instead of failing.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, safe);
    }

    /** 写 usr 下的文件；data 为 null 或写入失败返回 false。 */
    @JavascriptInterface
    public boolean fsWrite(String rel, String data) {
        if (data == null) return false;
        // This uses the same temporary-file replacement as the local saves, applied to the
        // sanitised path under usr.
        return atomicWrite(usrFile(rel), data);
    }

    /** 读 usr 下的文件；不存在或异常时返回 ""。 */
    @JavascriptInterface
    public String fsRead(String rel) {
        // Missing files and read errors both give "", the same as an empty file.
        return readAll(usrFile(rel));
    }

    // =========================================================
    // 2.0 云端存档 —— cloudList/cloudCreate/cloudUpdate/cloudData/cloudDelete
    // —— 把 SDK 的 TapCloudSaveRequestCallback 转成按 reqId 的回调。
    //    JS 只传相对路径；原生拼 filesDir/usr/ 作物理路径，上传/下载都落在这里。
    //    未登录先拉起 loginWithScopes，再执行云请求。
    // =========================================================

    /** 未登录先拉起登录，登录成功后再执行 action；取消或失败回 errno 300001。 */
    private void ensureLogin(final int reqId, final Runnable action) {
        // When already logged in, the action runs at once on the calling bridge thread; otherwise
        // it runs later on the main thread, inside the login callback.
        if (TapTapLogin.peekCachedTapAccount() != null) {
            action.run();
            return;
        }
        // Login UI must start on the main thread.
        main.post(new Runnable() {
            @Override
            public void run() {
                TapTapLogin.loginWithScopes(activity, new String[]{"public_profile"},
                        new TapTapCallback<TapTapAccount>() {
                            @Override
                            public void onSuccess(TapTapAccount account) {
                                // The original request runs only after a successful login; the
                                // account itself is not used.
                                action.run();
                            }

                            @Override
                            public void onCancel() {
                                // Cancel and failure share errno 300001, and only errMsg tells
                                // them apart.
                                fireErr(reqId, 300001, "login cancelled");
                            }

                            @Override
                            public void onFail(TapTapException e) {
                                // A null exception falls back to a fixed message.
                                fireErr(reqId, 300001, e != null ? String.valueOf(e.getMessage()) : "login failed");
                            }
                        });
            }
        });
    }

    /** 毫秒时间戳转秒；已是秒则原样返回。 */
    private static long toSec(long t) { return t > 100000000000L ? t / 1000 : t; }

    /** 列出云存档，回 {saves:[...]}，时间字段统一为秒。 */
    @JavascriptInterface
    public void cloudList(final int reqId) {
        // Every cloud call follows the same pattern: log in if needed, call the SDK with a
        // CloudCb, then reply once through fire or fireErr.
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                TapTapCloudSave.getArchiveList(new CloudCb() {
                    @Override public void onArchiveListResult(List<ArchiveData> list) {
                        JSONObject out = new JSONObject();
                        try {
                            JSONArray arr = new JSONArray();
                            // A null list from the SDK produces an empty saves array, not an
                            // error.
                            if (list != null) for (ArchiveData a : list) {
                                JSONObject s = new JSONObject();
                                s.put("uuid", a.getUuid());
                                s.put("fileId", a.getFileId());
                                s.put("name", a.getName());
                                s.put("summary", a.getSummary());
                                s.put("extra", a.getExtra());
                                s.put("playtime", a.getPlaytime());
                                s.put("saveSize", a.getSaveSize());
                                // toSec treats values above 100000000000 as milliseconds, so
                                // 1700000000000 becomes 1700000000, while 1700000000 passes
                                // through unchanged.
                                s.put("createdTime", toSec(a.getCreatedTime()));
                                s.put("modifiedTime", toSec(a.getModifiedTime()));
                                arr.put(s);
                            }
                            out.put("saves", arr);
                        } catch (Exception e) {
                            // Any JSON failure discards the partial list and replies with errno -1
                            // instead.
                            out = new JSONObject(); try { out.put("__err", 1); out.put("errno", -1); out.put("errMsg", "json build fail"); } catch (Exception x) {}
                        }
                        // Exactly one reply is sent per list result, whether it is the save list
                        // or the JSON error.
                        fire(reqId, out);
                    }
                    // The SDK error code is forwarded unchanged as errno.
                    @Override public void onRequestError(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    /** meta json 解析 → SDK metadata（name/summary/extra/playtime）。缺省给安全值。 */
    private ArchiveMetadata metaOf(String metaJson) {
        // These defaults are used whenever metaJson is null or fails to parse as an object.
        String name = "slot_0", summary = "末世重生存档", extra = "{}";
        int playtime = 0;
        try {
            JSONObject meta = new JSONObject(metaJson);
            // An explicit empty name is kept as "", unlike summary, which falls back to its
            // default below.
            name = meta.optString("name", "slot_0");
            summary = meta.optString("summary", "末世重生存档");
            if (summary.isEmpty()) summary = "末世重生存档";
            extra = meta.optString("extra", "{}");
            // optInt gives 0 for a missing or non-numeric playtime.
            playtime = meta.optInt("playtime", 0);
        } catch (Exception ignore) {}
        return new ArchiveMetadata(name, summary, extra, playtime);
    }

    /** 新建云存档，上传 usr 下的本地文件。成功回空对象，失败回 SDK 错误。 */
    @JavascriptInterface
    public void cloudCreate(final int reqId, final String metaJson, final String localRel) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                // The path is sanitised the same way as in fsWrite, so the page can write a file
                // with fsWrite and then pass the same relative path here.
                File f = usrFile(localRel);
                TapTapCloudSave.createArchive(metaOf(metaJson), f.getAbsolutePath(), null, new CloudCb() {
                    @Override public void onArchiveCreated(ArchiveData archive) {
                        // The reply carries no archive fields; the page has to call cloudList to
                        // learn the new uuid and fileId.
                        fire(reqId, new JSONObject());
                    }
                    @Override public void onRequestError(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    /** 用 usr 下的本地文件覆盖指定云存档。 */
    @JavascriptInterface
    public void cloudUpdate(final int reqId, final String archiveId, final String metaJson, final String localRel) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                File f = usrFile(localRel);
                // archiveId is passed to the SDK exactly as the page sent it.
                TapTapCloudSave.updateArchive(archiveId, metaOf(metaJson), f.getAbsolutePath(), null, new CloudCb() {
                    @Override public void onArchiveUpdated(ArchiveData archive) {
                        fire(reqId, new JSONObject());
                    }
                    @Override public void onRequestError(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    /** 下载云存档数据并写入 usr 下的本地文件；成功回空对象，不回数据；无数据或写失败回 400000。 */
    @JavascriptInterface
    public void cloudData(final int reqId, final String archiveId, final String fileId, final String localRel) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                // The downloaded bytes are written to disk rather than sent to the page, so large
                // archives never pass through script.
                TapTapCloudSave.getArchiveData(archiveId, fileId, new CloudCb() {
                    @Override public void onArchiveDataResult(byte[] data) {
                        // 直接落本地文件，不经 JS 回传数据
                        if (data != null) {
                            File f = usrFile(localRel);
                            // 先写同目录的 .tmp，再替换目标文件，写失败不毁旧文件（同 atomicWrite）
                            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(tmp);
                                fos.write(data);
                                fos.flush();
                            } catch (IOException e) {
                                // A failed write returns before any rename, so the existing target
                                // stays as it was.
                                fireErr(reqId, 400_000, "archive data write fail");
                                return;
                            } finally {
                                // The stream is closed even when the catch block has already
                                // returned.
                                if (fos != null) try { fos.close(); } catch (IOException ignore) {}
                            }
                            // Short-circuit order matters here: if the old file cannot be deleted,
                            // the rename is never attempted.
                            if ((f.exists() && !f.delete()) || !tmp.renameTo(f)) {
                                fireErr(reqId, 400_000, "archive data write fail");
                                return;
                            }
                            // This is reached only when the write did not throw and the .tmp file
                            // replaced the target; the catch and the check above return before it.
                            fire(reqId, new JSONObject()); return;
                        }
                        // Reached only when the SDK delivered null data.
                        fireErr(reqId, 400_000, "archive data write fail");
                    }
                    @Override public void onRequestError(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    /** 删除指定云存档。成功回空对象，失败回 SDK 错误。 */
    @JavascriptInterface
    public void cloudDelete(final int reqId, final String archiveId) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                TapTapCloudSave.deleteArchive(archiveId, new CloudCb() {
                    // Success replies with an empty object; the deleted archive's fields are not
                    // forwarded.
                    @Override public void onArchiveDeleted(ArchiveData archive) { fire(reqId, new JSONObject()); }
                    @Override public void onRequestError(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    // =========================================================
    // 排名
    // =========================================================

    /** 提交一条分数；成功只回空对象。 */
    @JavascriptInterface
    public void lbSubmit(final int reqId, final String leaderboardId, final long score) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                List<SubmitScoresRequest.ScoreItem> items = new ArrayList<SubmitScoresRequest.ScoreItem>();
                // Exactly one score item is submitted for the given leaderboard id.
                items.add(new SubmitScoresRequest.ScoreItem(leaderboardId, score));
                TapTapLeaderboard.submitScores(items, new ITapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
                    // The response body is ignored, and the page gets an empty object.
                    @Override public void onSuccess(SubmitScoresResponse r) { fire(reqId, new JSONObject()); }
                    @Override public void onFailure(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    /** 查询当前玩家在 PUBLIC 榜的 rank/score，缺失时为 0。 */
    @JavascriptInterface
    public void lbMyScore(final int reqId, final String leaderboardId) {
        ensureLogin(reqId, new Runnable() {
            @Override public void run() {
                // The query uses the PUBLIC collection, with null passed as the third argument.
                TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(
                        leaderboardId, LeaderboardCollection.PUBLIC, null,
                        new ITapTapLeaderboardResponseCallback<UserScoreResponse>() {
                    @Override public void onSuccess(UserScoreResponse data) {
                        JSONObject out = new JSONObject();
                        try {
                            long rank = 0, score = 0;
                            // If there is no current-user entry, both rank and score are reported
                            // as 0.
                            if (data != null && data.getCurrentUserScore() != null) {
                                Long r = data.getCurrentUserScore().getRank();
                                Long s = data.getCurrentUserScore().getScore();
                                // Each boxed value is checked for null before unboxing, so a
                                // missing rank alone still leaves score intact.
                                rank = (r != null) ? r : 0;
                                score = (s != null) ? s : 0;
                            }
                            out.put("rank", rank); out.put("score", score);
                        } catch (Exception e) {}
                        fire(reqId, out);
                    }
                    @Override public void onFailure(int code, String message) { fireErr(reqId, code, message); }
                });
            }
        });
    }

    // =========================================================
    // 网络时间
    // =========================================================

    /** 在后台线程取网络时间：依次试 HTTPS Date 头，再试 SNTP；回 {ts, src:"net"} 或错误。 */
    @JavascriptInterface
    public void netTime(final int reqId) {
        // A fresh thread is used because the lookups block on the network for several seconds; the
        // bridge method returns at once and the answer comes later through fire.
        new Thread(new Runnable() {
            @Override public void run() {
                long ts = 0L;
                // Stops at the first source that gives a nonzero value, since httpDateOnce returns
                // either 0 or a time at or above MIN_SANE_MS.
                for (int i = 0; i < HTTP_TIME_URLS.length && ts == 0L; i++) {
                    ts = httpDateOnce(HTTP_TIME_URLS[i]);
                    Log.i(TAG, "netTime https[" + i + "] " + HTTP_TIME_URLS[i] + " -> "
                            + (ts > 0L ? String.valueOf(ts) : "fail"));
                }
                // SNTP is tried only if every HTTPS source failed, with a 2000 ms receive timeout
                // per host.
                for (int i = 0; i < NTP_HOSTS.length && ts == 0L; i++) {
                    ts = sntpOnce(NTP_HOSTS[i], 2000);
                    Log.i(TAG, "netTime sntp[" + i + "] " + NTP_HOSTS[i] + " -> "
                            + (ts > 0L ? String.valueOf(ts) : "fail"));
                }
                Log.i(TAG, "netTime 结果：" + (ts > 0L ? String.valueOf(ts) : "全部失败（网络受限？）"));
                JSONObject out = new JSONObject();
                try {
                    // A result of 0 means every source failed and is reported as errno -1.
                    if (ts > 0L) {
                        out.put("ts", ts);
                        out.put("src", "net");
                    } else {
                        out.put("__err", 1);
                        out.put("errno", -1);
                        out.put("errMsg", "net time unavailable");
                    }
                } catch (Exception e) {
                    out = new JSONObject(); try { out.put("__err", 1); out.put("errno", -1); out.put("errMsg", "json build fail"); } catch (Exception x) {}
                }
                fire(reqId, out);
            }
        }, "net-time").start();
    }

    /** 单次 SNTP 查询，返回补偿了半个往返时延的毫秒时间；失败或不合理返回 0。 */
    private static long sntpOnce(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            // Name lookup happens here and is not bounded by the socket timeout set below.
            InetAddress address = InetAddress.getByName(host);
            byte[] request = new byte[48];
            request[0] = 27; // LI=0, VN=3, Mode=3（客户端）
            socket = new DatagramSocket();
            // If receive times out, it throws and the catch returns 0.
            socket.setSoTimeout(timeoutMs);
            // The start time is taken after the lookup, so the round trip covers only the send and
            // the reply.
            long start = System.currentTimeMillis();
            // Sent to the standard NTP port 123.
            socket.send(new DatagramPacket(request, 48, address, 123));
            byte[] response = new byte[48];
            DatagramPacket packet = new DatagramPacket(response, 48);
            socket.receive(packet);
            long roundTrip = System.currentTimeMillis() - start;
            byte[] data = packet.getData();
            // The low three bits of the first byte hold the mode.
            int mode = data[0] & 7;
            int stratum = data[1] & 0xff;
            // 只接受服务端模式且层级有效的应答
            if (mode != 4 || stratum < 1 || stratum > 15) return 0L;
            // 发送时间戳（Transmit Timestamp）：秒 + 小数
            long seconds = (long) (data[40] & 0xff) << 24 | (long) (data[41] & 0xff) << 16
                    | (long) (data[42] & 0xff) << 8 | data[43] & 0xff;
            // The 32-bit fraction is in units of 1/2^32 second. For example, 0x80000000 gives
            // (2147483648 * 1000) >>> 32 = 500 ms.
            long fraction = (long) (data[44] & 0xff) << 24 | (long) (data[45] & 0xff) << 16
                    | (long) (data[46] & 0xff) << 8 | data[47] & 0xff;
            // A zero transmit-seconds field is rejected before any epoch arithmetic.
            if (seconds == 0L) return 0L;
            // Subtracting NTP_EPOCH_OFFSET moves the value from the NTP epoch to the Unix epoch
            // before converting to milliseconds.
            long ms = (seconds - NTP_EPOCH_OFFSET) * 1000L + ((fraction * 1000L) >>> 32);
            if (ms < MIN_SANE_MS) return 0L;
            // Half the measured round trip is added as the one-way delay, so an 80 ms round trip
            // adds 40 ms.
            return ms + roundTrip / 2L;
        } catch (Exception e) {
            return 0L;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /** 先用 HEAD、不合理时再用 GET 读取响应头 Date；失败返回 0。 */
    private static long httpDateOnce(String url) {
        // HEAD avoids a body download, but some servers answer HEAD badly, so any value below
        // MIN_SANE_MS, including 0, triggers a GET retry.
        long ts = httpDateOnce(url, "HEAD");
        if (ts < MIN_SANE_MS) ts = httpDateOnce(url, "GET");
        return ts >= MIN_SANE_MS ? ts : 0L;
    }

    private static long httpDateOnce(String url, String method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Connect and read each get 3000 ms, so one URL can take several seconds across both
            // methods.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Asking for an identity encoding keeps the response plain; only the headers are
            // inspected anyway.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // getHeaderFieldDate opens the connection and parses the HTTP date; a missing or
            // unparseable header yields the default 0.
            long date = connection.getHeaderFieldDate("Date", 0L);
            return date >= MIN_SANE_MS ? date : 0L;
        } catch (Exception e) {
            return 0L;
        } finally {
            // Disconnecting releases the connection whether the request succeeded or threw.
            if (connection != null) connection.disconnect();
        }
    }

    // =========================================================
    // 工具
    // =========================================================

    /** 在主线程结束当前 Activity。 */
    @JavascriptInterface
    public void exitApp() {
        main.post(new Runnable() {
            @Override public void run() {
                // Posted because finish must run on the UI thread.
                activity.finish();
            }
        });
    }

    /** 剪贴板文本。同步返回，最多等 500ms；ClipboardManager 在主线程读取。 */
    @JavascriptInterface
    public String getClipboardText() {
        // A one-element array lets the main-thread task hand the text back to this waiting thread.
        final String[] holder = new String[]{""};
        final CountDownLatch latch = new CountDownLatch(1);
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    // Clipboard access runs on the main thread, while this method waits on the
                    // bridge thread.
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = (cm == null) ? null : cm.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        // coerceToText turns non-text clip items, such as URIs or intents, into
                        // text.
                        CharSequence cs = clip.getItemAt(0).coerceToText(activity);
                        holder[0] = cs == null ? "" : cs.toString();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "getClipboardText failed: " + t);
                } finally {
                    // Counting down in finally releases the waiting thread even if reading the
                    // clipboard threw.
                    latch.countDown();
                }
            }
        });
        try {
            // The await result is not checked; after 500 ms this returns whatever the holder
            // contains, which is "" if the task has not run yet.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }

    @JavascriptInterface
    public void toast(String text) {
        // Messages from the page go through the same in-game-or-native choice as the bridge's own
        // messages.
        showMsg(text);
    }

    /** 统一消息出口：游戏已装载时通知 window.toast；否则降级原生 toast。 */
    private void showMsg(final String text) {
        main.post(new Runnable() {
            @Override public void run() {
                // Only a MainActivity that reports the game as loaded gets messages sent into the
                // page.
                boolean gameLoaded = activity instanceof MainActivity && ((MainActivity) activity).isGameLoaded();
                if (gameLoaded && webView != null) {
                    // 脚本只在 window.toast 可用且调用成功时返回 true
                    String js = "(function(){try{if(typeof window.toast!=='function')return false;"
                            + "window.toast(" + JSONObject.quote(text) + ");return true;}"
                            + "catch(e){return false;}})()";
                    try {
                        // The callback receives the script's result as JSON text, so a true result
                        // arrives as the string "true".
                        webView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override public void onReceiveValue(String value) {
                                // Any other value, such as "false" or "null", falls back to a
                                // native toast.
                                if (!"true".equals(value)) {
                                    Log.w(TAG, "inject game toast failed, value=" + value + " msg=" + text);
                                    // 注入失败时用原生 toast 兜底
                                    toastOnUi(text);
                                }
                            }
                        });
                    } catch (Throwable t) {
                        Log.w(TAG, "evaluateJavascript threw: " + t + " msg=" + text);
                        // If evaluateJavascript itself throws, the native toast is used instead.
                        toastOnUi(text);
                    }
                    // Returning here keeps the unconditional native toast below from showing as
                    // well.
                    return;
                }
                // Used when the activity is not a MainActivity, the game is not loaded, or there
                // is no WebView.
                toastOnUi(text);
            }
        });
    }

    private void toastOnUi(final String text) {
        main.post(new Runnable() {
            @Override public void run() {
                // Posted again even when already on the main thread, so the toast is queued after
                // the current task.
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public boolean isApp() { return true; }

    // =========================================================
    // 云存档回调的空实现，子类按需覆写
    // =========================================================

    private static abstract class CloudCb implements TapCloudSaveRequestCallback {
        /**
         * Each request in this class overrides only its expected success method and
         * onRequestError; all other result methods stay as no-ops.
         */
        @Override public void onArchiveListResult(List<ArchiveData> list) {}
        @Override public void onArchiveCreated(ArchiveData archive) {}
        @Override public void onArchiveUpdated(ArchiveData archive) {}
        @Override public void onArchiveDataResult(byte[] data) {}
        @Override public void onArchiveDeleted(ArchiveData archive) {}
        /**
         * No request here overrides the cover result, so cover data is always ignored.
         */
        @Override public void onArchiveCoverResult(byte[] cover) {}
        /**
         * Every request in this class overrides this method, so an SDK error always turns into a
         * fireErr reply.
         */
        @Override public void onRequestError(int code, String message) {}
    }
}
