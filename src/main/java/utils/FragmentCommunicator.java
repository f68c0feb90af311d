/*
 * Callback through which a fragment is handed a playlist id.
 */
package utils;

public interface FragmentCommunicator {
	public void passDataToFragment(String playlistId);
}
