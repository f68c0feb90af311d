// Stand-in for Facebook SDK 3.x's SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED
}
