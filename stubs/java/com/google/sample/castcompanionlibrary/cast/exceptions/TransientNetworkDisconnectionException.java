// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException: the link to the cast device dropped for a while.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
    public TransientNetworkDisconnectionException() {
        super("The cast device is temporarily unreachable");
    }
}
