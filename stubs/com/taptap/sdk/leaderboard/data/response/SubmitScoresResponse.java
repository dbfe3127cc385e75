// Stand-in for the TapTap SDK (served by no registry here): the answer to a score submission.
package com.taptap.sdk.leaderboard.data.response;

public class SubmitScoresResponse {
}
