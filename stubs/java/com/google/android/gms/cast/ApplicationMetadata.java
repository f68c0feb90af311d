// Stand-in for Google Cast's ApplicationMetadata: describes the receiver application a session runs (no fields are read).
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
