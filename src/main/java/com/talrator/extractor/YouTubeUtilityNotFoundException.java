/*
 * Checked exception raised when no matching stream format can be found in a fetched page.
 */
package com.talrator.extractor;

public class YouTubeUtilityNotFoundException extends Exception {
	public YouTubeUtilityNotFoundException(String string) {
		super(string);
	}
}
