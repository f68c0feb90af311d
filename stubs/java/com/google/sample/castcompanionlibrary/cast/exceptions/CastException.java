// Stand-in for the Cast Companion Library's CastException: a cast request the device could not carry out.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception {
    public CastException(String message) {
        super(message);
    }
}
