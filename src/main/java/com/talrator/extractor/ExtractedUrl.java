/*
 * Callback interface that receives an extracted stream url, or null when extraction fails.
 */
package com.talrator.extractor;

public interface ExtractedUrl {
	void callback(String url);
}
