// Stand-in for the TapTap SDK (served by no registry here): no sign-in service is reached. A plain
// dialog asks to sign in; signing in caches a new account with a fresh OpenID.
package com.taptap.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public final class TapTapLogin {
    private static volatile TapTapAccount cached;

    private TapTapLogin() {}

    /**
     * The scopes argument is ignored in this stub; the TapTap SDK requests those permissions when
     * signing in.
     */
    public static void loginWithScopes(Activity activity, String[] scopes, final TapTapCallback<TapTapAccount> callback) {
        new AlertDialog.Builder(activity)
                .setTitle("TapTap")
                .setMessage("Sign in with TapTap?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        cached = new TapTapAccount(UUID.randomUUID().toString().replace("-", ""));
                        callback.onSuccess(cached);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    public static TapTapAccount peekCachedTapAccount() {
        return cached;
    }

    public static void logout() {
        cached = null;
    }
}
