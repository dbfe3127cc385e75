// Stand-in for the TapTap SDK (served by no registry here): the current player's place on a board.
package com.taptap.sdk.leaderboard.data.response;

public class UserScoreResponse {
    private final Score currentUserScore;

    public UserScoreResponse(Score currentUserScore) {
        this.currentUserScore = currentUserScore;
    }

    /** Null where the player has no score on the board. */
    public Score getCurrentUserScore() { return currentUserScore; }

    public static class Score {
        private final Long rank;
        private final Long score;

        public Score(Long rank, Long score) {
            this.rank = rank;
            this.score = score;
        }

        public Long getRank() { return rank; }
        public Long getScore() { return score; }
    }
}
