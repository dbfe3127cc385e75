// Stand-in for the TapTap SDK (served by no registry here): the result of a leaderboard request.
package com.taptap.sdk.leaderboard.callback;

public interface ITapTapLeaderboardResponseCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, String message);
}
