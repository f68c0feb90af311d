/*
 * Callback that receives a finished task's response text together with a list name.
 */
package utils;

public interface AsynctaskCompleted
{
	public void onTaskCompleted(String url_response, String list_name);
}
