// Stand-in for the TapTap SDK (served by no registry here): no game service is reached and no screen
// is shown. Achievements are kept in memory per signed-in account (by OpenID); results go to the
// registered callback, and notices and the achievement list go to the log.
package com.taptap.sdk.achievement;

import android.util.Log;

import com.taptap.sdk.login.TapTapLogin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TapTapAchievement {
    public static final int SUCCESS = 0;
    private static final String TAG = "TapTapAchievement";

    /** OpenID → achievement id → its state. */
    private static final Map<String, Map<String, State>> ACHIEVEMENTS = new HashMap<>();
    private static TapAchievementCallback callback;
    private static boolean toastEnabled = true;

    private static final class State {
        boolean unlocked;
        int steps;
    }

    private TapTapAchievement() {}

    private static Map<String, State> mine() {
        String openId = TapTapLogin.peekCachedTapAccount().getOpenId();
        Map<String, State> map = ACHIEVEMENTS.get(openId);
        if (map == null) ACHIEVEMENTS.put(openId, map = new LinkedHashMap<>());
        return map;
    }

    private static State state(String id) {
        State state = mine().get(id);
        if (state == null) mine().put(id, state = new State());
        return state;
    }

    public static synchronized void registerCallback(TapAchievementCallback cb) {
        callback = cb;
    }

    public static synchronized void setToastEnable(boolean enabled) {
        toastEnabled = enabled;
    }

    public static synchronized void unlock(String id) {
        State state = state(id);
        state.unlocked = true;
        if (toastEnabled) Log.i(TAG, "Achievement unlocked: " + id);
        if (callback != null) callback.onAchievementSuccess(SUCCESS, new TapTapAchievementResult(id, state.steps));
    }

    public static synchronized void increment(String id, int steps) {
        State state = state(id);
        state.steps += steps;
        if (callback != null) callback.onAchievementSuccess(SUCCESS, new TapTapAchievementResult(id, state.steps));
    }

    public static synchronized void showAchievements() {
        for (Map.Entry<String, State> e : mine().entrySet()) {
            Log.i(TAG, e.getKey() + ": " + (e.getValue().unlocked ? "unlocked" : "locked")
                    + ", steps " + e.getValue().steps);
        }
    }
}
