// Stand-in for the TapTap SDK (served by no registry here): a signed-in TapTap account.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;

    TapTapAccount(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
