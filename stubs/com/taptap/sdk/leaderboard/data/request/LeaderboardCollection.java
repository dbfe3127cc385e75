// Stand-in for the TapTap SDK (served by no registry here): which collection of a board is read.
package com.taptap.sdk.leaderboard.data.request;

public enum LeaderboardCollection {
    PUBLIC
}
