// Stand-in for the TapTap SDK (served by no registry here): an achievement's state after a change.
package com.taptap.sdk.achievement;

public class TapTapAchievementResult {
    private final String achievementId;
    private final int currentSteps;

    TapTapAchievementResult(String achievementId, int currentSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() { return achievementId; }
    public int getCurrentSteps() { return currentSteps; }
}
