/*
 * Keeps one process-wide binding to the PlayAudio service. The first getInstance call binds with
 * the context it is given. The service reference is filled in asynchronously when the connection
 * arrives and cleared on disconnect, so getService returns null until then. A request to reload
 * the last queue made before the connection exists is kept in a static flag and run once on
 * connect.
 */
package player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class PlayerService {
	
	private static final String LOG = "PLAYER SERVICE";
	private static PlayerService instance;
	private static boolean loadLastQueueOnConnect = false;
	private PlayAudio service;
	
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PlayAudio.MyBinder myBinder = (PlayAudio.MyBinder) binder;
            service = myBinder.getService();
            // Runs the deferred getLastQueue once, then clears the flag so later reconnections do
            // not repeat it.
            if(loadLastQueueOnConnect){
            	service.getLastQueue();
            	loadLastQueueOnConnect = false;
            }
            Log.v(LOG, "Connected service");
        }
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.v(LOG, "DISconnected service");
            service = null;
        }
    };
		
    private PlayerService()
    {
    	
    }
    
    private PlayerService(Context context)
    {
    	Intent svc = new Intent(context, PlayAudio.class);
    	context.bindService(svc, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    public static PlayerService getInstance(Context context)
    {
    	if(instance == null){
    		Log.e("CREATING NEW PLAYYER SERVICE", "CREATING NEW PLAYYER SERVICE");
    		instance = new PlayerService(context);
    	}
    	return instance;
    }
    
    public PlayAudio getService()
    {
    	return service;
    }
    
    public static void getServiceForLastQueue(Context context)
    {
    	if(getInstance(context).getService() != null){
    		getInstance(context).getService().getLastQueue();
    	}
    	else{
    		loadLastQueueOnConnect = true;
    	}
    }

}
