// Stand-in for Facebook SDK 3.x's FacebookOperationCanceledException: the user cancelled a Facebook dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
