// Stand-in for Facebook SDK 3.x's FacebookException: an error from a Facebook request or dialog.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
