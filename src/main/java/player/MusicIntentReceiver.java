/*
 * Logs the action of each broadcast intent it receives at verbose level and does nothing else with
 * it.
 */
package player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MusicIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		Log.v("RECEIVED AN ACTION : " ," --> " + intent.getAction());

		}

}
