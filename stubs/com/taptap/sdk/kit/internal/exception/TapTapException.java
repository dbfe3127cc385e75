// Stand-in for the TapTap SDK (served by no registry here): an SDK error with its message.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
