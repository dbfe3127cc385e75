// Stand-in for the TapTap SDK (served by no registry here): no game service is reached. Each board
// keeps in memory the best score of every account (by OpenID) that submitted to it.
package com.taptap.sdk.leaderboard.androidx;

import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse;
import com.taptap.sdk.login.TapTapLogin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapTapLeaderboard {
    public static final int ERROR_INVALID_LEADERBOARD = 400;

    /** Leaderboard id → OpenID → best score. */
    private static final Map<String, Map<String, Long>> BOARDS = new HashMap<>();

    private TapTapLeaderboard() {}

    private static String openId() {
        return TapTapLogin.peekCachedTapAccount().getOpenId();
    }

    public static synchronized void submitScores(List<SubmitScoresRequest.ScoreItem> items,
                                                 ITapTapLeaderboardResponseCallback<SubmitScoresResponse> cb) {
        for (SubmitScoresRequest.ScoreItem item : items) {
            if (item.leaderboardId == null || item.leaderboardId.trim().isEmpty()) {
                cb.onFailure(ERROR_INVALID_LEADERBOARD, "invalid leaderboard id");
                return;
            }
        }
        for (SubmitScoresRequest.ScoreItem item : items) {
            Map<String, Long> board = BOARDS.get(item.leaderboardId);
            if (board == null) BOARDS.put(item.leaderboardId, board = new HashMap<>());
            Long best = board.get(openId());
            if (best == null || item.score > best) board.put(openId(), item.score);
        }
        cb.onSuccess(new SubmitScoresResponse());
    }

    public static synchronized void loadCurrentPlayerLeaderboardScore(String leaderboardId, LeaderboardCollection collection,
            String periodToken, ITapTapLeaderboardResponseCallback<UserScoreResponse> cb) {
        Map<String, Long> board = BOARDS.get(leaderboardId);
        Long mine = board == null ? null : board.get(openId());
        if (mine == null) {
            cb.onSuccess(new UserScoreResponse(null));
            return;
        }
        long higher = 0;
        for (long score : board.values()) if (score > mine) higher++;
        cb.onSuccess(new UserScoreResponse(new UserScoreResponse.Score(higher + 1, mine)));
    }
}
