/*
 * Drives the bridge's TapTap calls against the in-memory SDK stubs: sign-in and sign-out messages,
 * cloud saves made from user files, leaderboard ranks across two accounts, and achievement results
 * sent to the page. Cloud and leaderboard calls made while signed out open the stub's sign-in
 * dialog, which clickDialog answers before fired waits.
 */
package com.brivitor.moshi;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TapTapTest extends BridgeTest {

    @Test
    public void signIn() {
        bridge.login();
        clickDialog(BUTTON_POSITIVE);
        assertFalse(bridge.loginState().isEmpty());
        assertEquals("TapTap 登录成功", ShadowToast.getTextOfLatestToast());
        bridge.logout();
        idle();
        assertEquals("", bridge.loginState());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // Cancelling the dialog leaves the user signed out.
        bridge.login();
        clickDialog(BUTTON_NEGATIVE);
        assertEquals("", bridge.loginState());
    }

    private JSONArray saves(int reqId) throws Exception {
        bridge.cloudList(reqId);
        return fired(reqId).getJSONArray("saves");
    }

    @Test
    public void cloudSaves() throws Exception {
        bridge.cloudList(1);
        idle();
        // Cancelling the sign-in that a signed-out request opened fails it with errno 300001.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(300001, fired(1).getInt("errno"));

        // In seconds, the unit createdTime and modifiedTime are compared in below.
        long now = System.currentTimeMillis() / 1000;
        bridge.fsWrite("one.sav", "first");
        bridge.fsWrite("two.sav", "second!");
        // extra is itself a JSON string; "first" is 5 bytes, hence saveSize 5.
        bridge.cloudCreate(2, "{\"name\":\"s1\",\"summary\":\"day 3\",\"extra\":\"{\\\"lv\\\":2}\",\"playtime\":60}", "one.sav");
        clickDialog(BUTTON_POSITIVE);
        assertEquals("{}", fired(2).toString());
        // Already signed in, so no dialog; metadata that is not JSON still creates a save, with
        // the defaults checked below.
        bridge.cloudCreate(3, "not json", "two.sav");
        assertEquals("{}", fired(3).toString());

        JSONArray saves = saves(4);
        assertEquals(2, saves.length());
        // The list follows creation order, so index 0 is request 2's save.
        JSONObject one = saves.getJSONObject(0);
        assertEquals("s1", one.getString("name"));
        assertEquals("day 3", one.getString("summary"));
        assertEquals("{\"lv\":2}", one.getString("extra"));
        assertEquals(60, one.getInt("playtime"));
        assertEquals(5, one.getInt("saveSize"));
        assertTrue(Math.abs(one.getLong("createdTime") - now) < 5);
        assertTrue(Math.abs(one.getLong("modifiedTime") - now) < 5);
        JSONObject two = saves.getJSONObject(1);
        assertEquals("slot_0 末世重生存档 {} 0", two.getString("name") + " " + two.getString("summary")
                + " " + two.getString("extra") + " " + two.getInt("playtime"));

        String id = one.getString("uuid"), oldFileId = one.getString("fileId");
        // Uploading "second!" (7 bytes) gives saveSize 7 and a new fileId.
        bridge.cloudUpdate(5, id, "{\"name\":\"s1b\"}", "two.sav");
        assertEquals("{}", fired(5).toString());
        one = saves(6).getJSONObject(0);
        assertEquals("s1b", one.getString("name"));
        assertEquals(7, one.getInt("saveSize"));
        bridge.cloudData(7, id, one.getString("fileId"), "back.sav");
        assertEquals("{}", fired(7).toString());
        assertEquals("second!", bridge.fsRead("back.sav"));
        // The fileId from before the update no longer matches, giving 404.
        bridge.cloudData(11, id, oldFileId, "back.sav");
        assertEquals(404, fired(11).getInt("errno"));

        bridge.cloudDelete(8, id);
        assertEquals("{}", fired(8).toString());
        assertEquals(1, saves(9).length());
        bridge.cloudDelete(10, id);
        JSONObject err = fired(10);
        assertEquals(404, err.getInt("errno"));
        assertEquals("archive not found: " + id, err.getString("errMsg"));
    }

    @Test
    public void leaderboards() throws Exception {
        bridge.lbSubmit(1, "lb", 100);
        clickDialog(BUTTON_POSITIVE);
        assertEquals("{}", fired(1).toString());
        // The lower score is not kept: the best stays 100, rank 1.
        bridge.lbSubmit(2, "lb", 40);
        fired(2);
        bridge.lbMyScore(3, "lb");
        assertEquals("{\"rank\":1,\"score\":100}", fired(3).toString());

        // Signing in again gives a new account; its 70 has one higher score (100) above it, so its
        // rank is 1 + 1 = 2.
        bridge.logout();
        idle();
        bridge.lbSubmit(4, "lb", 70);
        clickDialog(BUTTON_POSITIVE);
        fired(4);
        bridge.lbMyScore(5, "lb");
        assertEquals("{\"rank\":2,\"score\":70}", fired(5).toString());
        bridge.lbMyScore(6, "other");
        assertEquals("{\"rank\":0,\"score\":0}", fired(6).toString());
        // A blank id is rejected before anything is stored.
        bridge.lbSubmit(7, " ", 1);
        assertEquals("invalid leaderboard id", fired(7).getString("errMsg"));
    }

    private String ach() {
        // Leaves the argument list: success flag, achievement id, code and message.
        return js().replace("window.__achNativeCb&&window.__achNativeCb", "");
    }

    @Test
    public void achievements() {
        // While signed out the call fails at once with 80002; no dialog opens.
        bridge.achReach("first");
        assertEquals("(0,\"first\",80002,\"login required\")", ach());
        bridge.login();
        clickDialog(BUTTON_POSITIVE);
        bridge.achReach("first");
        assertEquals("(1,\"first\",0,\"\")", ach());
        bridge.achGrow("walk", 2);
        // Steps add up, 2 + 3 = 5, as the logged list confirms.
        bridge.achGrow("walk", 3);
        assertEquals("(1,\"walk\",0,\"\")", ach());
        bridge.achReach(" ");
        assertEquals("(0,\"\",80100,\"empty achievementId\")", ach());
        bridge.achGrow("walk", 0);
        assertEquals("(0,\"walk\",80100,\"invalid args\")", ach());

        bridge.achShow();
        idle();
        List<String> shown = new ArrayList<>();
        for (LogItem item : ShadowLog.getLogsForTag("TapTapAchievement")) shown.add(item.msg);
        assertEquals("[first: unlocked, steps 0, walk: locked, steps 5]", shown.toString());
    }
}
